/*
 * Editable text for EditableInputConnection that keeps only the latest input instead of
 * accumulating it.
 */
package app.remote;

import android.text.SpannableStringBuilder;

public final class TextBuffer extends SpannableStringBuilder {
    public final EditableInputConnection owner;

    public TextBuffer(final EditableInputConnection owner, final CharSequence charSequence) {
        super(charSequence);
        this.owner = owner;
    }

    // Insertions replace the whole buffer; deletions restore the default text
    @Override
    public final SpannableStringBuilder replace(final int start, final int end, final CharSequence charSequence, final int textStart, final int textEnd) {
        // For example, with abc in the buffer, committing d at any position leaves just d.
        if (textEnd > textStart) {
            super.replace(0, this.length(), "", 0, 0);
            return super.replace(0, 0, charSequence, textStart, textEnd);
        }
        // lastText must be non-null here or text.length() throws.
        if (end > start) {
            super.replace(0, this.length(), "", 0, 0);
            final String text = this.owner.view.lastText;
            return super.replace(0, 0, text, 0, text.length());
        }
        // Only a zero-length edit with no inserted text reaches this path, so the content stays
        // unchanged.
        return super.replace(start, end, charSequence, textStart, textEnd);
    }
}
