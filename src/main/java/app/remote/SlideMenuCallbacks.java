package app.remote;

/**
 * Receives the slide menu's item taps (ARC2 implements it). onMenuItemSelected returns whether
 * the menu should hide; onMenuItemSelectedForced serves the exit item, after which the menu is
 * removed at once.
 */
public interface SlideMenuCallbacks {
	boolean onMenuItemSelected(int id);

	void onMenuItemSelectedForced(int id);
}
