package app.ui;

import android.view.ViewTreeObserver;

import app.remote.LayoutTracker;

/**
 * Global-layout listener. Kind 4 keeps a LayoutTracker up to date: the visible part of its content
 * view, the screen size, and whether the soft keyboard covers the bottom of the screen.
 */
public final class LayoutListener implements ViewTreeObserver.OnGlobalLayoutListener {
	public final int kind;
	public final Object target;

	public LayoutListener(int kind, Object target) {
		this.kind = kind;
		this.target = target;
	}

	@Override
	public final void onGlobalLayout() {
		if (kind == 4) {
			LayoutTracker tracker = (LayoutTracker) target;
			tracker.contentView.getWindowVisibleDisplayFrame(tracker.visibleRect);
			tracker.activity.getWindowManager().getDefaultDisplay().getSize(tracker.screenSize);
			// more than a quarter of the screen hidden below the visible part: the keyboard is up
			int hidden = tracker.screenSize.y - tracker.visibleRect.bottom;
			tracker.keyboardState = hidden > tracker.screenSize.y / 4 ? 1 : 0;
		}
	}
}
