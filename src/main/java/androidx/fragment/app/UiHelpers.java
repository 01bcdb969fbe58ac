package androidx.fragment.app;

import android.app.AlertDialog;
import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.view.Window;
import android.widget.ImageView;
import android.widget.TextView;

import app.remote.SettingEntry;

import java.util.HashMap;

/**
 * Small helpers shared by the screens and dialogs: string building, dialog windows, texts and
 * images from resources, and boolean setting entries.
 */
public abstract class UiHelpers {

	/**
	 * Appends first and then second to sb and returns the whole builder as a string, so any text
	 * already in sb comes first.
	 */
	public static String concat(String first, String second, StringBuilder sb) {
		sb.append(first);
		sb.append(second);
		return sb.toString();
	}

	/**
	 * Gives the dialog's window a plain background of the given colour (0 is transparent, so only
	 * the custom layout is drawn) and shows the dialog.
	 */
	public static void showWithBackground(int color, Window window, AlertDialog dialog) {
		window.setBackgroundDrawable(new ColorDrawable(color));
		dialog.show();
	}

	/** Sets the text of view to the string resource id, read through context's resources. */
	public static void setText(Context context, int id, TextView view) {
		view.setText(context.getResources().getString(id));
	}

	/** Sets the image of view to the drawable resource id. */
	public static void setImage(Context context, int id, ImageView view) {
		view.setImageDrawable(context.getResources().getDrawable(id));
	}

	/**
	 * Puts a boolean setting under id. The entry keeps its default in readOnly, which is what
	 * PrefsStore.getBoolean falls back on.
	 */
	public static void putBooleanSetting(boolean remote, String key, boolean defaultValue, HashMap map, int id) {
		SettingEntry entry = new SettingEntry(remote, key, 0);
		entry.readOnly = defaultValue;
		map.put(Integer.valueOf(id), entry);
	}
}
