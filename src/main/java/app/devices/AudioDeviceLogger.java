package app.devices;

import android.media.AudioDeviceInfo;
import android.util.Log;

/**
 * Logs where a built-in microphone sits (its address names it, e.g. "bottom", "back").
 */
public final class AudioDeviceLogger {

	public static void log(AudioDeviceInfo device) {
		Log.d("AudioDevice", "microphone " + device.getId() + " at " + device.getAddress());
	}
}
