package app.relay;

/**
 * Carries a remote and local port pair as 16-bit values.
 */
public final class ShortPortMessage extends Packet {
    public short remotePort;
    public short localPort;
}
