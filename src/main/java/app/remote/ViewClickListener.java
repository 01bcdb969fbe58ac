/*
 * Routes slide menu clicks: kind 0 reports the clicked view's id to the menu's callbacks, and any
 * other kind hides the menu.
 */
package app.remote;

import android.view.View;

import com.rennezo.alrevel.ARC2;

public final class ViewClickListener implements View.OnClickListener {
    public final int caseId;
    public final SlideMenu owner;

    public ViewClickListener(SlideMenu slideMenu, int kind) {
        caseId = kind;
        owner = slideMenu;
    }

    @Override // android.view.View.OnClickListener
    public final void onClick(View view) {
        switch (caseId) {
            case 0:
                SlideMenuCallbacks callbacks = owner.callbacks;
                if (callbacks != null) {
                    ((ARC2) callbacks).onMenuItemSelected(view.getId());
                    return;
                }
                return;
            default:
                owner.hideMenu(true);
                return;
        }
    }
}
