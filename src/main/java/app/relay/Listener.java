package app.relay;

import app.remote.RemoteSession;

/**
 * The account client's callback (RelayClient.callback, RelayClient2.callback): context is the
 * session that owns the client. notifyStatus() tells the session that the PC list changed.
 */
public class Listener {
    public final RelayClient3 context;

    public Listener(RelayClient3 context) {
        this.context = context;
    }

    public void notifyStatus() {
        Object remote = context.remote;
        if (remote != null) {
            ((RemoteSession) remote).handleMessage(128, null);
        }
    }
}
