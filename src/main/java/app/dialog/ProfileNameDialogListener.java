/*
 * Handles the buttons of a name entry dialog for a control layout: mode 0 saves a renamed copy of
 * the layout, and any other mode renames the layout in place. Only a click on confirmButton reads
 * the typed name and saves; any other click just closes. After a confirm the layouts are written
 * out and a UI action (13 for a copy, 14 for a rename) is posted to the UI thread.
 */
package app.dialog;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.rennezo.alrevel.ARC2;

import java.util.UUID;

import app.controls.ControlLayout;
import app.layouteditor.LayoutSelectionFragment;
import app.remote.LayoutManager;
import app.remote.UiActionRunnable;

public final class ProfileNameDialogListener implements View.OnClickListener, DialogInterface.OnDismissListener
{
    public final int mode;
    public ARC2 activity = null;
    public ControlLayout profile = null;
    public AlertDialog dialog = null;
    public LayoutSelectionFragment controller = null;
    public EditText nameInput = null;
    public TextView confirmButton = null;

    public ProfileNameDialogListener(int mode)
    {
        super();
        this.mode = mode;
    }

    public final void onClick(View view)
    {
        switch(mode)
        {
        case 0: {
          if (view.getId() == confirmButton.getId()) {
              // The typed text is used as it is, so an empty name is saved too.
              String name = nameInput.getText().toString();
              LayoutManager layoutManager = ARC2.layoutManager;
              // the copy is stored under a new random id
              ControlLayout copy = new ControlLayout(profile);
              copy.name = name;
              // The hash of a random UUID plus 1234 is computed in int arithmetic, so the sum
              // wraps and may be any int.
              copy.type = UUID.randomUUID().hashCode() + 1234;
              layoutManager.layouts.add(copy);
              layoutManager.saveLayouts();
              layoutManager.activity.runOnUiThread(new UiActionRunnable(13));
          }
          dialog.dismiss();
          break;
        }
        default: {
          if (view.getId() == confirmButton.getId()) {
              String name = nameInput.getText().toString();
              LayoutManager layoutManager = ARC2.layoutManager;
              profile.name = name;
              layoutManager.saveLayouts();
              layoutManager.activity.runOnUiThread(new UiActionRunnable(14));
          }
          dialog.dismiss();
          break;
        }
        }
    }

    public final void onDismiss(DialogInterface dialog)
    {
        switch(mode)
        {
        case 0: {
          activity.removeDialog(this.dialog);
          break;
        }
        default: {
          activity.removeDialog(this.dialog);
          break;
        }
        }
    }
}
