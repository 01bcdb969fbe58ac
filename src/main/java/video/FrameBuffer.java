package video;

import java.nio.ByteBuffer;

/**
 * Holder for one codec buffer's slot, byte range and timestamps in microseconds.
 */
public final class FrameBuffer {
    public ByteBuffer buffer;
    public int index;
    public int offset;
    public int size;
    public long presentationTimeUs;
    public long decodeTimeUs;
}
