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

    // As a reassembly slot of DecoderThread: the frame's sequence number, its block count, the
    // blocks received so far, and when its first and latest blocks arrived.
    public int sequence;
    public int blockLimit;
    public int blockCount;
    public long firstSeenMs;
    public long lastSeenMs;
}
