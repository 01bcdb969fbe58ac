/*
 * Adapts a ResourcesCompat font callback to a TextAppearance. On success it applies the
 * appearance's text style to the fetched font, stores the result and marks loading done before
 * forwarding it to the Material callback. On failure it only marks loading done and forwards the
 * reason code.
 */
package app.font;

import android.graphics.Typeface;

import androidx.core.content.res.ResourcesCompat;

import com.google.android.material.resources.TextAppearanceFontCallback;

public final class AppearanceFontCallback extends ResourcesCompat.FontCallback {
    public final TextAppearanceFontCallback callback;

    public final TextAppearance appearance;

    public  AppearanceFontCallback(TextAppearance textAppearance, TextAppearanceFontCallback callback) {
        this.appearance = textAppearance;
        this.callback = callback;
    }

    @Override
    public final void onFontRetrievalFailed(int fontRequestFailed) {
        this.appearance.fontLoaded = true;
        this.callback.onFontRetrievalFailed(fontRequestFailed);
    }

    @Override
    public final void onFontRetrieved(Typeface typeface) {
        TextAppearance appearance = this.appearance;
        appearance.typeface = Typeface.create(typeface, appearance.textStyle);
        appearance.fontLoaded = true;
        // false tells the receiver that the font arrived asynchronously rather than being resolved
        // synchronously.
        this.callback.onFontRetrieved(appearance.typeface, false);
    }
}
