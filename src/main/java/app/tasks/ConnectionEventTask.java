package app.tasks;

import app.relay.Connection;
import app.relay.IntMessage;
import app.relay.RelayClient2;
import app.remote.RemoteSession;

/**
 * Runs on RelayClient2's worker thread: hands a transport status (0 first data, -1 I/O error,
 * -22 no answer from the relay, -24 the host went silent) to the session as message 17. A notice
 * from a connection that is no longer the client's active one is dropped.
 */
public final class ConnectionEventTask implements Runnable {
    public RelayClient2 client;
    public Connection connection;
    public int code;

    @Override
    public void run() {
        RelayClient2 c = this.client;
        if (c == null || c.closed || c.activeConnection != this.connection) {
            return;
        }
        if (c.callback != null) {
            ((RemoteSession) c.callback.context.remote).handleMessage(17, new IntMessage(this.code));
        }
    }
}
