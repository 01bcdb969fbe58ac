package app.relay;

import android.media.MediaCodec;

import java.nio.Buffer;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.concurrent.Semaphore;

import app.codec.base.BufferHolder;
import app.controls.DividerControl;
import app.remote.AudioEncoderThread;
import app.remote.RemoteSession;
import app.alrevel.support.MultiTypeHolder;

/**
 * Runs one of several loops chosen by kind: 0 parses frames out of a TcpTransport receive ring, 1
 * services a SecureTransport, 2 ticks a list, 3 drains a RelayClient2 task queue, 4 packs encoder
 * output into ADTS chunks, and any other kind re-enables a DividerControl view once.
 */
public final class RelayWorkerThread extends Thread {

    public final int kind;
    public Object target;

    public RelayWorkerThread(int kind) {
        this.kind = kind;
    }

    public RelayWorkerThread(int kind, Object target) {
        super();
        this.kind = kind;
        this.target = target;
    }

    /**
     * This constructor alone starts the thread itself, so callers must not call start() again on
     * it.
     */
    public RelayWorkerThread(AudioEncoderThread encoderThread) {
        super();
        this.kind = 4;
        this.target = encoderThread;
        this.start();
    }

    // Ticks every registered item five times, five seconds apart.
    private void runTickers() {
        // The first tick comes only after an initial five-second wait, so a full run lasts about
        // thirty seconds; an interrupt during any wait ends it quietly.
        try {
            synchronized (this) { this.wait(5000); }
            int tick = 0;
            while (tick < 5) {
                // The list is re-read on each pass, so items added between ticks are ticked too;
                // every element must be a Ticker or the cast throws.
                ArrayList<?> items = (ArrayList) this.target;
                for (int i = 0, n = items.size(); i < n; i++) {
                    ((Ticker) items.get(i)).tick();
                }
                synchronized (this) { this.wait(5000); }
                tick++;
            }
        } catch (InterruptedException e) {
            return;
        }
    }

    private void drainTaskQueue() {
        RelayClient2 client = (RelayClient2) this.target;
        // The queue is emptied completely before each 10 ms sleep, and the closed flag is only
        // checked between full drains.
        while (!client.closed) {
            MultiTypeHolder queue = client.sendQueue;
            boolean empty = false;
            while (!empty) {
                Runnable task;
                // Only the pop is done under the lock; the task runs outside it so that it can
                // enqueue more work without deadlocking.
                synchronized (queue.second) {
                    LinkedList<?> tasks = (LinkedList) queue.first;
                    if (tasks.size() > 0) {
                        task = (Runnable) tasks.pop();
                    } else {
                        task = null;
                        empty = true;
                    }
                }
                if (task != null) {
                    task.run();
                }
            }
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
            }
        }
    }

    @Override
    public void run() {
        switch (this.kind) {
            case 0: {
                TcpTransport parent = (TcpTransport) this.target;
                ByteRingBuffer recv = parent.receiveRing;
                while (parent.running) {
                    Semaphore sem = recv.lock;
                    // The unread count is taken before the semaphore and stored in droppedBytes;
                    // after acquiring, the code goes on only if at least that many bytes are still
                    // unread.
                    int pending = recv.unreadBytes;
                    recv.droppedBytes = pending;
                    int nn;
                    locked: {
                        try {
                            sem.acquire();
                            // On every path that breaks out with nn >= 0 the semaphore stays held,
                            // and it is released further down after readIndex has been advanced.
                            if (recv.unreadBytes >= pending) {
                                nn = recv.readIndex;
                                int end = pending + nn;
                                int capacity = recv.capacity;
                                if (end > capacity) {
                                    if (nn > recv.writeIndex) {
                                        // Append the wrapped part behind the end so the data is contiguous
                                        byte[] buf = recv.buffer;
                                        // The copy writes past capacity, so the backing array must
                                        // be larger than capacity by at least one wrapped frame.
                                        // With capacity 1000, readIndex 990 and 20 pending bytes,
                                        // bytes 0..9 are copied to 1000..1009.
                                        System.arraycopy(buf, 0, buf, capacity, end - capacity);
                                        nn = recv.readIndex;
                                        break locked;
                                    }
                                } else {
                                    int writeIndex = recv.writeIndex;
                                    // Frames are parsed only when the pending span lies entirely
                                    // before writeIndex, or when the data has wrapped. In any
                                    // other case the lock is released and nn becomes -1.
                                    if (end <= writeIndex || nn > writeIndex) {
                                        break locked;
                                    }
                                }
                            }
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                        // This release covers the paths that leave the block without data to
                        // parse. The second release below then runs as well, so on these paths the
                        // permit count grows.
                        sem.release();
                        nn = -1;
                    }
                    int count = recv.droppedBytes;
                    int proc;
                    // Seven bytes is the smallest complete header: four marker bytes, a counter
                    // byte and a two-byte length.
                    if (nn >= 0 && count >= 7) {
                        byte[] data = recv.buffer;
                        int k = 0;
                        int limit;
                        boolean toScan;
                        // Look for the first frame header C0 FF EE 17
                        while (true) {
                            // Scanning stops 7 bytes short of the count, so every header found
                            // still has its length bytes inside the pending data.
                            limit = count - 7;
                            if (k >= limit) {
                                proc = 0;
                                toScan = false;
                                break;
                            }
                            int at = nn + k;
                            if (data[at] == -64 && data[at + 1] == -1 && data[at + 2] == -18) {
                                at += 3;
                                if (data[at] == 23) {
                                    proc = k;
                                    toScan = true;
                                    break;
                                }
                            }
                            k++;
                        }
                        while (toScan && k < limit) {
                            int at = nn + k;
                            if (data[at] == -64 && data[at + 1] == -1 && data[at + 2] == -18 && data[at + 3] == 23) {
                                // The body length is a big-endian 16-bit value held in header
                                // bytes 5 and 6, for example 0x01 0x2C gives 300.
                                int size = (data[at + 5] & 0xff) << 8 | (data[at + 6] & 0xff);
                                // Only a frame whose whole body lies inside the pending data is
                                // delivered; a partial frame ends the scan, and its bytes stay
                                // unread for the next pass.
                                if (k + 7 + size < count) {
                                    int body = at + 7;
                                    byte b0 = data[body];
                                    if (b0 != -4) {
                                        String.format("%02x %02x %02x %02x %02x %02x %02x %02x", b0, data[at + 8],
                                                data[at + 9], data[at + 10], data[at + 11], data[at + 12],
                                                data[at + 13], data[at + 14]);
                                    }
                                    int pos = body;
                                    while (true) {
                                        int end = body + size;
                                        if (pos >= end) {
                                            break;
                                        }
                                        if (data[pos] == -64) {
                                            if (pos < end - 1) {
                                                if (data[pos + 1] == -1 && pos < end - 2 && data[pos + 2] == -18) {
                                                    end -= 3;
                                                    if (pos < end) {
                                                        byte marker = data[pos + 3];
                                                    }
                                                }
                                            } else {
                                                end++;
                                                if (end < nn + count) {
                                                    byte marker = data[pos + 1];
                                                }
                                            }
                                        }
                                        pos++;
                                    }
                                    long fsz = size;
                                    long fo = body;
                                    RelayClient2 t2 = parent.transport;
                                    if (t2 != null) {
                                        androidx.fragment.app.e_2 h = t2.hostFragment;
                                        if (h != null) {
                                            // The host receives the shared ring array together
                                            // with the body offset and size rather than a copy, so
                                            // it must finish with the bytes before the ring is
                                            // overwritten.
                                            h.takeFrame(data, 1, (int) fsz, (int) fo);
                                        }
                                    }
                                    size += 7;
                                    // proc counts the bytes consumed up to the end of this frame,
                                    // garbage before the first header included; for k=3 and size
                                    // 300, proc is 310.
                                    proc = size + k;
                                    k = proc;
                                    continue;
                                }
                                break;
                            }
                            k++;
                        }
                    } else {
                        proc = 0;
                    }
                    // readIndex is advanced by proc before it is wrapped, so 990 + 20 with
                    // capacity 1000 becomes 10.
                    int readIndex = recv.readIndex += proc;
                    recv.unreadBytes -= proc;
                    recv.readIndex = readIndex % recv.capacity;
                    recv.lock.release();
                    try {
                        Thread.sleep(5);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
                return;
            }
            case 1:
                while (true) {
                    SecureTransport st = (SecureTransport) this.target;
                    if (!st.running) return;
                    // While the transport is running but not ready, this loop spins with no sleep.
                    if (!st.ready) continue;
                    long now = System.currentTimeMillis();
                    try {
                        Thread.sleep(6);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                    if (st.pending.size() != 0 || st.pendingFrame.payload != null) {
                        synchronized (st) {
                            if (st.pending.size() != 0) {
                                long now2 = System.currentTimeMillis();
                                // The head frame is re-encoded into its own buffer at most once
                                // every 50 ms, and its timestamp is refreshed each time.
                                if (now2 - ((Frame) st.pending.get(0)).timestamp > 50) {
                                    BufferHolder f = ((Frame) st.pending.get(0)).buffer;
                                    byte[] msg = st.encodeMessage((Frame) st.pending.get(0)).data;
                                    byte[] beat = f.alphabet;
                                    System.arraycopy(msg, 0, beat, 0, beat.length);
                                    ((Frame) st.pending.get(0)).timestamp = now2;
                                }
                            }
                        }
                    }
                    // A reset frame is sent after more than a second without a timestamp update;
                    // up to three attempts are made, stopping as soon as sendFrame returns 0.
                    if (now - st.timestamp > 1000) {
                        for (int tries = 0; tries < 3; tries++) {
                            st.resetFrame.priority = 8;
                            st.resetFrame.window = 1;
                            st.resetFrame.retries = 0;
                            st.resetFrame.lastSeq = 0;
                            ((BufferHolder) st.resetFrame.sendBuffer).setFromLong(0L);
                            st.resetFrame.offset = 0;
                            st.resetFrame.length = 0;
                            st.resetFrame.recvBuffer = null;
                            if (st.sendFrame(st.resetFrame) == 0) break;
                        }
                        st.timestamp = now;
                    }
                    System.currentTimeMillis();
                }
            case 2:
                runTickers();
                return;
            case 3:
                drainTaskQueue();
                return;
            case 4:
                while (true) {
                    AudioEncoderThread b = (AudioEncoderThread) this.target;
                    if (!b.running) return;
                    if (b.hasData) {
                        MediaCodec.BufferInfo info = b.bufferInfo;
                        int idx = -1;
                        try {
                            idx = b.encoder.dequeueOutputBuffer(info, 10000);
                        } catch (IllegalStateException e) {
                        }
                        // Negative indexes are MediaCodec status codes such as try-again or
                        // format-changed, and they are skipped here.
                        if (idx != -1 && idx >= 0) {
                            (b.scratchBuffer = b.encoder.getOutputBuffer(idx)).get(b.directBytes, 7, info.size);
                            ((Buffer) b.scratchBuffer).clear();
                            byte[] da = b.directBytes;
                            int r = info.size + 7;
                            // ADTS header in front of the encoded frame
                            da[0] = (byte) -1;
                            da[1] = (byte) -7;
                            da[2] = (byte) 80;
                            // The ADTS frame length is a 13-bit value split across bytes 3 to 5
                            // and includes the header. For r = 200, byte 4 is 25 and byte 5 is
                            // 0x1F.
                            da[3] = (byte) ((r >> 11) + 128);
                            da[4] = (byte) ((r & 0x7FF) >> 3);
                            da[5] = (byte) (((r & 7) << 5) + 31);
                            da[6] = (byte) -4;
                            // A single chunk array is reused for every chunk of every frame, so
                            // sendFrame must be done with it before the next copy.
                            byte[] chunk = new byte[512];
                            int done = 0;
                            // Each chunk carries up to 448 payload bytes after 16 reserved bytes,
                            // which fits the 512-byte chunk. For example, 1000 bytes go out as
                            // 448, 448 and 104.
                            for (; r > 0; r -= 448) {
                                int n2 = 448;
                                if (r <= 448) {
                                    n2 = r;
                                }
                                System.arraycopy(b.directBytes, done, chunk, 16, n2);
                                RemoteSession session = RemoteSession.instance;
                                int chunkLength = n2 + 16;
                                if (session.relayActive) {
                                    RelayClient2 client = session.session.transport;
                                    if (client != null) {
                                        SecureTransport st = client.channel;
                                        if (st != null) {
                                            st.audioFrame.priority = 128;
                                            st.audioFrame.window = 0;
                                            st.audioFrame.retries = 0;
                                            st.audioFrame.lastSeq = 0;
                                            st.audioFrame.flags = 0;
                                            // Every chunk takes the next shared transport sequence
                                            // number, including chunks of the same frame.
                                            long sequence = st.sequence += 1L;
                                            ((BufferHolder) st.audioFrame.sendBuffer).setFromLong(sequence);
                                            st.audioFrame.offset = chunkLength;
                                            st.audioFrame.length = 0;
                                            st.audioFrame.recvBuffer = chunk;
                                            st.sendFrame(st.audioFrame);
                                        }
                                    }
                                }
                                done += 448;
                            }
                            // The output buffer is released only after all of its chunks have been
                            // sent, and only after a successful dequeue.
                            b.encoder.releaseOutputBuffer(idx, false);
                        }
                    }
                }
            default:
                ((DividerControl) this.target).enabled = true;
                return;
        }
    }
}
