/*
 * Builds one of two dialogs, chosen by constructor. One is an exit confirmation with two views
 * (mode 2). The other is a connection-failure notice (mode 0) whose text depends on an error code.
 * The no-argument constructor only sets mode 1 and builds nothing. onClick and onDismiss branch on
 * mode: the exit view starts a background TaskRunner before dismissing, and the failure dialog
 * calls the activity's finishCleanup once it closes. Each mode passes the stored dialog to
 * removeDialog on dismiss.
 */
package app.dialog;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.widget.TextView;

import androidx.fragment.app.UiHelpers;

import com.rennezo.alrevel.ARC2;
import com.rennezo.alrevel.R;

import app.util.StringUtils;

public final class ExitAndErrorDialog implements DialogInterface.OnDismissListener, View.OnClickListener
{
    public final int mode; // 0 - connection failed dialog, 2 - exit app dialog
    public AlertDialog dialog = null;
    public View dialogView = null;
    public ARC2 activity = null;

    public ExitAndErrorDialog()
    {
        mode = 1;
    }

    @Override
    public void onClick(View view)
    {
        switch(mode)
        {
        case 0:
            dialog.dismiss();
            break;
        case 1:
            dialog.dismiss();
            break;
        default:
            // In the exit dialog, dialogView holds the exit view. Only that view clears
            // activity.retrying and starts the TaskRunner thread. The cancel view just dismisses.
            if(view.getId() == (((TextView)dialogView).getId()))
            {
                activity.retrying = false;
                Thread workerThread = new Thread(new TaskRunner(7, this));
                workerThread.start();
            }
            dialog.dismiss();
            break;
        }
    }

    @Override
    public void onDismiss(DialogInterface dialog)
    {
        switch(mode)
        {
        // Only the failure dialog asks the activity for finishCleanup after removing itself.
        case 0:
        {
            ARC2 act = activity;
            act.removeDialog(this.dialog);
            act.finishCleanup();
            dialogView = null;
            break;
        }
        case 1:
            activity.removeDialog(this.dialog);
            dialogView = null;
            break;
        default:
            activity.removeDialog(this.dialog);
            break;
        }
    }

    public ExitAndErrorDialog(ARC2 activity)
    {
        mode = 2;
        this.activity = activity;
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        View layout = activity.getLayoutInflater().inflate(R.layout.dialog_exit_app, null);
        Resources resource = activity.context.getResources();
        TextView header = (TextView)layout.findViewById(R.id.textView_dialog_exit_title);
        header.setText(resource.getString(R.string.dialog_exit_app_title));
        TextView okBtn = (TextView)layout.findViewById(R.id.textView_dialog_exit_app_ok);
        // dialogView keeps the exit view, not the layout, because onClick compares ids against it.
        dialogView = okBtn;
        okBtn.setText(resource.getString(R.string.exit));
        TextView cancelBtn = (TextView)layout.findViewById(R.id.textView_dialog_exit_app_cancel);
        cancelBtn.setText(resource.getString(R.string.cancel));

        okBtn.setOnClickListener(this);
        cancelBtn.setOnClickListener(this);
        // Initial focus goes to the cancel view rather than the exit view.
        cancelBtn.requestFocus();

        dialog = builder.create();
        dialog.setView(layout, 0, 0, 0, 0);
        activity.showDialog(dialog);          // gives object to activity
        dialog.setOnDismissListener(this);
        // The exit dialog is not shown here; setup ends with this UiHelpers call on the window.
        UiHelpers.showWithBackground(0, dialog.getWindow(), dialog);
    }

    public ExitAndErrorDialog(ARC2 activity, int errorCode)
    {
        mode = 0;
        // If the activity is already destroyed, nothing is built, and activity and dialog stay
        // null.
        if(!activity.destroyed)
        {
            this.activity = activity;
            Resources res = activity.context.getResources();
            AlertDialog.Builder builder = new AlertDialog.Builder(activity);
            dialogView = activity.getLayoutInflater().inflate(R.layout.dialog_connection_failed, null);
            TextView header = (TextView)dialogView.findViewById(R.id.textView_dialog_connection_failed_header);
            header.setText(res.getString(R.string.dialog_loginfail_connection_error));
            TextView infoText = (TextView)dialogView.findViewById(R.id.textView_dialog_connection_failed_info);
            // The fallback text is assembled with StringUtils from the error string, the code and
            // the insufficientData flag. The switch below replaces it for listed codes, and any
            // other code keeps it.
            String errInfo = res.getString(R.string.dialog_loginfail_connection_error);
            errInfo = StringUtils.joinWith(errInfo," : ");
            errInfo += errorCode;
            errInfo = StringUtils.joinWith(errInfo," : ");
            StringBuilder errInfoBuilder = StringUtils.toBuilder(errInfo);
            errInfoBuilder.append(activity.insufficientData);
            errInfo = errInfoBuilder.toString();
            infoText.setText(errInfo);
            // Codes 400 and 404 share one message. Code 0 replaces the text only when
            // insufficientData is set, and then clears the flag, so that message appears once per
            // failed quota check.
            switch(errorCode)
            {
            case 404:
            case 400:
                infoText.setText(res.getString(R.string.InvalidConnectionID));
                break;
            case 0:
                if (activity.insufficientData) {
                    activity.insufficientData = false;
                    infoText.setText(res.getString(R.string.insufficientdata));
                }
                break;
            case 403:
                infoText.setText(res.getString(R.string.DeviceBusy));
                break;
            case 503:
                infoText.setText(res.getString(R.string.NoServersAvailable));
                break;
            case 65939:
                infoText.setText(res.getString(R.string.MaximumStreamingSessionsReached));
                break;
            default:
                break;
            }
            TextView okBtn = (TextView)dialogView.findViewById(R.id.textView_dialog_connection_failed_close);
            if(okBtn != null) {
                okBtn.setText(res.getString(R.string.close));
                okBtn.setOnClickListener(this);
            }
            okBtn.requestFocus();

            dialog = builder.create();
            dialog.setView(dialogView, 0, 0, 0, 0);
            activity.showDialog(dialog);

            // The window background is made transparent before show. Unlike the exit dialog, this
            // one is shown directly and may be cancelled by back or by an outside touch.
            dialog.getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
            dialog.show();
            dialog.setOnDismissListener(this);
            dialog.setCancelable(true);
            dialog.setCanceledOnTouchOutside(true);
        }
    }
}
