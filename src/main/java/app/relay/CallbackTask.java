package app.relay;

import app.remote.RemoteSession;

/**
 * This task runs on the relay's send queue. Modes 0 and 1 forward message 131 to the remote
 * session, and every other mode asks the notifier for a status update.
 */
public final class CallbackTask implements Runnable {

    public final int mode;
    public final RelayClient owner;

    /**
     * The second argument is ignored.
     */
    public CallbackTask(RelayClient owner, RelayClient unused, int mode) {
        this.mode = mode;
        this.owner = owner;
    }

    @Override
    public void run() {
        switch (this.mode) {
            case 0: {
                Listener n = (Listener) owner.callback;
                if (n != null && n.context.remote != null) {
                    ((RemoteSession) n.context.remote).handleMessage(131, null);
                }
                return;
            }
            case 1: {
                Listener n = (Listener) owner.callback;
                if (n != null && n.context.remote != null) {
                    ((RemoteSession) n.context.remote).handleMessage(131, null);
                }
                return;
            }
            default: {
                Listener n = (Listener) owner.callback;
                if (n != null) {
                    n.notifyStatus();
                }
                return;
            }
        }
    }
}
