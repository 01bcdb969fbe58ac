package app.relay;

/**
 * Carries a remote and local port pair as 16-bit values.
 */
public final class ShortPortMessage extends Packet {
    public short remotePort;
    public short localPort;

    /** localPort then remotePort, 16-bit little-endian (type 17: the PC's new width and height). */
    @Override
    protected byte[] body() {
        return java.nio.ByteBuffer.allocate(4).order(java.nio.ByteOrder.LITTLE_ENDIAN).putShort(this.localPort).putShort(this.remotePort).array();
    }
}
