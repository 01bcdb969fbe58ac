package app.sheet;

import android.content.Context;

import com.google.android.material.bottomsheet.BottomSheetDialog;

/**
 * The bottom sheet the menus open (user menu, PC context menu, layout actions, in-session user
 * menu). It is the material BottomSheetDialog; callers set its content view and listeners.
 */
public class MenuDialog extends BottomSheetDialog
{
    public MenuDialog(Context context)
    {
        super(context);
    }
}
