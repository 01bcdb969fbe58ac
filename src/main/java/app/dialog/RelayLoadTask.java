/*
 * Runnable that either loads layout entries for a SelectionDialog or reports a connection failure,
 * chosen by the action code given at construction. Action 0 reads RemoteSession.instance without a
 * null check, so a session must exist before it runs.
 */
package app.dialog;

import com.rennezo.alrevel.ARC2;
import com.rennezo.alrevel.R;

import java.util.ArrayList;

public final class RelayLoadTask implements Runnable {

    public final int action;
    public final SelectionDialog owner;

    public RelayLoadTask(SelectionDialog owner, int action) {
        this.action = action;
        this.owner = owner;
    }

    @Override
    public final void run() {
        switch (this.action) {
            case 0:
            {
                SelectionDialog selectionDialog = this.owner;
                app.relay.RelayClient3 link = app.remote.RemoteSession.instance.session;
                ArrayList entries = selectionDialog.items;
                int result;
                // Holds the link's monitor so that reading link.session and fetching through it
                // form one step against other code locking the same object; the dialog's own items
                // list is what gets passed to fetchLayouts.
                synchronized (link) {
                    app.relay.RelayClient channel = link.session;
                    // -1 when no channel is open
                    result = channel != null ? channel.fetchLayouts(entries) : -1;
                }
                // Whatever fetchLayouts returned, or -1, is stored into the dialog's position
                // field after the lock is released.
                selectionDialog.position = result;
                return;
            }
            default:
            {
                ARC2 remoteActivity = this.owner.activity;
                // Any code other than 0 shows the connection-error string through the owner's
                // activity.
                remoteActivity.showError(remoteActivity.context.getResources().getString(R.string.dialog_loginfail_connection_error));
                return;
            }
        }
    }
}
