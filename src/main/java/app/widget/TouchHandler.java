package app.widget;

import android.view.MotionEvent;
import android.view.View;

/**
 * Touch listener set on menu views. Kind 1 (the slide menu's view) takes every touch, so
 * touches on the open menu never reach the stream and controls beneath it.
 */
public final class TouchHandler implements View.OnTouchListener {
	public final int kind;

	public TouchHandler(int kind) {
		this.kind = kind;
	}

	@Override
	public boolean onTouch(View view, MotionEvent event) {
		switch (kind) {
			case 1:
				return true;
			default:
				return false;
		}
	}
}
