/*
 * Mutable holder for a connection id, token and address, all public fields.
 */
package app.dialog;

public final class SessionInfo {
  public String connectId;
  public String token;
  public String address;
}
