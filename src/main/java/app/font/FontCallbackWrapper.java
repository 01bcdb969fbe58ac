/*
 * Receives font results for a FontTargetView and installs a typeface only while this wrapper is
 * not cancelled. Either result first cancels the view's pendingCallback. It then swaps
 * currentTypeface and calls refreshLayout only when the typeface differs. On failure the typeface
 * given at construction serves as the fallback; on success the delivered typeface is used.
 */
package app.font;

import android.graphics.Typeface;

import support.AppHolder;

import widget.FontTarget;
import widget.FontTargetView;

public final class FontCallbackWrapper extends AppHolder {
    public final Typeface typeface;

    public boolean cancelled;

    public final FontTarget target;

    public  FontCallbackWrapper(FontTarget target, Typeface fontTypeface) {
        super(0);
        this.typeface = fontTypeface;
        this.target = target;
    }

    @Override
    public final void onFontFailed(int fontRequestFailed) {
        // A cancelled wrapper ignores late results, so it cannot overwrite a font installed by a
        // later request.
        if (!cancelled) {
            FontTargetView fontTargetView = (FontTargetView) target.value;
            FontCallbackWrapper pending = fontTargetView.pendingCallback;
            if (pending != null) {
                pending.cancelled = true;
            }
            Typeface typeface = fontTargetView.currentTypeface;
            Typeface typeface_2 = this.typeface;
            // This is a reference comparison, so a distinct Typeface object always triggers a
            // relayout even if it renders the same.
            if (typeface != typeface_2) {
                fontTargetView.currentTypeface = typeface_2;
                fontTargetView.refreshLayout();
            }
        }
    }

    @Override
    public final void onFontApplied(Typeface typeface, boolean font) {
        if (!cancelled) {
            FontTargetView fontTargetView = (FontTargetView) target.value;
            FontCallbackWrapper pending = fontTargetView.pendingCallback;
            if (pending != null) {
                pending.cancelled = true;
            }
            if (fontTargetView.currentTypeface != typeface) {
                fontTargetView.currentTypeface = typeface;
                fontTargetView.refreshLayout();
            }
        }
    }
}
