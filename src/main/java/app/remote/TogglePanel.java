package app.remote;

import android.view.View;

/**
 * One of the two in-session side panels (ARC2.primaryPanel, secondaryPanel); UiActionTask2 kind
 * 5 shows one and hides the other.
 */
public final class TogglePanel {
	public boolean visible = false;
	public View panelView;

	public void show() {
		panelView.setVisibility(View.VISIBLE);
		visible = true;
	}

	public void hide() {
		panelView.setVisibility(View.GONE);
		visible = false;
	}
}
