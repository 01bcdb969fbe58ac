package app.relay;

import java.net.DatagramPacket;
import java.util.concurrent.Semaphore;

/**
 * Ring of 2048 received media packets from the host. The transport side appends at tail
 * (put); video.PacketReader takes them from head.
 */
public class PacketQueue {
    public final DatagramPacket[] packets = new DatagramPacket[2048];
    public int head;
    public int tail;
    public final Semaphore lock = new Semaphore(1, true);
    public boolean active = true;

    public PacketQueue() {
        for (int i = 0; i < 2048; i++) {
            this.packets[i] = new DatagramPacket(new byte[0], 0);
        }
    }

    /** Number of packets waiting between head and tail. */
    public int available() {
        int h = this.head;
        int t = this.tail;
        return t >= h ? t - h : 2048 - (h - t);
    }

    /**
     * Copies len bytes at off into the next slot. Returns -1 and drops the packet when the ring
     * is full.
     */
    public int put(byte[] data, int off, int len) {
        this.lock.acquireUninterruptibly();
        try {
            int next = (this.tail + 1) % 2048;
            if (next == this.head) {
                return -1;
            }
            DatagramPacket p = this.packets[this.tail];
            byte[] buf = p.getData();
            if (buf.length < len) {
                buf = new byte[Math.max(len, 2048)];
            }
            System.arraycopy(data, off, buf, 0, len);
            p.setData(buf, 0, len);
            this.tail = next;
            return 0;
        } finally {
            this.lock.release();
        }
    }

    /** Drops every queued packet. */
    public void clear() {
        this.lock.acquireUninterruptibly();
        this.head = this.tail;
        this.lock.release();
    }
}
