package app.relay;

/**
 * A stream of a PC (the host app's session) and, while connecting, what the server tells about it:
 * addresses, relay token (random), bitrate, the stream key and iv of the key exchange.
 */
public class StreamInfo {
    public String id;
    public String key;
    public String appVersion;
    public String privateAddr;
    public String publicAddr;
    public String status;
    public String connectionType = "relay";
    public String localization = "";
    public int preferredPort;
    public String random;
    public String bitrate = "0";
    /** Non-zero for an incognito (connection id) stream. */
    public long kind;
    public byte[] keyBytes = new byte[256];
    public int keyLength;
    public final byte[] iv = new byte[16];
}
