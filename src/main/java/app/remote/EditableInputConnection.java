package app.remote;

import android.text.Editable;
import android.text.Selection;
import android.view.inputmethod.BaseInputConnection;

public final class EditableInputConnection extends BaseInputConnection {
    public final KeyInputEditText view;
    public TextBuffer editable;
    
    /**
     * The connection edits targetView without full editor mode, while view supplies state such as
     * lastText.
     */
    public EditableInputConnection(KeyInputEditText view, KeyInputEditText targetView) {
        super(targetView, false);
        this.view = view;
    }
    
    @Override
    public final Editable getEditable() {
        // Returning null while input is disabled leaves the input method with no text to edit.
        if(!this.view.activity.inputEnabled) {
            return null;
        }
        
        if(this.editable == null) {
            this.editable = new TextBuffer(this, this.view.lastText);
            Selection.setSelection(this.editable, this.view.lastText.length());
        }
        else if(this.editable.length() == 0) {
            this.editable.append(this.view.lastText);
            Selection.setSelection(this.editable, this.view.lastText.length());
        }
        
        return this.editable;
    }
}
