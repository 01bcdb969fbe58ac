package app.relay;

import java.util.concurrent.Semaphore;

/**
 * Byte ring between a socket reader and the frame parser. The backing array is twice the
 * capacity, so a write or a wrapped frame may run past capacity and still be contiguous.
 */
public final class ByteRingBuffer {
    public final int capacity = 1048576;
    public final byte[] buffer = new byte[capacity * 2];
    public int readIndex;
    public int writeIndex;
    public int unreadBytes;
    public int droppedBytes;
    public final Semaphore lock = new Semaphore(1);

    /**
     * Returns the index where count bytes may be written, or -1 when the unread data leaves no
     * room for them.
     */
    public int reserveWrite(int count) {
        if (count > capacity - this.unreadBytes) {
            return -1;
        }
        return this.writeIndex;
    }

    /** Makes count written bytes readable; the part written past capacity is wrapped to the start. */
    public void commitWrite(int count) {
        this.lock.acquireUninterruptibly();
        int end = this.writeIndex + count;
        if (end > capacity) {
            System.arraycopy(this.buffer, capacity, this.buffer, 0, end - capacity);
        }
        this.writeIndex = end % capacity;
        this.unreadBytes += count;
        this.lock.release();
    }
}
