/*
 * Wraps SharedPreferences behind integer setting ids. keyMap maps each id to a SettingEntry that
 * supplies the key name, flags and default value. Reads and writes both build the full key from
 * groupName, keyPrefix and the entry key, so prefs, groupName, keyPrefix and keyMap must be set
 * before any call. The static fields hold app-wide defaults and the activity instance.
 */
package app.remote;

import android.content.SharedPreferences;

import com.rennezo.alrevel.ARC2;

import java.util.HashMap;

public final class PrefsStore {
	
	public static final int[] defaultResolution = new int[]{1280, 720};
	public static int defaultHeight = 1080;
	public static String defaultLanguage = "en";
	public static String micDevice = "Auto";
	public static boolean featureEnabled = false;
	public static ARC2 appInstance;

	public SharedPreferences prefs;
	public String groupName;
	public String keyPrefix;
	public HashMap<Integer, SettingEntry> keyMap;

	/**
	 * An unknown id returns false; otherwise the entry's readOnly field is the default when
	 * nothing is stored.
	 */
	public final boolean getBoolean(int id) {
		SettingEntry cfg;
        boolean result;

		cfg = (SettingEntry)keyMap.get(Integer.valueOf(id));
        if (cfg != null)
            result = prefs.getBoolean(buildKey(cfg), cfg.readOnly);
        else
            result = false;
		
        return result;
	}

	/**
	 * An unknown id returns 0; a missing stored value falls back to intValue.
	 */
	public final int getInt(int id) {
		SettingEntry cfg;
        int result;

		cfg = (SettingEntry)keyMap.get(Integer.valueOf(id));
        if (cfg != null)
            result = prefs.getInt(buildKey(cfg), cfg.intValue);
        else
            result = 0;
		
        return result;
	}

	/**
	 * An unknown id returns null; defaultValue is used when nothing is stored.
	 */
	public final String getString(int id) {
		SettingEntry cfg;
        String result;

		cfg = (SettingEntry)keyMap.get(Integer.valueOf(id));
        if (cfg != null)
            result = prefs.getString(buildKey(cfg), cfg.defaultValue);
        else
            result = null;
		
        return result;
	}

	/**
	 * Builds the same key layout as buildKey, but an id missing from keyMap yields an empty
	 * string.
	 */
	public final String getKey(int id) {
		SettingEntry cfg;
		StringBuilder sb;
		String key = "";
		
        cfg = (SettingEntry)keyMap.get(Integer.valueOf(id));
        if (cfg != null) {

			// group prefix
            if (cfg.sensitive) {
				sb = new StringBuilder(key);
				sb.append(groupName);
				sb.append("#");
                key = sb.toString();
            }

			// general prefix
            if (!cfg.remote) {
				sb = new StringBuilder(key);
				sb.append(keyPrefix);
				sb.append("_");
                key = sb.toString();
            }

			// final id
			sb = new StringBuilder(key);
			sb.append(cfg.key);
            key = sb.toString();
		}
		
        return key;
	}
	
	/**
	 * The key is groupName plus '#' when sensitive, then keyPrefix plus '_' unless remote, then
	 * the entry key. For example, a sensitive, non-remote entry with group g, prefix p and key k
	 * gives g#p_k.
	 */
	public final String buildKey(SettingEntry cfg) {
		StringBuilder sb;
        String key = "";
		
		// group prefix
        if (cfg.sensitive) {
			sb = new StringBuilder(key);
			sb.append(groupName);
			sb.append("#");
            key = sb.toString();
        }

		// general prefix
        if (!cfg.remote) {
			sb = new StringBuilder(key);
			sb.append(keyPrefix);
			sb.append("_");
            key = sb.toString();
        }

		// final key
		sb = new StringBuilder(key);
		sb.append(cfg.key);
		key = sb.toString();
		
		return key;
	}

	public final void setInt(int id, int num) {
		SharedPreferences.Editor sharedPrefs = prefs.edit();
		sharedPrefs.putInt(getKey(id), num);
		// apply updates memory at once and writes to disk asynchronously.
		sharedPrefs.apply();
	}

	public final void setBoolean(int id, boolean value) {
		SharedPreferences.Editor sharedPrefs = prefs.edit();
		sharedPrefs.putBoolean(getKey(id), value);
		sharedPrefs.apply();
	}

	public final void setString(String value, int id) {
		SharedPreferences.Editor sharedPrefs = prefs.edit();
		sharedPrefs.putString(getKey(id), value);
		sharedPrefs.apply();
	}

}
