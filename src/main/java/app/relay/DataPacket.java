package app.relay;

/**
 * Typed text for the host: payload holds the characters' bytes and tag their count (127 for a
 * text longer than one packet, 0 for none).
 */
public final class DataPacket extends Packet {
    public static final int TYPE = 21;

    public byte[] payload;
    public byte tag;

    public DataPacket() {
        super(TYPE);
    }

    @Override
    protected byte[] body() {
        byte[] p = this.payload != null ? this.payload : new byte[0];
        byte[] b = new byte[1 + p.length];
        b[0] = this.tag;
        System.arraycopy(p, 0, b, 1, p.length);
        return b;
    }
}
