package app.remote;

import android.view.View;

import java.util.ArrayList;
import java.util.Timer;

/**
 * The in-session shortcut panel (UiActionTask2 kind 4 toggles it). Opening enables the entries
 * and both buttons and clears the selection; it hides itself again after 12 seconds
 * (TimerAction kind 3).
 */
public final class ShortcutPanel {
	public boolean visible = false;
	public View panelView;
	public View primaryButton;
	public View secondaryButton;
	public final ArrayList<ShortcutItem> items = new ArrayList<ShortcutItem>();
	public final ArrayList<ShortcutItem> selection = new ArrayList<ShortcutItem>();
	public Timer hideTimer;

	public void hide() {
		if (hideTimer != null) {
			hideTimer.cancel();
			hideTimer = null;
		}
		panelView.setVisibility(View.GONE);
		visible = false;
	}
}
