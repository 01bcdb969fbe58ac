package app.sheet;

import android.view.View;

import com.google.android.material.bottomsheet.BottomSheetBehavior;

import app.dialog.DialogActionHandler;
import app.dialog.LayoutMenuListener;
import app.dialog.PcContextMenu;

/**
 * Follows a menu sheet's state and dismisses the owner's dialog once the sheet is dragged down
 * and hidden. mode 1: DialogActionHandler (user menu), 2: LayoutMenuListener, 3: PcContextMenu.
 */
public final class SheetCallback extends BottomSheetBehavior.BottomSheetCallback
{
    public final int mode;
    public final Object owner;

    public SheetCallback(int mode, Object owner)
    {
        this.mode = mode;
        this.owner = owner;
    }

    @Override
    public void onStateChanged(View bottomSheet, int newState)
    {
        if (newState != BottomSheetBehavior.STATE_HIDDEN)
            return;
        switch (mode) {
            case 1:
                ((DialogActionHandler) owner).dialog.dismiss();
                break;
            case 2:
                ((LayoutMenuListener) owner).dialog.dismiss();
                break;
            default:
                ((PcContextMenu) owner).sheet.dismiss();
                break;
        }
    }

    @Override
    public void onSlide(View bottomSheet, float slideOffset)
    {
    }
}
