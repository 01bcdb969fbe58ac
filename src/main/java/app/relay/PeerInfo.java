package app.relay;

import java.util.ArrayList;

/**
 * A client of the account as the server lists it (GET /peers, /devices): its streams, its device
 * record and, for a PC shared with this account, the invitation.
 */
public class PeerInfo {
    public String clientId;
    public String name = "";
    public String constraint = "NA";
    public String status = "";
    public final ArrayList streams = new ArrayList<>();
    public String connectionId = "";
    public String deviceId;
    public String macAddress;
    public String metadata = "";
    public String groups = "";
    public String publicAddr;
    public String privateAddr;
    public boolean invited;
    public String ownerName;
    public long createdAt;
    public long duration;
    public boolean readOnly;
}
