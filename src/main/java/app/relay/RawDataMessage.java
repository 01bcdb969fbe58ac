package app.relay;

/**
 * A block of bytes with its length, passed to RemoteSession.handleMessage(16, ...).
 */
public final class RawDataMessage {
    public byte[] data;
    public short length;
}
