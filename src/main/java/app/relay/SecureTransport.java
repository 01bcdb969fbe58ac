package app.relay;

import java.security.GeneralSecurityException;
import java.util.ArrayList;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import app.codec.base.BufferHolder;

/**
 * The encrypted message channel of a session (RelayClient2.channel). Messages to the host go
 * out through the client's active connection as: 0xFD, priority, kind, window, 4-byte sequence,
 * 16-bit little-endian body length, two zero bytes, then the body encrypted with AES/CBC
 * (stream key and IV, zero-padded to 16 bytes). Messages from the host use the same form.
 * Commands queued in pending (RelayClient2.queueIncoming) are resent until acknowledged. A
 * RelayWorkerThread of kind 1 drives this, and when no stream data has been seen for a second
 * it sends resetFrame.
 */
public final class SecureTransport {
    public static final int HEADER = 12;
    /** Message kinds: 1 must be acknowledged, 2 acknowledges the sequence number it carries. */
    public static final int KIND_RELIABLE = 1;
    public static final int KIND_ACK = 2;

    public final DataListener listener;
    public final ArrayList<Frame> pending = new ArrayList<>();
    public final Frame pendingFrame = new Frame();
    public final ChannelContext resetFrame = new ChannelContext();
    public final ChannelContext audioFrame = new ChannelContext();
    public final ChannelContext pingFrame = new ChannelContext();
    public long sequence;
    public long bytesSent;
    public long timestamp;
    public long bytesReceived;
    public volatile boolean ready;
    public volatile boolean running;
    public final RelayWorkerThread worker;

    private SecretKeySpec keySpec;
    private IvParameterSpec ivSpec;

    /** Becomes client's channel and starts its worker; nothing is sent until initCiphers. */
    public SecureTransport(RelayClient2 client) {
        this.listener = client;
        this.timestamp = System.currentTimeMillis();
        this.running = true;
        client.channel = this;
        if (client.cipherState.key != null) {
            initCiphers(client.cipherState.key.length, client.cipherState.key, client.cipherState.iv);
        }
        this.worker = new RelayWorkerThread(1, this);
        this.worker.start();
    }

    /** Takes the first len bytes of key (16, 24 or 32) and the 16-byte iv; the channel is then ready. */
    public synchronized void initCiphers(int len, byte[] key, byte[] iv) {
        byte[] k = new byte[len];
        System.arraycopy(key, 0, k, 0, len);
        this.keySpec = new SecretKeySpec(k, "AES");
        this.ivSpec = new IvParameterSpec(iv, 0, 16);
        this.ready = true;
    }

    private byte[] crypt(int mode, byte[] data, int off, int len) throws GeneralSecurityException {
        Cipher cipher = Cipher.getInstance("AES/CBC/NoPadding");
        cipher.init(mode, this.keySpec, this.ivSpec);
        return cipher.doFinal(data, off, len);
    }

    private byte[] seal(int priority, int kind, int window, byte[] seq, byte[] body, int len) {
        int padded = (len + 15) & ~15;
        byte[] plain = new byte[padded];
        if (body != null) {
            System.arraycopy(body, 0, plain, 0, len);
        }
        byte[] msg = new byte[HEADER + padded];
        msg[0] = (byte) 0xFD;
        msg[1] = (byte) priority;
        msg[2] = (byte) kind;
        msg[3] = (byte) window;
        System.arraycopy(seq, 0, msg, 4, 4);
        msg[8] = (byte) len;
        msg[9] = (byte) (len >> 8);
        try {
            if (padded > 0) {
                byte[] enc = crypt(Cipher.ENCRYPT_MODE, plain, 0, padded);
                System.arraycopy(enc, 0, msg, HEADER, padded);
            }
        } catch (GeneralSecurityException e) {
            e.printStackTrace();
            return null;
        }
        return msg;
    }

    /**
     * Sends ctx: its first offset bytes of recvBuffer under its sequence number. Returns 0 when
     * the message was handed to the connection, -1 when the channel is not ready.
     */
    public synchronized int sendFrame(ChannelContext ctx) {
        if (!this.ready || !this.running || this.listener == null) {
            return -1;
        }
        int len = ctx.recvBuffer != null ? Math.min(ctx.offset, ctx.recvBuffer.length) : 0;
        byte[] msg = seal(ctx.priority, ctx.kind | ctx.flags, ctx.window, ((BufferHolder) ctx.sendBuffer).alphabet, ctx.recvBuffer, len);
        if (msg == null) {
            return -1;
        }
        this.listener.onData(msg, msg.length, msg.length);
        return 0;
    }

    /**
     * Sends the frame as a sealed message that the host must acknowledge (kind 1, priority 64);
     * the first send gives it the next sequence number. The worker repeats this for the head of
     * pending every 50 ms until the acknowledgement removes it.
     */
    public synchronized RawDataMessage encodeMessage(Frame frame) {
        if (frame.sequence == 0) {
            frame.sequence = ++this.sequence;
        }
        BufferHolder seq = new BufferHolder(1);
        seq.setFromLong(frame.sequence);
        byte[] msg = this.ready ? seal(64, KIND_RELIABLE, 0, seq.alphabet, frame.payload, Math.min(frame.length, frame.payload.length)) : null;
        RawDataMessage m = new RawDataMessage();
        m.data = msg != null ? msg : new byte[HEADER];
        m.length = (short) m.data.length;
        if (msg != null && this.listener != null) {
            this.listener.onData(msg, msg.length, msg.length);
        }
        return m;
    }

    /**
     * Opens a sealed message from the host; null when it is malformed, the channel is not ready,
     * or it only acknowledged pending frames (which are then dropped).
     */
    public synchronized RawDataMessage decodeMessage(byte[] buf, int off, int len) {
        if (!this.ready || len < HEADER) {
            return null;
        }
        int bodyLen = (buf[off + 8] & 0xff) | (buf[off + 9] & 0xff) << 8;
        int padded = len - HEADER;
        if ((padded & 15) != 0 || bodyLen > padded) {
            return null;
        }
        try {
            if (buf[off + 2] == KIND_ACK) {
                long acked = (buf[off + 4] & 0xffL) | (buf[off + 5] & 0xffL) << 8 | (buf[off + 6] & 0xffL) << 16 | (buf[off + 7] & 0xffL) << 24;
                while (this.pending.size() > 0 && this.pending.get(0).sequence != 0 && this.pending.get(0).sequence <= acked) {
                    this.pending.remove(0);
                }
                return null;
            }
            byte[] plain = padded > 0 ? crypt(Cipher.DECRYPT_MODE, buf, off + HEADER, padded) : new byte[0];
            RawDataMessage m = new RawDataMessage();
            m.data = plain;
            m.length = (short) bodyLen;
            return m;
        } catch (GeneralSecurityException e) {
            e.printStackTrace();
            return null;
        }
    }

    /** Notes a received block of the stream (size bytes at off); it keeps the reset timer quiet. */
    public void processStream(byte[] data, int size, int off) {
        this.bytesReceived += size;
        this.timestamp = System.currentTimeMillis();
    }

    /** Stops the worker; nothing more is sent. */
    public void close() {
        this.running = false;
        this.ready = false;
        if (Thread.currentThread() != this.worker) {
            try {
                this.worker.join(1000);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
    }
}
