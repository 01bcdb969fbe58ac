package app.font;

import android.graphics.Typeface;

import support.AppHolder;

import resources.AppItem;

/**
 * Carries an asynchronous font load back into a TextAppearance and on to the caller's callback.
 */
public final class AppearanceFontCallback extends AppItem {
    public final AppHolder callback;

    public final TextAppearance appearance;

    public  AppearanceFontCallback(TextAppearance textAppearance, AppHolder callback) {
        this.appearance = textAppearance;
        this.callback = callback;
    }

    @Override
    public final void onFontRequestFailed(int fontRequestFailed) {
        // Marked loaded even on failure, so later loads use the current typeface instead of
        // retrying.
        this.appearance.fontLoaded = true;
        this.callback.onFontFailed(fontRequestFailed);
    }

    @Override
    public final void onFontRetrieved(Typeface typeface) {
        TextAppearance appearance = this.appearance;
        // Reapplies the appearance's textStyle to the retrieved font before storing it.
        appearance.typeface = Typeface.create(typeface, appearance.textStyle);
        appearance.fontLoaded = true;
        this.callback.onFontApplied(appearance.typeface, false);
    }
}
