package app.remote;

import java.util.TimerTask;

/**
 * Delayed actions: kind 3 hides the shortcut panel (on the UI thread), kind 5 releases the key
 * ErrorOverlay.sendKeys pressed 30 ms before.
 */
public final class TimerAction extends TimerTask {
	public final int kind;
	public final Object target;

	public TimerAction(int kind, Object target) {
		this.kind = kind;
		this.target = target;
	}

	@Override
	public void run() {
		switch (kind) {
			case 3: {
				final ShortcutPanel panel = (ShortcutPanel) target;
				panel.panelView.post(new Runnable() {
					public void run() {
						panel.hide();
					}
				});
				break;
			}
			case 5:
				RemoteSession.sharedState.setKeyState(((int[]) target)[0], false);
				break;
			default:
				break;
		}
	}
}
