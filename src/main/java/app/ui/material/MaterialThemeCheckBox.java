/*
 * Tints the check box button with colors taken from the current theme when material theme colors
 * are on. The tint list is built on first use and cached in tintList. onAttachedToWindow applies
 * it again when the flag is set and no button tint is present.
 */
package app.ui.material;

import android.content.Context;
import android.content.res.ColorStateList;
import android.util.AttributeSet;

import com.rennezo.alrevel.R;

import androidx.appcompat.widget.AppCompatCheckBox;

import com.google.android.material.color.MaterialColors;

public final class MaterialThemeCheckBox extends AppCompatCheckBox {
   public static final int[][] stateSets;
   public boolean materialThemeColors;
   public ColorStateList tintList;

   static {
      // Each row is one Android state set, where a negative id means the state must be absent. The
      // rows pair by index with the colors built in getMaterialThemeColorsTintList.
      stateSets = new int[][]{{16842910, 16842912}, {16842910, -16842912}, {-16842910, 16842912}, {-16842910, -16842912}};
   }

   private ColorStateList getMaterialThemeColorsTintList() {
      if (this.tintList == null) {
         int accentColor = MaterialColors.getColor(this, R.attr.colorControlActivated);
         int backgroundColor = MaterialColors.getColor(this, R.attr.colorSurface);
         int defaultColor = MaterialColors.getColor(this, R.attr.colorOnSurface);
         // Each color blends an overlay onto the surface color at the given alpha. The first state
         // set gets the activated color at full opacity, the second the on-surface color at 0.54,
         // and the last two get it at 0.38.
         int[] colorStates = new int[]{MaterialColors.layer(backgroundColor, accentColor, 1.0F), MaterialColors.layer(backgroundColor, defaultColor, 0.54F), MaterialColors.layer(backgroundColor, defaultColor, 0.38F), MaterialColors.layer(backgroundColor, defaultColor, 0.38F)};
         this.tintList = new ColorStateList(stateSets, colorStates);
      }

      return this.tintList;
   }

   public final void onAttachedToWindow() {
      super.onAttachedToWindow();
      if (this.materialThemeColors && this.getButtonTintList() == null) {
         this.setUseMaterialThemeColors(true);
      }

   }

   public MaterialThemeCheckBox(Context context, AttributeSet attrs, int defStyleAttr) {
      super(context, attrs, defStyleAttr);
   }

   public void setUseMaterialThemeColors(boolean useMaterialThemeColors) {
      this.materialThemeColors = useMaterialThemeColors;
      if (useMaterialThemeColors) {
         this.setButtonTintList(this.getMaterialThemeColorsTintList());
      } else {
         this.setButtonTintList((ColorStateList)null);
      }

   }
}
