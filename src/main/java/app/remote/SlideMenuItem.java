/*
 * Plain holder for one slide menu entry's index, icon and label.
 */
package app.remote;

import android.graphics.drawable.Drawable;

public final class SlideMenuItem {
    public int index;

    public Drawable icon;

    public String label;
}
