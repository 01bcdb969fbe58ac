package relay;

import android.content.Context;
import android.content.Intent;

import com.rennezo.alrevel.R;

/**
 * Hands a crash report on to the user's mail or messaging app (a send chooser in a new task), so
 * the user sees it and picks where it goes.
 */
public final class RelayService {

	public static void sendReport(Context context, String subject, String device, String time, String version, String text) {
		StringBuilder body = new StringBuilder();
		body.append("device: ").append(device).append("\n");
		body.append("time: ").append(time).append("\n");
		body.append("version: ").append(version).append("\n\n");
		body.append(text);

		Intent send = new Intent(Intent.ACTION_SEND);
		send.setType("text/plain");
		send.putExtra(Intent.EXTRA_SUBJECT, subject.length() > 0 ? subject : context.getString(R.string.exception_report_subject));
		send.putExtra(Intent.EXTRA_TEXT, body.toString());
		Intent chooser = Intent.createChooser(send, context.getString(R.string.exception_report_send));
		chooser.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		context.startActivity(chooser);
	}
}
