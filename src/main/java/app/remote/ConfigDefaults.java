package app.remote;

/**
 * The one crash log holder of the app.
 */
public final class ConfigDefaults {
	public static final CrashLogStore DEFAULTS = new CrashLogStore();
}
