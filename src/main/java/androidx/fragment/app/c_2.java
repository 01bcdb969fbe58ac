package androidx.fragment.app;

import app.relay.RelayClient2;

/**
 * Small task holding two objects (d, e), picked by kind. Kind 8 runs on RelayClient2's worker
 * when the first bytes arrive from the relay and reports status 0 (connected); kind 9 fills the PC
 * list after a disconnect; kind 12 starts the connection chosen in the connect dialog (d, a
 * ConnectDialogListener).
 */
public final class c_2 implements Runnable {
    public final Object d;
    public final Object e;
    public final int kind;
    public final boolean flag;

    public c_2(Object d, Object e, int kind, boolean flag) {
        this.d = d;
        this.e = e;
        this.kind = kind;
        this.flag = flag;
    }

    @Override
    public void run() {
        switch (this.kind) {
            case 8:
                ((RelayClient2) this.d).queueStatus(0);
                break;
            case 9: {
                // After a disconnect (UiActionTask 22, e is the account's PCs): the PC list shows
                // them again.
                app.layouteditor.PcListFragment pcList = (app.layouteditor.PcListFragment) app.layouteditor.PageManager.findPage(app.layouteditor.ScreenType.PCLIST);
                if (pcList != null) {
                    pcList.updateDevices((java.util.ArrayList) this.e);
                }
                break;
            }
            case 12: {
                // The connect dialog's worker: the first mode of its queue starts connecting (a
                // TransportTask thread), then the connect button is enabled again.
                app.dialog.ConnectDialogListener listener = (app.dialog.ConnectDialogListener) this.d;
                listener.connector.dequeueAndSend();
                listener.activity.runOnUiThread(new app.dialog.TaskRunner(2, this));
                break;
            }
        }
    }
}
