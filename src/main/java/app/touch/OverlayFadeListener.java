/*
 * Animation listener that the overlay attaches to its fade-out. Its start and end callbacks only
 * dereference the overlay and its repeat callback is empty, so it changes no state.
 */
package app.touch;

import android.view.animation.Animation;

public final class OverlayFadeListener
	implements android.view.animation.Animation.AnimationListener {

	public final FadeOverlayView overlay;

	@Override
	public final void onAnimationEnd(Animation animation) {
		overlay.getClass();
	}

	@Override
	public final void onAnimationRepeat(Animation animation) {
	}

	@Override
	public final void onAnimationStart(Animation animation) {
		overlay.getClass();
	}

	public OverlayFadeListener(FadeOverlayView fadeoverlayview) {
		super();
		overlay = fadeoverlayview;
	}
}
