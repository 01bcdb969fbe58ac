/*
 * Runnable that applies one UI step to a ProgressDialogHelper, chosen by the action code fixed at
 * construction. Code 0 reveals the helper's message view, and 1 dismisses its dialog. Any other
 * code dismisses the dialog and also clears the host's loading state through setLoading(false,
 * false).
 */
package app.dialog;

import android.view.View;

public final class DialogTask implements Runnable {

    public final int action;
    public final ProgressDialogHelper owner;

    public DialogTask(ProgressDialogHelper owner, int action) {
        this.action = action;
        this.owner = owner;
    }

    @Override
    public final void run() {
        switch (this.action) {
            case 0:
                this.owner.messageView.setVisibility(View.VISIBLE);
                return;
            case 1:
                this.owner.dialog.dismiss();
                return;
            default:
            {
                ProgressDialogHelper owner = this.owner;
                owner.dialog.dismiss();
                owner.host.setLoading(false, false);
                return;
            }
        }
    }
}
