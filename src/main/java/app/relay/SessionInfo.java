/*
 * Plain holder pairing a host string with a session token string.
 */
package app.relay;

public final class SessionInfo {
    public String host;
    public String sessionToken;
}
