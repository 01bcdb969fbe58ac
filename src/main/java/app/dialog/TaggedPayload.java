/*
 * Pairs a relay session record with a name, which starts null.
 */
package app.dialog;

import app.relay.SessionInfo;

public final class TaggedPayload {
  public app.relay.SessionInfo payload;
  public String name = null;
}
