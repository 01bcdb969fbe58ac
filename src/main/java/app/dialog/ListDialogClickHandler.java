/*
 * Serves three list dialogs, chosen by mode. A click reads the row's item, passes one of its
 * fields to selectionHandler.onItemSelected and then dismisses. Mode 0 passes LabeledItem.path,
 * mode 1 SessionInfo.token and any other mode LayoutInfo.content. Dismissal in every mode removes
 * the dialog from the host.
 */
package app.dialog;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.rennezo.alrevel.ARC2;

public final class ListDialogClickHandler implements AdapterView.OnItemClickListener, DialogInterface.OnDismissListener {
  public final int mode;
  public KeyAssignDialog selectionHandler;
  public ARC2 host;
  public AlertDialog dialog;
  public ListView listView;

  public ListDialogClickHandler(int mode) {
    this.mode = mode;
  }

  @Override
  public void onDismiss(DialogInterface dialog) {
    switch (mode) {
      case 0:
        this.host.removeDialog(this.dialog);
        return;
      case 1:
        this.host.removeDialog(this.dialog);
        return;
      default:
        this.host.removeDialog(this.dialog);
        return;
    }
  }

  @Override
  public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
    switch (mode) {
      case 0:
        LabeledItem item = (LabeledItem) parent.getItemAtPosition(position);
        // The selection is reported before dismiss, so the handler runs while the dialog is still
        // shown.
        this.selectionHandler.onItemSelected(item.path);
        this.dialog.dismiss();
        return;
      case 1:
        // With no import, SessionInfo here resolves within this package, not to the relay class.
        SessionInfo sessionItem = (SessionInfo) parent.getItemAtPosition(position);
        this.selectionHandler.onItemSelected(sessionItem.token);
        this.dialog.dismiss();
        return;
      default:
        LayoutInfo layoutInfo = (LayoutInfo) parent.getItemAtPosition(position);
        this.selectionHandler.onItemSelected(layoutInfo.content);
        this.dialog.dismiss();
    }
  }
}
