package app.remote;

/**
 * The single in-session menu controller. Screens hide it while they are up (Screen.release) and
 * bring it back when they close (Screen.hide); the slide menu hides it when it closes.
 */
public final class MenuController {
	public static MenuController instance = null;

	public boolean visible = false;

	public static synchronized MenuController getInstance() {
		if (instance == null) {
			instance = new MenuController();
		}
		return instance;
	}

	public void show() {
		visible = true;
	}

	public void hide() {
		visible = false;
	}
}
