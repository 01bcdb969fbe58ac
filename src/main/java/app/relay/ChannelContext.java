package app.relay;

import app.codec.base.BufferHolder;

/**
 * One outgoing message slot of SecureTransport (reset, audio, ping). The sender fills it and
 * calls sendFrame: recvBuffer holds the body and offset its length; sendBuffer holds the
 * 4-byte sequence number.
 */
public final class ChannelContext {
    public int priority;
    public int window;
    public int retries;
    public long lastSeq;
    public int flags;
    public int kind;
    public final Object sendBuffer = new BufferHolder(1);
    public int offset;
    public int length;
    public byte[] recvBuffer;
}
