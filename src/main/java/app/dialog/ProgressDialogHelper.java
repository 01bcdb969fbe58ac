package app.dialog;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.View;
import android.widget.TextView;

import com.rennezo.alrevel.ARC2;

import java.util.Timer;

import app.remote.CheckTask;

/**
 * Dialog work is sent to the UI thread through DialogTask codes: 0 shows, 1 hides and 2 runs the
 * cancel action.
 */
public final class ProgressDialogHelper implements View.OnClickListener, DialogInterface.OnCancelListener, DialogInterface.OnDismissListener {
	
    public AlertDialog dialog;
    public ARC2 host;
	public TextView messageView;
    public boolean running;
	
	public ProgressDialogHelper()
	{
		messageView = null;
		dialog = null;
		running = false;
	}
	
	public final void setShowing(boolean shown)
	{
		if (shown) {
			host.runOnUiThread(new DialogTask(this, 0));
    		Timer t = new Timer();
    		// A CheckTask is scheduled one second after showing; a new Timer is created for each
    		// call.
    		t.schedule(new CheckTask(7, this), 1000);
		}
		else {
			host.runOnUiThread(new DialogTask(this, 1));
		}
		// running is cleared whether the dialog is shown or hidden.
		running = false;
	}

	@Override
	public final void onCancel(DialogInterface dialog) {
		running = false;
		this.dialog.dismiss();
		host.runOnUiThread(new DialogTask(this, 2));
	}

	@Override
	public final void onClick(View view) {
		dialog.dismiss();
	}
	
	@Override
	public final void onDismiss(DialogInterface dialog) {
		// Unregisters the stored dialog rather than the argument; they are expected to be the same
		// instance.
		host.removeDialog(this.dialog);
	}
}
