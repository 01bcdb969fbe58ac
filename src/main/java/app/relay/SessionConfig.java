package app.relay;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;

/**
 * The stream settings the client sends to the host when a session starts (StreamStarter):
 * screen and stream size, frame rate, bitrate, what to leave out, and who asks.
 */
public final class SessionConfig extends Packet {
    public static final int TYPE = 25;

    public int sampleRate;
    public String clientInfo;
    public String clientId;
    public int capabilities;
    public final short[] screenSize = new short[2];
    public final short[] resolution = new short[2];
    public byte bitrate;
    public short maxBitrate;
    public short peakBitrate;
    public short frameRate;
    public byte audioOff;
    public byte clipboardOff;
    public byte cursorOff;
    public String label;
    public int flags;
    public int extraFlags;
    public int peerFlag;
    public int revision;
    public int depth;
    public int endpointAddress;
    public int state;

    public SessionConfig() {
        super(TYPE);
    }

    @Override
    protected byte[] body() {
        byte[] info = text(this.clientInfo);
        byte[] id = text(this.clientId);
        byte[] name = text(this.label);
        ByteBuffer b = ByteBuffer.allocate(64 + info.length + id.length + name.length).order(ByteOrder.LITTLE_ENDIAN);
        b.put((byte) this.revision);
        b.putShort(this.screenSize[0]).putShort(this.screenSize[1]);
        b.putShort(this.resolution[0]).putShort(this.resolution[1]);
        b.putShort(this.frameRate);
        b.put(this.bitrate).putShort(this.maxBitrate).putShort(this.peakBitrate);
        b.putInt(this.sampleRate);
        b.put(this.audioOff).put(this.clipboardOff).put(this.cursorOff);
        b.putInt(this.flags).putInt(this.extraFlags);
        b.put((byte) this.peerFlag).put((byte) this.depth);
        b.putInt(this.capabilities).putInt(this.endpointAddress).putInt(this.state);
        b.put((byte) info.length).put(info);
        b.put((byte) id.length).put(id);
        b.put((byte) name.length).put(name);
        byte[] out = new byte[b.position()];
        System.arraycopy(b.array(), 0, out, 0, out.length);
        return out;
    }

    private static byte[] text(String s) {
        byte[] b = (s == null ? "" : s).getBytes(StandardCharsets.UTF_8);
        if (b.length > 255) {
            byte[] cut = new byte[255];
            System.arraycopy(b, 0, cut, 0, 255);
            return cut;
        }
        return b;
    }
}
