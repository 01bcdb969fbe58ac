package dialog;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.rennezo.alrevel.ExceptionReportManager;
import com.rennezo.alrevel.R;

import app.report.ReportAction;

/**
 * The crash report shown by ExceptionReportActivity: the report text, a note field, Send (hands the
 * report on and closes) and Close.
 */
public final class ExceptionReportDialog implements View.OnClickListener, DialogInterface.OnKeyListener {
	public final Activity activity;
	public final AlertDialog dialog;
	public final EditText noteField;
	public final TextView sendButton;
	public final TextView closeButton;

	public ExceptionReportDialog(Activity activity) {
		this.activity = activity;
		View view = activity.getLayoutInflater().inflate(R.layout.dialog_exception_report, null);
		((TextView) view.findViewById(R.id.textView_exception_report_text)).setText(ExceptionReportManager.InstanceHolder.manager.report);
		noteField = (EditText) view.findViewById(R.id.editText_exception_report_note);
		sendButton = (TextView) view.findViewById(R.id.textView_exception_report_send);
		closeButton = (TextView) view.findViewById(R.id.textView_exception_report_close);
		sendButton.setOnClickListener(this);
		closeButton.setOnClickListener(this);
		dialog = new AlertDialog.Builder(activity).setView(view).create();
		dialog.setCancelable(false);
		dialog.setCanceledOnTouchOutside(false);
		dialog.setOnKeyListener(this);
		dialog.show();
	}

	@Override
	public void onClick(View view) {
		if (view == sendButton) {
			sendButton.setEnabled(false);
			dialog.dismiss();
			new Thread(new ReportAction(activity, noteField.getText().toString().trim())).start();
		} else if (view == closeButton) {
			dialog.dismiss();
			activity.finishAndRemoveTask();
		}
	}

	/** Back closes the report like Close. */
	@Override
	public boolean onKey(DialogInterface dialogInterface, int keyCode, android.view.KeyEvent event) {
		if (keyCode != android.view.KeyEvent.KEYCODE_BACK) {
			return false;
		}
		if (event.getAction() == android.view.KeyEvent.ACTION_UP) {
			onClick(closeButton);
		}
		return true;
	}
}
