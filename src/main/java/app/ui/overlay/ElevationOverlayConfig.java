/*
 * Resolves three theme attributes and the screen density once, at construction, into final fields.
 * Overlay is enabled only when its attribute resolves to a boolean with non-zero data. Each color
 * falls back to 0 when its attribute does not resolve.
 */
package app.ui.overlay;

import android.content.Context;
import android.util.TypedValue;

import com.google.android.material.resources.MaterialAttributes;

public final class ElevationOverlayConfig {

  public final float density;
  public final int overlayColor;
  public final boolean overlayEnabled;
  public final int surfaceColor;

  public ElevationOverlayConfig(Context context) {
    TypedValue typedValueForEnable =
            MaterialAttributes.resolve(context, com.rennezo.alrevel.R.attr.elevationOverlayEnabled);
    // A value of any type other than boolean counts as disabled.
    overlayEnabled =
        typedValueForEnable != null
            && typedValueForEnable.type == TypedValue.TYPE_INT_BOOLEAN
            && typedValueForEnable.data != 0;

    // Retrieve overlay color.
    TypedValue typedValueForColor =
            MaterialAttributes.resolve(context, com.rennezo.alrevel.R.attr.elevationOverlayColor);
    overlayColor = typedValueForColor != null ? typedValueForColor.data : 0;

    // Retrieve surface color.
    TypedValue surfaceTypedValue = MaterialAttributes.resolve(context, com.rennezo.alrevel.R.attr.colorSurface);
    surfaceColor = surfaceTypedValue != null ? surfaceTypedValue.data : 0;

    // Retrieve screen density.
    density = context.getResources().getDisplayMetrics().density;
  }
}
