/*
 * Enables a target view only while the watched text is valid. In mode 0 the text must be exactly
 * 14 characters. In any other mode it must be a port number. The before and after callbacks and
 * the four private react methods do nothing.
 */
package app.dialog;

import android.text.Editable;
import android.text.TextWatcher;
import android.widget.TextView;

public final class FieldValidationWatcher implements TextWatcher
{
    public final int mode; // 0 - connection id, otherwise port
    public TextView target;

    private void reactBeforeEdit(Editable s)
    {

    }

    private void reactAfterEdit(Editable s)
    {

    }

    private void reactOnChange(int start, int before, int count, CharSequence chars)
    {

    }

    private void reactOnChangeText(int start, int before, int count, CharSequence chars)
    {

    }

    @Override
    public void afterTextChanged(Editable editable)
    {
        switch(mode)
        {
            default: break;
        }
    }


    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after)
    {
        switch(mode)
        {
            default: break;
        }

    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count)
    {
        switch(mode)
        {
            case 0:
                // Only length is checked, so any 14 characters enable the target.
                target.setEnabled(s.length() == 14); // connection id length
            break;
            // The length and digit-pattern checks come first, so Integer.valueOf only ever sees
            // digit strings. For example, "0080" passes the pattern but parses to 80 and stays
            // disabled, while "8080" enables.
            default:
                // port number in range 1024..65535
                target.setEnabled(s.length()>=4 && String.valueOf(s).matches("0*[0-9]{1,5}") && Integer.valueOf(String.valueOf(s))>=1024 && Integer.valueOf(String.valueOf(s))<= 65535);
            break;
        }
    }

    public FieldValidationWatcher(int mode)
    {
        this.mode = mode;
    }

}
