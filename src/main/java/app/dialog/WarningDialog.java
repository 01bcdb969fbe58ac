/*
 * Listens to a warning dialog's OK and cancel buttons and its checkbox; the creator sets activity,
 * dialog and both buttons. OK starts TaskRunner 9 on a new thread, cancel does nothing more, and
 * every click then dismisses.
 */
package app.dialog;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.TextView;

import com.rennezo.alrevel.ARC2;

import app.remote.AppHolder;

public final class WarningDialog implements View.OnClickListener, CompoundButton.OnCheckedChangeListener, DialogInterface.OnDismissListener
{
    public ARC2 activity = null;
    public AlertDialog dialog = null;
    public TextView okButton = null;
    public TextView cancelButton = null;

    public WarningDialog() { super(); }

    public final void onDismiss(DialogInterface dialog) { activity.removeDialog(this.dialog); }

    public final void onCheckedChanged(CompoundButton button, boolean isChecked)
    {
        // Stored inverted, so a ticked box writes false to setting 12.
        AppHolder.settings.setBoolean(12, !isChecked);
    }

    public final void onClick(View view)
    {
        if (view.getId() == okButton.getId()) {
            (new Thread(new TaskRunner(9, this)))
              .start();
        }
        else if (view.getId() == cancelButton.getId()) {
        }

	    dialog.dismiss();
    }
}
