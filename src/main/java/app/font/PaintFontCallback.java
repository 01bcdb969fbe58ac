/*
 * Relays a Material font callback. On success it first applies the delivered typeface to the given
 * TextPaint through the TextAppearance, so the paint's size, fake bold, skew and letter spacing
 * are refreshed along with the font. Failures are forwarded unchanged without touching the paint.
 */
package app.font;

import android.graphics.Typeface;
import android.text.TextPaint;

import com.google.android.material.resources.TextAppearanceFontCallback;

public final class PaintFontCallback extends TextAppearanceFontCallback {
    public final TextAppearanceFontCallback callback;

    public final TextAppearance appearance;

    public final TextPaint paint;

    public  PaintFontCallback(TextAppearance textAppearance, TextPaint paint, TextAppearanceFontCallback callback) {
        super();
        this.appearance = textAppearance;
        this.paint = paint;
        this.callback = callback;
    }

    @Override
    public final void onFontRetrievalFailed(int fontRequestFailed) {
        this.callback.onFontRetrievalFailed(fontRequestFailed);
    }

    @Override
    public final void onFontRetrieved(Typeface typeface, boolean font) {
        this.appearance.applyTypeface(this.paint, typeface);
        this.callback.onFontRetrieved(typeface, font);
    }
}
