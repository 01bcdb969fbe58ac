package app.audio;

import android.media.AudioDeviceInfo;
import android.media.AudioManager;
import android.media.AudioRecord;
import android.util.Log;

/**
 * The audio devices the microphone capture chooses from (API 23+), and their log lines.
 */
public final class AudioDeviceHelper {
	private static final String TAG = "AudioDevice";

	public static AudioDeviceInfo[] listDevices(AudioManager audioManager) {
		return audioManager.getDevices(AudioManager.GET_DEVICES_ALL);
	}

	public static AudioDeviceInfo[] listInputDevices(AudioManager audioManager) {
		return audioManager.getDevices(AudioManager.GET_DEVICES_INPUTS);
	}

	/** Logs the device's type and product name. */
	public static void logDevice(AudioDeviceInfo device) {
		Log.d(TAG, "type " + device.getType() + " " + device.getProductName());
	}

	/** Logs the device's id, address, direction and channel counts. */
	public static void logDetails(AudioDeviceInfo device) {
		if (device == null) {
			return;
		}
		StringBuilder sb = new StringBuilder();
		sb.append("id ").append(device.getId());
		sb.append(" address ").append(device.getAddress());
		sb.append(device.isSource() ? " source" : "").append(device.isSink() ? " sink" : "");
		sb.append(" channels");
		for (int count : device.getChannelCounts()) {
			sb.append(' ').append(count);
		}
		Log.d(TAG, sb.toString());
	}

	/** Lets the system route the recorder again (no preferred device). */
	public static void resetPreferredDevice(AudioRecord recorder) {
		recorder.setPreferredDevice(null);
	}
}
