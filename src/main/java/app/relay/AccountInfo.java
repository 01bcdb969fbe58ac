package app.relay;

/**
 * The account's plan as the server reports it (GET /users): plan name and features. Data amounts
 * in MB, bitrates in kbit/s.
 */
public class AccountInfo {
    public String plan;
    public long maxTransferMb;
    public long extraLimit;
    public int maxSimConnections;
    public int p2pMaxHeight;
    public int p2pMaxFps;
    public int p2pMaxBitrate;
    public int relayMaxHeight;
    public int relayMaxFps;
    public int relayMaxBitrate;
    public boolean hdrAllowed;
    public int customRelayMaxBitrate;
    public int maxCustomRelays;
    /** Start and length of a timed (trial) subscription, in seconds; 0 when there is none. */
    public long startTime;
    public long duration;
    /** Bytes received and sent by the app. */
    public long rxBytes;
    public long txBytes;
}
