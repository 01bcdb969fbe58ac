package app.remote;

import com.rennezo.alrevel.ARC2;

/**
 * Keeps the stream's rendering suspended until the activity's start-up is finished (kind 1),
 * then lets the UI thread resume it (androidx.activity.b kind 21).
 */
public final class RenderLock extends Thread {
	public final ARC2 activity;
	public final int kind;

	public RenderLock(ARC2 activity, int kind) {
		this.activity = activity;
		this.kind = kind;
	}

	@Override
	public final void run() {
		if (kind == 1) {
			// initialized is set on the UI thread once the start-up has run
			while (!activity.initialized && !activity.destroyed) {
				try {
					Thread.sleep(100);
				} catch (InterruptedException e) {
					return;
				}
			}
		}
		if (!activity.destroyed) {
			activity.runOnUiThread(new androidx.activity.b(21, this));
		}
	}
}
