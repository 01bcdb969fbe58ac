/*
 * Builds the app-wide settings table once, when this class is first used, and then opens the
 * preference store behind it. The static block maps each numeric setting id to a SettingEntry
 * holding its key, its default and its flags. Before API 23 it uses the activity's own
 * preferences. From API 23 on it opens an encrypted store, and if that fails it deletes the
 * store's file and tries once more. PrefsStore.appInstance must be set before this class
 * initializes, since both branches read it. Once a store exists, the start counter (id 42) goes up
 * by one.
 */
package app.remote;

import android.content.Context;
import android.content.Intent;
import android.os.Build;

import androidx.fragment.app.UiHelpers;

import com.rennezo.alrevel.ARC2;

import java.io.File;
import java.io.IOException;
import java.security.GeneralSecurityException;
import java.util.HashMap;

import androidx.security.crypto.EncryptedSharedPreferences;
import androidx.security.crypto.EncryptedSharedPreferences.PrefKeyEncryptionScheme;
import androidx.security.crypto.EncryptedSharedPreferences.PrefValueEncryptionScheme;
import androidx.security.crypto.MasterKeys;

public abstract class AppHolder {
	/**
	 * Every class that reads or writes settings shares this object; its keyMap and prefs are
	 * filled by the static block below, and prefs can remain null when no store opens, which is
	 * why the final counter update checks it.
	 */
	public static final PrefsStore settings = new PrefsStore();

	static {
		// The integer ids here are what getInt, setInt, getBoolean and getString callers pass
		// (e.g. 18 for revision, 42 for num_starts); a put on an id already used replaces the
		// earlier entry, so a new setting needs a free id.
		settings.keyMap = new HashMap<>();
		// Integer settings use the (remote, key, default) constructor; here false clears the
		// remote flag, and the default goes into intValue.
		settings.keyMap.put(1, new SettingEntry(false, "wifibitrate", 30));
		settings.keyMap.put(2, new SettingEntry(false, "mobilebitrate", 20));
		// Boolean settings go through UiHelpers.putBooleanSetting, with the map and the id passed
		// as the last two arguments.
		UiHelpers.putBooleanSetting(false, "pcdisplayoff", false, settings.keyMap, 3);
		UiHelpers.putBooleanSetting(false, "pcaudiooff", false, settings.keyMap, 4);
		UiHelpers.putBooleanSetting(false, "pcinputoff", false, settings.keyMap, 5);
		settings.keyMap.put(6, new SettingEntry(false, "videoquality", 100));
		settings.keyMap.put(7, new SettingEntry(false, "videoframerate_mobile", 60));
		settings.keyMap.put(8, new SettingEntry(false, "videosize_mobile", 720));
		settings.keyMap.put(9, new SettingEntry(false, "videoframerate_wifi", 60));
		// The wifi video size and cc_videosize take their default from PrefsStore.defaultHeight
		// rather than a literal, unlike the mobile size of 720.
		settings.keyMap.put(10, new SettingEntry(false, "videosize_wifi", PrefsStore.defaultHeight));

		// These ids are inserted out of numeric order; a HashMap keeps no order, so lookups by id
		// are unaffected.
		settings.keyMap.put(54, new SettingEntry(true, "cc_videoframerate", 60));
		settings.keyMap.put(55, new SettingEntry(true, "cc_videosize", PrefsStore.defaultHeight));
		settings.keyMap.put(53, new SettingEntry(true, "cc_videobitrate", 30));

		// String settings use the two-argument constructor, which sets remote to true and leaves
		// the int and float defaults at 0; the "--" language default is later replaced by the
		// device language in StartupTask.
		settings.keyMap.put(11, new SettingEntry("language", "--"));
		UiHelpers.putBooleanSetting(true, "mobile_connection_warning", true, settings.keyMap, 12);
		UiHelpers.putBooleanSetting(true, "auto_login", false, settings.keyMap, 13);
		settings.keyMap.put(14, new SettingEntry("username", ""));
		settings.keyMap.put(15, new SettingEntry("password", ""));
		settings.keyMap.put(16, new SettingEntry("autoconnect_id", ""));
		settings.keyMap.put(17, new SettingEntry(true, "startup_mode", 0));
		settings.keyMap.put(18, new SettingEntry(true, "revision", 0));
		settings.keyMap.put(19, new SettingEntry(true, "eula", 0));
		// touchpad_velocity is the only entry here with a float default (2.0), so it is built
		// field by field on the empty constructor, which would otherwise leave key and
		// defaultValue null.
		SettingEntry touchpadVelocity = new SettingEntry();
		touchpadVelocity.defaultValue = "";
		touchpadVelocity.intValue = 0;
		touchpadVelocity.readOnly = false;
		touchpadVelocity.sensitive = false;
		touchpadVelocity.remote = true;
		touchpadVelocity.key = "touchpad_velocity";
		touchpadVelocity.floatValue = 2.0f;
		settings.keyMap.put(20, touchpadVelocity);
		UiHelpers.putBooleanSetting(false, "tip_sleep", true, settings.keyMap, 21);
		UiHelpers.putBooleanSetting(false, "tip_layouts", true, settings.keyMap, 22);
		UiHelpers.putBooleanSetting(false, "tip_move_window", true, settings.keyMap, 23);
		UiHelpers.putBooleanSetting(false, "tip_zoom", true, settings.keyMap, 24);
		UiHelpers.putBooleanSetting(false, "tip_low_signal", true, settings.keyMap, 26);
		UiHelpers.putBooleanSetting(true, "auto_show_keyboard", true, settings.keyMap, 25);
		UiHelpers.putBooleanSetting(true, "hide_navbar", false, settings.keyMap, 27);
		UiHelpers.putBooleanSetting(false, "force_conan", false, settings.keyMap, 28);
		UiHelpers.putBooleanSetting(true, "show_only_servers", true, settings.keyMap, 29);
		settings.keyMap.put(30, new SettingEntry(true, "tutorials_read", 0));
		settings.keyMap.put(31, new SettingEntry(true, "hevc_support", 0));
		UiHelpers.putBooleanSetting(true, "cc_force_conan", false, settings.keyMap, 32);
		settings.keyMap.put(33, new SettingEntry("preferred_relay", ""));
		UiHelpers.putBooleanSetting(true, "mic_enabled", false, settings.keyMap, 34);
		UiHelpers.putBooleanSetting(true, "hdr_enabled", false, settings.keyMap, 35);
		UiHelpers.putBooleanSetting(true, "hdr_support", false, settings.keyMap, 36);
		UiHelpers.putBooleanSetting(false, "force_compat", false, settings.keyMap, 37);
		UiHelpers.putBooleanSetting(true, "cc_force_compat", false, settings.keyMap, 38);
		UiHelpers.putBooleanSetting(true, "force_horizontal_ui", false, settings.keyMap, 39);
		UiHelpers.putBooleanSetting(true, "force_p2p_port", false, settings.keyMap, 40);
		settings.keyMap.put(41, new SettingEntry(true, "force_p2p_port_value", 0));
		UiHelpers.putBooleanSetting(true, "p2p_use_upnp", false, settings.keyMap, 56);
		settings.keyMap.put(42, new SettingEntry(true, "num_starts", 0));
		settings.keyMap.put(43, new SettingEntry(true, "total_streaming_time", 0));
		settings.keyMap.put(44, new SettingEntry(true, "p2p_ec", 0));
		settings.keyMap.put(45, new SettingEntry(true, "device_public_key", 0));
		// The sensitive mark has to come after the put, because the int constructor always sets
		// sensitive to false.
		settings.keyMap.get(45).sensitive = true;
		settings.keyMap.put(46, new SettingEntry(true, "device_private_key", 0));
		settings.keyMap.get(46).sensitive = true;
		settings.keyMap.put(47, new SettingEntry("last_public_ip", ""));
		settings.keyMap.put(48, new SettingEntry("last_country_code", ""));
		settings.keyMap.put(49, new SettingEntry("last_conn_id", ""));
		UiHelpers.putBooleanSetting(true, "joycon_multiplayer", true, settings.keyMap, 50);
		settings.keyMap.put(51, new SettingEntry("mic_device", "Auto"));
		settings.keyMap.put(58, new SettingEntry("upnp_discovery_address", "239.255.255.250:1900"));
		UiHelpers.putBooleanSetting(true, "haptic_feedback", false, settings.keyMap, 52);
		UiHelpers.putBooleanSetting(true, "desktop_menu_pinned", true, settings.keyMap, 57);
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
			settings.prefs = PrefsStore.appInstance.getPreferences(0);
		} else {
			// MasterKeys.getOrCreate keeps an AES256-GCM master key in the Android keystore and
			// creates it on the first call.
			String key = null;
			try {
				// If getting the key fails, key stays null and creating the store is still
				// attempted; the store's failure (unchecked then) leads to the retry below.
				key = MasterKeys.getOrCreate(MasterKeys.AES256_GCM_SPEC);
			} catch (GeneralSecurityException localGeneralSecurityException) {
				localGeneralSecurityException.printStackTrace();
			} catch (IOException localIOException) {
				localIOException.printStackTrace();
			}
			try {
				// listFiles returns null when the folder is missing, hence the null check; each
				// file whose path contains ARC2.xml is deleted every time this block runs, before
				// the encrypted store is opened.
				File localFile = new File("/data/data/" + PrefsStore.appInstance.getPackageName() + "/shared_prefs/");
				File[] files = localFile.listFiles();
				if (files != null) {
					for (File file : files) {
						if (file.getAbsolutePath().contains("ARC2.xml")) {
							file.delete();
						}
					}
				}
				// Key names are encrypted with AES256-SIV, which gives the same output for the
				// same name, so lookups by name keep working; values use AES256-GCM, and the data
				// lands in remotlypref.xml, the file the retry below deletes.
				settings.prefs = EncryptedSharedPreferences.create("remotlypref", key, PrefsStore.appInstance, PrefKeyEncryptionScheme.AES256_SIV, PrefValueEncryptionScheme.AES256_GCM);
			} catch (IOException | GeneralSecurityException | IllegalStateException e) {
				e.printStackTrace();
			}
			if (settings.prefs == null) {
				// the encrypted store could not be opened: drop it and try once more
				File localFile = new File("/data/data/" + PrefsStore.appInstance.getPackageName() + "/shared_prefs/");
				File[] files2 = localFile.listFiles();
				if (files2 != null) {
					for (File file : files2) {
						if (file.getAbsolutePath().contains("remotlypref.xml")) {
							file.delete();
						}
					}
				}
				try {
					settings.prefs = EncryptedSharedPreferences.create("remotlypref", key, PrefsStore.appInstance, PrefKeyEncryptionScheme.AES256_SIV, PrefValueEncryptionScheme.AES256_GCM);
				} catch (IOException | GeneralSecurityException | IllegalStateException e) {
					System.out.getClass();
					Context context = PrefsStore.appInstance.getBaseContext();
					// If the retry fails too, ARC2 is started in a new, cleared task and the
					// process exits with status 0, so nothing after this point runs on that path.
					Intent intent = new Intent(context, ARC2.class);
					intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK |
						Intent.FLAG_ACTIVITY_CLEAR_TASK);
					context.startActivity(intent);
					Runtime.getRuntime().exit(0);
					e.printStackTrace();
				}
			}
		}
		// Counts app starts in num_starts (id 42): a stored 5 becomes 6. This is skipped when no
		// store was opened.
		if (settings.prefs != null) {
			settings.setInt(42, settings.getInt(42) + 1);
			System.out.getClass();
		}
	}
}
