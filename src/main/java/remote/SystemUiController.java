package remote;

import android.view.View;

import app.remote.UiVisibilityListener;

import com.rennezo.alrevel.ARC2;

/**
 * Full-screen (immersive) mode of the activity's window. initialize() hooks the listener that
 * notices when the system brings the bars back; apply() sets the window's system UI flags.
 */
public final class SystemUiController {
	public final ARC2 activity;
	public boolean initialized;

	public SystemUiController(ARC2 activity) {
		this.activity = activity;
	}

	/** Installs the visibility listener once, then applies the given state. */
	public void initialize(boolean barsVisible) {
		View decorView = activity.getWindow().getDecorView();
		decorView.setOnSystemUiVisibilityChangeListener(new UiVisibilityListener(activity));
		initialized = true;
		apply(barsVisible);
	}

	/**
	 * With barsVisible false the content is laid out under the bars and the status bar is hidden;
	 * the navigation bar is hidden too (sticky immersive) when the user chose to hide it.
	 */
	public void apply(boolean barsVisible) {
		View decorView = activity.getWindow().getDecorView();
		int flags = 0;
		if (!barsVisible) {
			flags = View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
					| View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_FULLSCREEN;
			if (activity.navbarHidden) {
				flags |= View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY;
			}
		}
		activity.fullscreenMode = !barsVisible;
		activity.fullscreenLost = false;
		decorView.setSystemUiVisibility(flags);
	}
}
