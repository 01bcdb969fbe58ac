/*
 * On dismiss, removes the dialog from the host and clears anchorView, so this listener no longer
 * holds that view.
 */
package app.dialog;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.View;

import com.rennezo.alrevel.ARC2;

public final class ViewDismissListener implements DialogInterface.OnDismissListener {

  public AlertDialog dialog;
  public ARC2 host;
  public View anchorView;

  @Override
  public void onDismiss(DialogInterface dialog) {
    this.host.removeDialog(this.dialog);
    this.anchorView = null;
  }
}
