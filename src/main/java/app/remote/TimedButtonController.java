package app.remote;

import android.view.View;
import android.widget.Button;

import app.controls.ControlLayout;

import com.rennezo.alrevel.ARC2;

import java.util.ArrayList;
import java.util.Timer;

/**
 * Click handler for a timed overlay with confirm and cancel buttons; cancel stops the timer,
 * confirm posts UI action 0.
 */
public final class TimedButtonController implements View.OnClickListener {
    public Timer timer;
    public ArrayList buttonList;
    public ArrayList itemList;
    public Button confirmButton;
    public Button cancelButton;
    public View overlayView;
    public long startTime;
    public ARC2 activity;
    public boolean active = false;

    /**
     * Safe to call with no timer running; the UI-side work is posted to the UI thread and the
     * sprite counter is reset.
     */
    public final void stopTimer() {
        Timer t = this.timer;
        if (t != null) t.cancel();
        timer = null;
        activity.runOnUiThread(new androidx.activity.b(26, this));
        ControlLayout.editor.resetCounter();
        active = false;
    }

    @Override
    public final void onClick(View v) {
        if (v.getId() == cancelButton.getId()) {
            stopTimer();
            return;
        }

        if (v.getId() == confirmButton.getId()) {
            ARC2 a = this.activity;
            a.runOnUiThread(new UiActionTask(a, 0x0));
        }
    }
}
