package app.font;

import android.graphics.Typeface;
import android.text.TextPaint;

import support.AppHolder;

/**
 * Applies a loaded typeface to the paint, then forwards the result; failures pass straight through
 * without touching the paint.
 */
public final class PaintFontCallback extends AppHolder {
    public final AppHolder callback;

    public final TextAppearance appearance;

    public final TextPaint paint;

    public  PaintFontCallback(TextAppearance textAppearance, TextPaint paint, AppHolder callback) {
        super(0);
        this.appearance = textAppearance;
        this.paint = paint;
        this.callback = callback;
    }

    @Override
    public final void onFontFailed(int fontRequestFailed) {
        this.callback.onFontFailed(fontRequestFailed);
    }

    @Override
    public final void onFontApplied(Typeface typeface, boolean font) {
        this.appearance.applyTypeface(this.paint, typeface);
        this.callback.onFontApplied(typeface, font);
    }
}
