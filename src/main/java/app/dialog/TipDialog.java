package app.dialog;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.rennezo.alrevel.ARC2;
import com.rennezo.alrevel.R;

import app.remote.AppHolder;

/**
 * A one-page tip (move window, shutdown, zoom). The caller fills title, icon and text and may hide
 * the footer (the "don't show again" row), the body (the OK row) or the close icon, then calls
 * show(). The tip's setting (prefKey) is true while the tip may be shown; ticking "don't show
 * again" stores false.
 */
public final class TipDialog implements View.OnClickListener, CompoundButton.OnCheckedChangeListener,
        DialogInterface.OnDismissListener
{
    public final ARC2 activity;
    public final int prefKey;
    public final AlertDialog dialog;
    public final TextView titleView;
    public final ImageView iconView;
    public final TextView textView;
    public final View footerView;
    public final View bodyView;
    public final ImageView closeButton;
    public final TextView okButton;

    public TipDialog(ARC2 activity, int prefKey)
    {
        this.activity = activity;
        this.prefKey = prefKey;
        View root = activity.getLayoutInflater().inflate(R.layout.dialog_tip, null);
        titleView = (TextView) root.findViewById(R.id.textView_tip_title);
        iconView = (ImageView) root.findViewById(R.id.imageView_tip_icon);
        textView = (TextView) root.findViewById(R.id.textView_tip_text);
        footerView = root.findViewById(R.id.layout_tip_footer);
        bodyView = root.findViewById(R.id.layout_tip_body);
        closeButton = (ImageView) root.findViewById(R.id.imageView_tip_close);
        okButton = (TextView) root.findViewById(R.id.button_tip_ok);

        CheckBox dontShow = (CheckBox) root.findViewById(R.id.checkBox_tip_dontshow);
        dontShow.setText(activity.context.getResources().getString(R.string.mobilewarning_checkbox));
        dontShow.setChecked(false);
        dontShow.setOnCheckedChangeListener(this);
        okButton.setText(activity.context.getResources().getString(R.string.ok));
        okButton.setOnClickListener(this);
        closeButton.setOnClickListener(this);

        dialog = new AlertDialog.Builder(activity).create();
        dialog.setView(root, 0, 0, 0, 0);
        dialog.setOnDismissListener(this);
    }

    /** Shows the tip unless the user asked not to see it again. */
    public void show()
    {
        if (!AppHolder.settings.getBoolean(prefKey))
            return;
        activity.showDialog(dialog);
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        dialog.show();
    }

    public final void onCheckedChanged(CompoundButton checkBox, boolean isChecked)
    {
        AppHolder.settings.setBoolean(prefKey, !isChecked);
    }

    public final void onClick(View view)
    {
        dialog.dismiss();
    }

    public final void onDismiss(DialogInterface dialogInterface)
    {
        activity.removeDialog(dialog);
    }
}
