package app.relay;

/**
 * A host command that carries one parameter byte (0 locks the PC, 3 is the second session
 * command of the slide menu).
 */
public final class ParamPacket extends Packet {
    public static final int TYPE = 20;

    public byte param;

    public ParamPacket(byte param) {
        super(TYPE);
        this.param = param;
    }

    @Override
    protected byte[] body() {
        return new byte[] {this.param};
    }
}
