package app.remote;

import com.rennezo.alrevel.ARC2;

/**
 * kind 0 reconnects. 1 and 2 set the session state to true or false. 3 starts a StateTask of
 * mode 1 (the PC list is read again) with true on a new thread, and higher values start one with
 * false. Every kind does nothing when no callback is set.
 */
public final class SessionAction implements Runnable {
	public final int kind;
	public final RemoteSession session;

	public SessionAction(RemoteSession session, int kind) {
		this.kind = kind;
		this.session = session;
	}

	@Override
	public final void run() {
		SessionCallback callback = this.session.callback;
		switch (kind) {
		case 0:
			if (callback != null) {
				((ARC2) callback).reconnectSession();
			}
			break;
		case 1:
			if (callback != null) {
				((ARC2) callback).setSessionState(true, false);
			}
			break;
		case 2:
			if (callback != null) {
				((ARC2) callback).setSessionState(false, false);
			}
			break;
		case 3:
			if (callback != null) {
				new Thread(new StateTask((ARC2) callback, true, 1)).start();
			}
			break;
		default:
			if (callback != null) {
				new Thread(new StateTask((ARC2) callback, false, 1)).start();
			}
		}
	}
}
