/*
 * Runs in one of two modes. The one-argument constructor (mode 1) builds and shows a
 * connection-lost dialog with a disconnect action. The no-argument constructor (mode 0) builds
 * nothing, so the caller must set host, dialog and actionView. In mode 0 a click on the action
 * starts TaskRunner 12 on a new thread, and any click dismisses. In mode 1 the action posts
 * TaskRunner 13 to the UI thread without dismissing, so dismissDialog closes it.
 */
package app.dialog;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.widget.TextView;

import com.rennezo.alrevel.ARC2;
import com.rennezo.alrevel.R;

import app.remote.KeyMapper;

public final class RestartConnectionDialog implements View.OnClickListener, DialogInterface.OnDismissListener {
  public final int mode;
  public ARC2 host;
  public AlertDialog dialog;
  public TextView actionView;
  public Object contentView;

  public RestartConnectionDialog(ARC2 activity) {
    this.mode = 1;
    this.dialog = null;
    this.actionView = null;
    this.contentView = null;

    this.host = activity;
    AlertDialog.Builder builder = new AlertDialog.Builder(activity);

    this.contentView = KeyMapper.inflateLayout(activity, R.layout.dialog_restart_connection);

    TextView lostView = (TextView) ((View) this.contentView).findViewById(R.id.textView_dialog_restart_connection_lost);
    androidx.fragment.app.UiHelpers.setText(this.host.context, R.string.ConnectionLost, lostView);

    this.actionView = (TextView) ((View) this.contentView).findViewById(R.id.textView_dialog_restart_logout);
    this.actionView.setText(this.host.context.getResources().getString(R.string.usermenu_disconnect));
    this.actionView.setEnabled(true);
    this.actionView.setOnClickListener(this);

    this.dialog = builder.create();
    this.dialog.setView((View) this.contentView, 0, 0, 0, 0);
    // The dialog is registered with the host before it is shown.
    this.host.showDialog(this.dialog);
    // A color of 0 gives a fully transparent window background, so only the inflated layout draws.
    this.dialog.getWindow().setBackgroundDrawable(new ColorDrawable(0));
    this.dialog.show();
    this.dialog.setOnDismissListener(this);
    // Back presses and outside taps cannot close the dialog, so only code such as dismissDialog
    // closes it.
    this.dialog.setCancelable(false);
    this.dialog.setCanceledOnTouchOutside(false);
  }

  public RestartConnectionDialog() {
    this.mode = 0;
  }

  public void dismissDialog() {
    this.dialog.dismiss();
  }

  @Override
  public void onClick(View v) {
    switch (mode) {
      case 0:
        if (v.getId() == this.actionView.getId()) {
          new java.lang.Thread(new TaskRunner(12, this)).start();
        }
        // This runs for any clicked view, not only the action view.
        this.dialog.dismiss();
        return;
      default:
        if (v.getId() == this.actionView.getId()) {
          this.host.runOnUiThread(new TaskRunner(13, this));
        }
    }
  }

  @Override
  public void onDismiss(DialogInterface dialog) {
    switch (mode) {
      case 0:
        this.host.removeDialog(this.dialog);
        return;
      default:
        this.host.removeDialog(this.dialog);
        // Dropping contentView lets the inflated layout be released with the dialog.
        this.contentView = null;
    }
  }
}
