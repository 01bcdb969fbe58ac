package app.remote;

import android.view.View;
import android.widget.Button;

import com.rennezo.alrevel.ARC2;
import com.rennezo.alrevel.R;

/**
 * Lazily created singleton; the view, activity and button fields start null and must be assigned
 * before onClick can run, since onClick dereferences panel.
 */
public final class DisconnectPanel implements View.OnClickListener {
   public static DisconnectPanel instance;
   public View panel;
   public ARC2 activity;
   public Button disconnectButton;
   public boolean visible;

    public static synchronized DisconnectPanel getInstance() {
        if (instance == null) {
            DisconnectPanel panel = new DisconnectPanel();
            panel.panel = null;
            panel.activity = null;
            panel.disconnectButton = null;
            panel.visible = false;
            instance = panel;
        }
        return instance;
    }

    @Override
    public final void onClick(View view) {
        // Only the disconnect button hides the panel; clicks from any other view are ignored.
        if (view.getId() == R.id.button_admin_no_control_disconnect) {
            panel.setVisibility(View.GONE);
            visible = false;
        }
    }
}
