/*
 * Shows a modal info dialog from an inflated layout and the given text. The constructor does all
 * of the setup and then shows the dialog. The close view dismisses it, and the back key is
 * swallowed. Dismissal hands the dialog object back to the activity through removeDialog.
 */
package app.dialog;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.KeyEvent;
import android.view.View;
import android.widget.TextView;

import com.rennezo.alrevel.ARC2;
import com.rennezo.alrevel.R;

import app.remote.KeyMapper;

public final class AccountInfoDialog
    implements DialogInterface.OnKeyListener, DialogInterface.OnDismissListener, View.OnClickListener
{
    public View view = null;
    public final ARC2 activity;
    public AlertDialog dialog = null;

    @Override
    public void onClick(View v)
    {
        dialog.dismiss();
    }


    @Override
    public boolean onKey(DialogInterface unused, int keyCode, KeyEvent event)
    {
        // Back returns true and is consumed. Together with setCancelable(false), this leaves the
        // close view as the only way out. Other keys return false and get normal handling.
        return keyCode == KeyEvent.KEYCODE_BACK; // consume the back key
    }


    @Override
    public void onDismiss(DialogInterface dialog)
    {
        activity.removeDialog(this.dialog);
    }
        

    // constructor
    public AccountInfoDialog(ARC2 activity, String text)
    {
        this.activity = activity;
        view = KeyMapper.inflateLayout(activity, R.layout.dialog_create_account_info);
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);

        TextView btnOk = (TextView)view.findViewById(R.id.textView_create_account_info_close);
        btnOk.setOnClickListener(this);
        TextView infoText = (TextView)view.findViewById(R.id.textView_create_account_info_text);
        infoText.setText(text);
        dialog = builder.create();
        dialog.setView(view, 0, 0, 0, 0);
        dialog.setOnKeyListener(this);
        dialog.setCancelable(false);
        dialog.setCanceledOnTouchOutside(false);
        // showDialog registers this dialog object with the activity. onDismiss later passes the
        // same stored object to removeDialog.
        activity.showDialog(dialog);
        dialog.setOnDismissListener(this);
        dialog.show();
    }
}
