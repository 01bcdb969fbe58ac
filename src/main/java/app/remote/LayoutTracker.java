package app.remote;

import android.graphics.Point;
import android.graphics.Rect;
import android.view.View;
import android.widget.FrameLayout;

import app.ui.LayoutListener;
import com.rennezo.alrevel.ARC2;

/**
 * Watches global layout of the activity's content root; the visible rect, screen size and keyboard
 * state are held for the listener to update.
 */
public final class LayoutTracker {
   public final ARC2 activity;
   public final View contentView;
   public final Rect visibleRect;
   public final Point screenSize;
   public int keyboardState;

    public LayoutTracker(ARC2 activity) {
        this.visibleRect = new Rect();
        this.screenSize = new Point();
        this.activity = activity;
        // Requires the content view to be set already, otherwise getChildAt(0) returns null and
        // the next line throws.
        this.contentView = ((FrameLayout) activity.findViewById(android.R.id.content)).getChildAt(0);
        this.contentView.getViewTreeObserver().addOnGlobalLayoutListener(new LayoutListener(4, this));
    }
}
