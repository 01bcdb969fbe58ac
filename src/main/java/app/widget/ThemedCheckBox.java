/*
 * Check box that can tint its button from the current Material theme. The tint list is built once
 * from colorControlActivated, colorOnSurface and colorSurface and then cached.
 * setUseMaterialThemeColors applies or clears it, and attaching to a window applies it again when
 * the flag is on and no tint is set.
 */
package app.widget;

import android.content.Context;
import android.content.res.ColorStateList;
import android.util.AttributeSet;

import com.rennezo.alrevel.R;

import androidx.appcompat.widget.AppCompatCheckBox;

import com.google.android.material.color.MaterialColors;

public final class ThemedCheckBox extends AppCompatCheckBox {
    /**
     * State sets in the order enabled+checked, enabled+unchecked, disabled+checked,
     * disabled+unchecked; a minus sign means the state must be absent.
     */
    public static final int[][] colorStates = {new int[]{android.R.attr.state_enabled, android.R.attr.state_checked}, new int[]{android.R.attr.state_enabled, -android.R.attr.state_checked}, new int[]{-android.R.attr.state_enabled, android.R.attr.state_checked}, new int[]{-android.R.attr.state_enabled, -android.R.attr.state_checked}};
    public ColorStateList tintList;
    public boolean useMaterialThemeColors;

    public ThemedCheckBox(Context context, AttributeSet attributeSet) {
        super(context, attributeSet);
    }

    private ColorStateList getMaterialThemeColorsTintList() {
        if (this.tintList == null) {
            int colorAttr = MaterialColors.getColor(this, R.attr.colorControlActivated);
            int colorAttr2 = MaterialColors.getColor(this, R.attr.colorOnSurface);
            int colorAttr3 = MaterialColors.getColor(this, R.attr.colorSurface);
            // Each color is layered over the surface color. Enabled and checked uses the activated
            // color at full opacity, enabled and unchecked uses the on-surface color at 54%, and
            // both disabled states use it at 38%.
            this.tintList = new ColorStateList(colorStates, new int[]{MaterialColors.layer(colorAttr3, colorAttr, 1.0f), MaterialColors.layer(colorAttr3, colorAttr2, 0.54f), MaterialColors.layer(colorAttr3, colorAttr2, 0.38f), MaterialColors.layer(colorAttr3, colorAttr2, 0.38f)});
        }
        return this.tintList;
    }

    @Override
    public final void onAttachedToWindow() {
        super.onAttachedToWindow();
        if (this.useMaterialThemeColors && getButtonTintList() == null) {
            setUseMaterialThemeColors(true);
        }
    }

    public void setUseMaterialThemeColors(boolean useMaterialThemeColors) {
        this.useMaterialThemeColors = useMaterialThemeColors;
        if (useMaterialThemeColors) {
            setButtonTintList(getMaterialThemeColorsTintList());
        } else {
            setButtonTintList(null);
        }
    }
}
