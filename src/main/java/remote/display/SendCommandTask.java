/*
 * Runs one of two actions chosen at construction. Action 0 shows the zoom tip dialog on the
 * ControlLayout activity; any other value asks the shared RemoteSession to configure its stream.
 */
package remote.display;

import android.view.View;

import androidx.fragment.app.UiHelpers;

import com.rennezo.alrevel.ARC2;
import com.rennezo.alrevel.R;

import app.controls.ControlLayout;
import app.dialog.TipDialog;
import app.remote.RemoteSession;

public final class SendCommandTask implements Runnable
{
    public final int action;

    public SendCommandTask(int action)
    {
        this.action = action;
    }

    @Override
    public void run()
    {
        switch(action)
        {
            case 0:
            {
                ARC2 activity = ControlLayout.activity;
                TipDialog dialog = new TipDialog(activity, 24);
                UiHelpers.setText(activity.context, R.string.tips_title_zoom, dialog.titleView);
                dialog.iconView.setImageResource(R.drawable.zoom);
                UiHelpers.setText(activity.context, R.string.tips_text_zoom, dialog.textView);
                // Only the title, icon and text are shown for this tip; the body view is hidden.
                dialog.bodyView.setVisibility(View.GONE);
                dialog.show();
                break;
            }
            default:
                RemoteSession.instance.configureStream();
                break;
        }
    }
}
