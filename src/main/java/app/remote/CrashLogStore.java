package app.remote;

import android.content.Context;

/**
 * A crash log left by an earlier run ("crash_log" in the app's files): a title, the device, its
 * model, the time, a code line and the details. StartupTask fills it, b.java kind 25 sends it.
 */
public final class CrashLogStore {
	public Context context;
	public String title;
	public String device;
	public String model;
	public String time;
	public String code;
	public String details;

	/** Text fields start empty rather than null. */
	public CrashLogStore() {
		title = "";
		device = "";
		model = "";
		time = "";
		code = "";
		details = "";
	}
}
