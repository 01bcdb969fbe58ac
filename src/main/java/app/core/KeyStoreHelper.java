package app.core;

/**
 * Shared state of the connect-by-id settings: compatMode is 1 while "force compatibility mode"
 * is on for connections by id (setting 38), else 0.
 */
public final class KeyStoreHelper {
	public static final KeyStoreHelper helper = new KeyStoreHelper();

	public int compatMode;
}
