/*
 * Full-screen black overlay that can appear or vanish at once through setVisibility, or with an
 * alpha fade through animateVisibility. The shown flag mirrors the last VISIBLE or GONE that was
 * set, so animateVisibility acts only when the state changes. setupAnimations rebuilds both fades
 * for a given peak alpha and duration.
 */
package app.touch;

import android.content.res.Configuration;
import android.view.View;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.AlphaAnimation;

import com.rennezo.alrevel.ARC2;

public final class FadeOverlayView extends View {

	public AlphaAnimation fadeInAnimation;
	public AlphaAnimation fadeOutAnimation;
	public final OverlayFadeListener animationListener = new OverlayFadeListener(this);;
	public final AccelerateDecelerateInterpolator interpolator = new AccelerateDecelerateInterpolator();
	public boolean shown = false;


	/**
	 * Takes View.VISIBLE (0) or View.GONE (8), and other values do nothing. Visibility is set
	 * before the fade starts, so shown flips at the start of the fade, not at its end.
	 */
	public final void animateVisibility(int i) {
		clearAnimation();
		if(i == 0 && !shown) {
			setVisibility(View.VISIBLE);
			startAnimation(fadeInAnimation);
			bringToFront();
		} else
		if(i == 8 && shown) {
			setVisibility(View.GONE);
			startAnimation(fadeOutAnimation);
			bringToFront();
		}
	}

	@Override
	public final void onConfigurationChanged(Configuration configuration) {
		super.onConfigurationChanged(configuration);
	}

	public FadeOverlayView(ARC2 arc) {
		super(arc);
		// Peak alpha 1 with zero duration, so fades finish at once until setupAnimations is called
		// again.
		setupAnimations(1.0F, 0L);
		setBackgroundColor(0xff000000);
	}

	@Override
	public void setVisibility(int i) {
		clearAnimation();
		super.setVisibility(i);
		if(i == 0) {
			shown = true;
			bringToFront();
		} else
		if(i == 8)
			shown = false;
	}

	public final void setupAnimations(float f, long l) {
		fadeInAnimation = new AlphaAnimation(0.0F, f);
		fadeInAnimation.setFillAfter(true);
		fadeInAnimation.setDuration(l);
		fadeInAnimation.setInterpolator(interpolator);
		fadeOutAnimation = new AlphaAnimation(f, 0.0F);
		fadeOutAnimation.setFillAfter(true);
		fadeOutAnimation.setAnimationListener(animationListener);
		fadeOutAnimation.setDuration(l);
		fadeOutAnimation.setInterpolator(interpolator);
		// Background alpha follows the peak: f 0.5 gives (int)127.5 = 127, shifted to 0x7F000000,
		// which is black at half alpha.
		setBackgroundColor((int)(255F * f) << 24);
	}

}
