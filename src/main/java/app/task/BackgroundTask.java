package app.task;

import app.controls.ControlLayout;
import app.relay.RelayClient;
import app.relay.RelayClient3;
import app.remote.LayoutManager;
import app.remote.RemoteSession;

/**
 * Sends work to the server off the UI thread. Kind 3 exports a layout: the layout-data XML built
 * by LayoutMenuListener goes to POST /layouts under the layout's name.
 */
public final class BackgroundTask implements Runnable {
	public final LayoutManager manager;
	public final ControlLayout layout;
	public final String data;
	public final int kind;
	public int result = -1;

	public BackgroundTask(LayoutManager manager, ControlLayout layout, String data, int kind) {
		this.manager = manager;
		this.layout = layout;
		this.data = data;
		this.kind = kind;
	}

	@Override
	public void run() {
		switch (kind) {
			case 3: {
				// Like the delete in TaskRunner 11, the request runs under the session lock and
				// needs a client.
				RelayClient3 session = RemoteSession.instance.session;
				synchronized (session) {
					RelayClient client = session.session;
					result = client != null ? client.saveLayout(layout.name, data) : -1;
				}
				break;
			}
			default:
				break;
		}
	}
}
