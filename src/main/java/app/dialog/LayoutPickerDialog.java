/*
 * Lets the user pick a key for a KeyAssignDialog and then closes itself. A direction button passes
 * the fixed name Up, Down, Left or Right to selectKey. A list item passes its ServerInfo token
 * instead. On dismissal the dialog is unregistered from the activity.
 */
package app.dialog;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ListView;

import com.rennezo.alrevel.ARC2;

public final class LayoutPickerDialog implements AdapterView.OnItemClickListener, View.OnClickListener, DialogInterface.OnDismissListener
{
   public ARC2 activity;
   public KeyAssignDialog listener;
   public AlertDialog dialog;
   public ListView listView;
   public GridView gridView;
   public Button upButton, downButton, leftButton, rightButton;

   @Override
   public final void onClick (View v)
   {
      Dialog dlg = dialog;
      KeyAssignDialog l = listener;

      // The checks are separate ifs, not else-if, so a click on any other view does nothing.
      if (v.getId() == upButton.getId()) {
         l.selectKey("Up");
         dlg.dismiss();
      }
      if (v.getId() == downButton.getId()) {
         l.selectKey("Down");
         dlg.dismiss();
      }
      if (v.getId() == leftButton.getId()) {
         l.selectKey("Left");
         dlg.dismiss();
      }
      if (v.getId() == rightButton.getId()) {
         l.selectKey("Right");
         dlg.dismiss();
      }
   }

   @Override
   public final void onDismiss (DialogInterface dialog)
   {
      activity.removeDialog(this.dialog);
   }

   @Override
   public final void onItemClick (AdapterView parent, View view, int position, long id)
   {
      // The adapter's items must be ServerInfo, or this cast throws.
      ServerInfo selection = (ServerInfo) parent.getItemAtPosition (position);
      listener.selectKey (selection.token);
      dialog.dismiss();
   }
}
