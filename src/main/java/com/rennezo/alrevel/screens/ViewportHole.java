package com.rennezo.alrevel.screens;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.view.View;

/**
 * A transparent view in the layout selection screen: the stream preview shows through it. The
 * screen pushes its window position and size to the renderer when needsLayout is set
 * (LayoutSelectionFragment.release), then posts ViewportHoleTask, which calls reset().
 */
public class ViewportHole extends View {
	public boolean needsLayout = false;
	public final Handler handler = new Handler(Looper.getMainLooper());
	public final int[] location = new int[2];

	public ViewportHole(Context context) {
		super(context);
	}

	public ViewportHole(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	/** The renderer moved: lays the hole out again and redraws it with its new position. */
	public static void reset(ViewportHole hole) {
		hole.getLocationInWindow(hole.location);
		hole.requestLayout();
		hole.invalidate();
	}
}
