/*
 * Handles taps in a menu dialog and the dialog's dismissal. Each tapped position is routed to an
 * action on the ARC2 activity or to a new background thread. The public context and dialog fields
 * must be set before either callback fires, since both callbacks dereference them.
 */
package app.dialog;

import android.content.DialogInterface;
import android.view.View;
import android.widget.AdapterView;

import com.rennezo.alrevel.ARC2;

public final class MenuClickHandler implements AdapterView.OnItemClickListener, DialogInterface.OnDismissListener {

    public ARC2 context;
    public app.sheet.MenuDialog dialog;
    public boolean hasExtraOptions;
    public View anchorView;

    public MenuClickHandler() {
    }

    @Override
    public final void onDismiss(DialogInterface dialogInterface) {
        this.context.onMenuDismissed(this.dialog);
    }

    @Override
    public final void onItemClick(AdapterView adapterView, View view, int which, long j) {
        ARC2 remriteActivity = this.context;
        // The menu is closed first, so every tapped action runs after the dialog is gone.
        this.dialog.dismiss();
        // Position 0 opens the exit dialog in both modes, and none of the later branches match 0.
        if (which == 0) {
            new ExitAndErrorDialog(remriteActivity);
        }
        // With extra options, positions 1 to 4 and 7 have actions and every other position does
        // nothing; without them only position 1 has an action, reconnecting.
        if (this.hasExtraOptions) {
            if (which == 1) {
                remriteActivity.openSettings();
            } else if (which == 2) {
                new Thread(new TaskRunner(15, this)).start();
            } else if (which == 3) {
                new Thread(new app.remote.UiActionRunnable(16)).start();
            } else if (which == 4) {
                new Thread(new app.remote.UiActionRunnable(17)).start();
            } else if (which == 7) {
                remriteActivity.reconnect();
            }
        } else if (which == 1) {
            remriteActivity.reconnect();
        }
    }
}
