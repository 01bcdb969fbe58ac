/*
 * Holds one setting's key, a string, int or float default, and three flags; each constructor fills
 * only the kind of default it takes.
 */
package app.remote;

public final class SettingEntry {
	public boolean readOnly;
	public boolean remote;
	public boolean sensitive;
	public String key;
	public String defaultValue;
	public int intValue;
	public float floatValue;

	public SettingEntry(String key, String defaultValue) {
		this.intValue = 0;
		this.floatValue = 0.0f;
		this.readOnly = false;
		this.sensitive = false;
		this.remote = true;

		this.key=key;
		this.defaultValue = defaultValue;
	}

	public SettingEntry(boolean remote, String key, int defaultValue) {
		this.defaultValue = "";
		this.floatValue = 0.0f;
		this.readOnly = false;
		this.sensitive = false;

		this.remote = remote;
		this.key = key;
		this.intValue = defaultValue;
	}

	/**
	 * Leaves every field at the Java default (false, 0, null), so the caller must set each field
	 * it needs, as AppHolder does.
	 */
	public SettingEntry() {
	}
}
