package app.core;

/**
 * The app Context for code that has no view of its own (the device fingerprint), and the server
 * address setting.
 */
public final class AppHolder {
    public static android.content.Context context;

    /**
     * Server address setting. Null keeps the addresses written in the code; a base URL such as
     * "http://127.0.0.1:8080" replaces their scheme, host and port (https and wss become the
     * URL's scheme, http and ws when it is http), so the app can be pointed at a local server.
     */
    public static String serverUrl;

    /** The given address of the code, moved to the server of the setting when one is set. */
    public static String atServer(String url) {
        String base = serverUrl;
        if (base == null || base.length() == 0) {
            return url;
        }
        if (base.endsWith("/")) {
            base = base.substring(0, base.length() - 1);
        }
        int hostStart = url.indexOf("://") + 3;
        int pathStart = url.indexOf('/', hostStart);
        String path = pathStart < 0 ? "" : url.substring(pathStart);
        if (url.startsWith("ws")) {
            base = base.replaceFirst("^http", "ws");
        }
        return base + path;
    }
}
