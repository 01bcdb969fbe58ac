/*
 * Any click dismisses the dialog; when the clicked view has messageView's id, TaskRunner 11 is
 * first started on a new thread with this listener. Dismissal removes the dialog from the host.
 */
package app.dialog;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.View;
import android.widget.TextView;

import com.rennezo.alrevel.ARC2;

import app.relay.HeaderInfo;

public final class RetryDialogListener implements View.OnClickListener, DialogInterface.OnDismissListener {
  public ARC2 host;
  public AlertDialog dialog;
  public PcListAdapter controller;
  public TextView messageView;
  public HeaderInfo state;

  @Override
  public void onClick(View v) {
    if (v.getId() == this.messageView.getId()) {
      final java.lang.Thread worker = new Thread(new TaskRunner(11,
          this));
      worker.start();
    }
    this.dialog.dismiss();
  }

  @Override
  public void onDismiss(DialogInterface dialog) {
    this.host.removeDialog(this.dialog);
  }
}
