package app.relay;

import app.codec.base.BufferHolder;

/**
 * A message waiting in SecureTransport.pending until the host acknowledges it: its bytes,
 * length, when it was last sent, its sequence number (0 until first sent) and the 4-byte tag of
 * its last encoding.
 */
public final class Frame {
    public byte[] payload;
    public int length;
    public long timestamp;
    public long sequence;
    public final BufferHolder buffer = new BufferHolder(1);
}
