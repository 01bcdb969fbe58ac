package app.relay;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/**
 * A message to the host PC sent through RemoteSession.sendCommand. On the wire it is the type
 * byte, a 16-bit little-endian body length and the body.
 */
public class Packet {
    public int type;

    public Packet() {
    }

    public Packet(int type) {
        this.type = type;
    }

    /** The body; a plain Packet has none. */
    protected byte[] body() {
        return new byte[0];
    }

    /** Type, length and body as sent to the host. */
    public byte[] encode() {
        byte[] b = body();
        ByteBuffer out = ByteBuffer.allocate(3 + b.length).order(ByteOrder.LITTLE_ENDIAN);
        out.put((byte) this.type);
        out.putShort((short) b.length);
        out.put(b);
        return out.array();
    }
}
