package app.relay;

/**
 * A numbered command with a byte payload (command 10 is the status of cursor, keyboard and mic).
 */
public final class CommandPacket extends Packet {
    public static final int TYPE = 24;

    public int commandId;
    public byte[] payload;

    public CommandPacket() {
        super(TYPE);
    }

    @Override
    protected byte[] body() {
        byte[] p = this.payload != null ? this.payload : new byte[0];
        byte[] b = new byte[1 + p.length];
        b[0] = (byte) this.commandId;
        System.arraycopy(p, 0, b, 1, p.length);
        return b;
    }
}
