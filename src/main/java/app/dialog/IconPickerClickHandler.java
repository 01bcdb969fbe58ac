/*
 * Handles clicks and dismissal for two pickers, chosen by kind. Kind 0 is an icon picker, and its
 * bitmaps list is created by MenuAdapter's icon constructor and filled as rows are drawn. A pick
 * stores the icon on the owner control and refreshes the preview in anchorView. Any other kind
 * adds a new control of the picked type to the owner ControlLayout. Dismissal always removes the
 * dialog from the host.
 */
package app.dialog;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;

import com.rennezo.alrevel.ARC2;
import com.rennezo.alrevel.R;

import java.util.ArrayList;

import app.controls.BaseControl;
import app.controls.ControlLayout;
import app.remote.KeyMapper;

public final class IconPickerClickHandler implements AdapterView.OnItemClickListener, DialogInterface.OnDismissListener {
  public AlertDialog dialog;
  public ARC2 host;
  public final int kind;
  public View anchorView;
  public Object owner;
  public ArrayList<Bitmap> bitmaps;

  public IconPickerClickHandler(int kind) {
    this.kind = kind;
  }

  @Override
  public void onDismiss(DialogInterface dialog) {
    switch (kind) {
      case 0:
        host.removeDialog(this.dialog);
        // Every collected bitmap is recycled and dropped from KeyMapper.icons, then the list is
        // emptied so a later dismiss does not recycle them again.
        if (this.bitmaps != null) {
          for (int i = 0; i < this.bitmaps.size(); i++) {
            Bitmap bitmap = this.bitmaps.get(i);
            bitmap.recycle();
            if (KeyMapper.icons != null) {
              KeyMapper.icons.remove(bitmap);
            }
          }
          this.bitmaps.clear();
        }
        return;
      default:
        host.removeDialog(this.dialog);
        return;
    }
  }

  @Override
  public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
    switch (kind) {
      case 0:
        ((BaseControl) this.owner).setProperty("icon", String.valueOf(position));
        ImageView imageView = (ImageView) this.anchorView
            .findViewById(R.id.imageView_layoutEdit_item_icon);
        if (imageView != null) {
          imageView.setImageDrawable(KeyMapper.loadButtonIcon(host
              .getResources(), position));
        }
        dialog.dismiss();
        return;
      default:
        dialog.dismiss();
        MenuItemInfo itemInfo = (MenuItemInfo) parent.getItemAtPosition(position);
        ControlLayout layout = (ControlLayout) this.owner;
        // The control is added at 0, 0 with the picked item's id, then built before it is
        // selected, and its sprite is refreshed before the redraw request.
        BaseControl control = layout.addControl(0.0f, 0.0f, itemInfo.id, 4);
        control.build();
        layout.select(control);
        layout.editor.refreshSprite(control.handle);
        layout.editor.requestRedraw();
    }
  }
}
