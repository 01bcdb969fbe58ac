/*
 * Polls the trial days left for one id on a background thread and, when the count changes, posts
 * UI action 7 to the session's activity. Since trial starts at -1, the first poll counts as a
 * change unless it also returns -1.
 */
package app.remote;

import app.relay.RelayClient3;

import com.rennezo.alrevel.ARC2;

public final class StatusPoller extends Thread {
	public boolean running = true;
	public int trial = -1;
	public final RemoteSession session;
	public final String which;

	public StatusPoller(RemoteSession session, String id) {
		super();
		this.session = session;
		this.which = id;
	}

	@Override
	public final void run() {
		while (running) {
			try {
				boolean trial = false;
				int days = RelayClient3.getTrialDaysLeft(this.which);

				if (!Thread.currentThread().isInterrupted()) {
					synchronized (this) {
						trial = this.trial != days;
						this.trial = days;
					}
					if (trial) {
						SessionCallback callback = this.session.callback;
						if (callback != null) {
							((ARC2) callback).runOnUiThread(new UiActionRunnable(7));
						}
					}
					// Waits 900000 ms (15 minutes) between polls; an interrupt ends the wait
					// early, and the loop keeps polling while running is true.
					sleep(90000 * 10);
				}
			}
			catch (InterruptedException localInterruptedException) {
				localInterruptedException.printStackTrace();
			}
		}
	}
}
