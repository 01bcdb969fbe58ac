package androidx.fragment.app;

import app.relay.RelayClient2;

/**
 * Small task holding two objects (d, e), picked by kind. Kind 8 runs on RelayClient2's worker
 * when the first bytes arrive from the relay and reports status 0 (connected); kind 9 fills the PC
 * list after a disconnect; kind 11 imports a layout exported to the account; kind 12 starts the
 * connection chosen in the connect dialog (d, a ConnectDialogListener).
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
            case 11: {
                // A row of the exported layouts was tapped (PcListAdapter mode 0; d the
                // LayoutManager, e the layout's id on the server): the layout is fetched, read into
                // the layouts like a saved one, saved, and the selection list redrawn.
                app.remote.LayoutManager manager = (app.remote.LayoutManager) this.d;
                app.relay.HeaderInfo info = new app.relay.HeaderInfo();
                app.relay.RelayClient3 session = app.remote.RemoteSession.instance.session;
                int ret;
                synchronized (session) {
                    app.relay.RelayClient client = session.session;
                    ret = client != null ? client.fetchLayout((String) this.e, info) : -1;
                }
                if (ret == 0) {
                    manager.loadLayouts(new java.io.ByteArrayInputStream(info.iconUrl.getBytes()), manager.layouts);
                    manager.saveLayouts();
                    manager.activity.runOnUiThread(new app.remote.UiActionRunnable(15));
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
