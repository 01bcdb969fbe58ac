/*
 * Reads a text appearance style into fields and applies them to a TextPaint. The constructor pulls
 * size, colours, style, family and shadow from the Material TextAppearance styleable, and reads
 * letter spacing in a second lookup. Typeface resolution works in layers: a cached or
 * synchronously loaded font resource (loadFont), otherwise a family name or a generic family index
 * (resolveTypeface); loadFontAsync fetches the resource in the background and reports through a
 * callback. The methods share typeface and fontLoaded, and once fontLoaded is true the stored
 * typeface is reused. applyToDrawState combines font, colour and shadow for drawing.
 */
package app.font;

import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Typeface;
import android.text.TextPaint;
import android.util.Log;
import android.util.TypedValue;

import androidx.core.content.res.ResourcesCompat;
import androidx.core.graphics.TypefaceCompat;

import com.google.android.material.R;
import com.google.android.material.resources.MaterialResources;
import com.google.android.material.resources.TextAppearanceFontCallback;

public final class TextAppearance {
    public final ColorStateList textColor;
    public final ColorStateList shadowColor;
    public final String fontFamily;
    public final boolean hasLetterSpacing;
    public final float shadowDx;
    public final float shadowDy;
    public final float shadowRadius;
    public final float letterSpacing;
    public final int textStyle;
    public final int fontFamilyIndex;
    public final int fontResId;

    public float textSize;
    public Typeface typeface;
    public boolean fontLoaded = false;

    public TextAppearance(Context context, int textAppearanceResId) {

        TypedArray ta = context.obtainStyledAttributes(textAppearanceResId, R.styleable.TextAppearance);
        // Indexes here are positions in R.styleable.TextAppearance; a missing size reads as 0.
        textSize = ta.getDimension(0, 0f);

        textColor = MaterialResources.getColorStateList(context, ta, 3);
        MaterialResources.getColorStateList(context, ta, 4);
        MaterialResources.getColorStateList(context, ta, 5);
        textStyle = ta.getInt(2, 0);
        // A missing family index defaults to 1, which resolveTypeface maps to sans serif.
        fontFamilyIndex = ta.getInt(1, 1);
        // Index 10 is used unless TextAppearance_fontFamily has a value; the chosen index supplies
        // both the resource id and the family string.
        int fontIndex = 10;
        if (ta.hasValue(R.styleable.TextAppearance_fontFamily)) {
            fontIndex = R.styleable.TextAppearance_fontFamily;
        }

        // A plain family name yields fontResId 0, which later lets loadFontAsync finish without a
        // fetch.
        fontResId = ta.getResourceId(fontIndex, 0);
        fontFamily = ta.getString(fontIndex);
        ta.getBoolean(R.styleable.TextAppearance_textAllCaps, false);
        shadowColor = MaterialResources.getColorStateList(context, ta, 6);
        shadowDx = ta.getFloat(7, 0);
        shadowDy = ta.getFloat(8, 0);
        shadowRadius = ta.getFloat(9, 0);
        ta.recycle();
        // hasLetterSpacing records whether the style set letter spacing, so applyTypeface leaves
        // the paint's spacing alone when it did not.
        TypedArray extra = context.obtainStyledAttributes(textAppearanceResId, new int[] {android.R.attr.letterSpacing});
        hasLetterSpacing = extra.hasValue(0);
        letterSpacing = extra.getFloat(0, 0);
        extra.recycle();
    }

    public final void resolveTypeface() {

        // Fills typeface only when nothing is stored yet, and tries the family name first.
        if (typeface == null && fontFamily != null) {
            typeface = Typeface.create(fontFamily, textStyle);
        }

        // Example: with no family name and fontFamilyIndex 3, MONOSPACE is chosen, and textStyle 1
        // then makes it bold monospace; any index outside 1 to 3 gives DEFAULT.
        if (typeface == null) {
            switch (fontFamilyIndex) {
                case 1:
                    typeface = Typeface.SANS_SERIF;
                    break;
                case 2:
                    typeface = Typeface.SERIF;
                    break;
                case 3:
                    typeface = Typeface.MONOSPACE;
                    break;
                default:
                    typeface = Typeface.DEFAULT;
                    break;
            }
            typeface = Typeface.create(typeface, textStyle);
        }
    }

    public final Typeface loadFont(Context context) {

        // Once loaded, whether by success, failure or fallback, the stored typeface is returned
        // without another lookup.
        if (fontLoaded) {
            return typeface;
        }

        // In a restricted context the resource is skipped and only the name or index fallback
        // applies.
        if (!context.isRestricted()) {
            try {
                // getFont may return null; typeface is then null and resolveTypeface below fills
                // it.
                Typeface tfFont = context.isRestricted() ? null : ResourcesCompat.getFont(context, fontResId);
                typeface = tfFont;
                if (tfFont != null) {
                    typeface = Typeface.create(tfFont, textStyle);
                }
            } catch (UnsupportedOperationException | Resources.NotFoundException e) {
            } catch (Exception e) {
                // Missing or unsupported resources fail quietly and other exceptions are logged;
                // in both cases the fallback below still runs.
                Log.d("TextAppearance", "Error loading font " + fontFamily, e);
            }
        }
        resolveTypeface();
        // The typeface is marked loaded even when the resource failed, so later calls reuse the
        // fallback instead of retrying.
        fontLoaded = true;
        return typeface;
    }

    public final void loadFontAsync(Context context, TextAppearanceFontCallback callback) {

        // A font already in TypefaceCompat's cache is taken synchronously. Otherwise a fallback
        // typeface is set now, so text can draw while the fetch runs.
        if (hasFontResource(context)) {
            loadFont(context);
        } else {
            resolveTypeface();
        }

        // With no font resource there is nothing to fetch, so the fallback counts as final.
        if (fontResId == 0) {
            fontLoaded = true;
        }

        if (fontLoaded) {
            // true reports that the font was resolved synchronously.
            callback.onFontRetrieved(typeface, true);
            return;
        }

        try {
            ResourcesCompat.FontCallback callbackItem = new AppearanceFontCallback(this, callback);
            if (context.isRestricted()) {
                // A restricted context reports failure code -4 through the callback instead of
                // fetching.
                callbackItem.callbackFailAsync(-4, null);
            } else {
                // The null handler makes ResourcesCompat deliver the result on the main thread.
                ResourcesCompat.getFont(context, fontResId, callbackItem, null);
            }
        } catch (Resources.NotFoundException e) {
            // Both failure paths also set fontLoaded, so the fallback typeface set above stays in
            // use.
            fontLoaded = true;
            callback.onFontRetrievalFailed(1);
        } catch (Exception e) {
            Log.d("TextAppearance", "Error loading font " + fontFamily, e);
            fontLoaded = true;
            callback.onFontRetrievalFailed(-3);
        }
    }

    public final boolean hasFontResource(Context context) {

        Typeface tfFont;

        if (fontResId != 0 && !context.isRestricted()) {
            // Only a cached font counts here; this check never starts a load.
            tfFont = TypefaceCompat.findFromCache(context.getResources(), fontResId, 0);
        } else {
            tfFont = null;
        }

        return tfFont != null;
    }

    public final void applyToDrawState(Context context, TextPaint pData, TextAppearanceFontCallback callback) {

        applyFont(context, pData, callback);

        // Opaque black (0xFF000000) is used when the style gives no text colour.
        int nColor = -16777216;
        if (textColor != null) {
            // The colour is picked for the paint's current drawableState and falls back to the
            // list's default colour.
            nColor = textColor.getColorForState(pData.drawableState, textColor.getDefaultColor());
        }

        // A missing shadow colour stays 0, which is fully transparent.
        int nShadow = 0;
        pData.setColor(nColor);

        if (shadowColor != null) {
            nShadow = shadowColor.getColorForState(pData.drawableState, shadowColor.getDefaultColor());
        }
        pData.setShadowLayer(shadowRadius, shadowDx, shadowDy, nShadow);
    }

    public final void applyFont(Context context, TextPaint paint, TextAppearanceFontCallback callback) {

        // A cached font is applied at once, with no callback. Otherwise the fallback is applied
        // now, and the async load applies the real font to the same paint again through
        // PaintFontCallback.
        if (hasFontResource(context)) {
            applyTypeface(paint, loadFont(context));
            return;
        }
        resolveTypeface();
        applyTypeface(paint, this.typeface);
        loadFontAsync(context, new PaintFontCallback(this, paint, callback));
    }

    public final void applyTypeface(TextPaint data, Typeface typeface) {

        data.setTypeface(typeface);
        // Fake the style bits the typeface itself cannot provide
        int style = textStyle & ~typeface.getStyle();
        // Example: textStyle 3 (bold and italic) on a typeface whose style is 1 (bold) leaves
        // style 2, so there is no fake bold and italic is simulated with a skew of -0.25.
        data.setFakeBoldText((style & 1) != 0);
        float factor = 0f;
        if ((style & 2) != 0) {
            factor = -0.25f;
        }
        data.setTextSkewX(factor);
        // The size is in pixels, as read by getDimension in the constructor.
        data.setTextSize(textSize);
        if (hasLetterSpacing) {
            data.setLetterSpacing(letterSpacing);
        }
    }
}
