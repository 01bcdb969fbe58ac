package app.remote;

import android.view.View;

/**
 * One entry of the shortcut panel: the view the user taps.
 */
public final class ShortcutItem {
	public View view;
}
