package app.report;

import android.app.Activity;

import com.rennezo.alrevel.ExceptionReportManager;
import com.rennezo.alrevel.R;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import app.dialog.TaskRunner;
import relay.RelayService;

/**
 * Sends the crash report with the user's note (off the UI thread), then closes the report
 * activity (TaskRunner 3).
 */
public final class ReportAction implements Runnable {
	public final Activity activity;
	public final String note;

	public ReportAction(Activity activity, String note) {
		this.activity = activity;
		this.note = note;
	}

	@Override
	public void run() {
		ExceptionReportManager manager = ExceptionReportManager.InstanceHolder.manager;
		String time = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(new Date());
		String text = "user: " + manager.userId + "\npc: " + manager.pcId + "\n";
		if (note.length() > 0) {
			text += "note: " + note + "\n";
		}
		text += "\n" + manager.report;
		RelayService.sendReport(activity, activity.getString(R.string.exception_report_subject), manager.deviceName, time,
				manager.appVersion + " (Android " + manager.androidVersion + ")", text);
		activity.runOnUiThread(new TaskRunner(3, this));
	}
}
