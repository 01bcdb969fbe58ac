/*
 * Moves datagrams from a PacketQueue into its own ring of 2048 packets on a maximum-priority
 * thread. Each pass computes how many slots separate readIndex and writeIndex while holding lock.
 * If room remains, it takes the queue's head packet and advances readIndex; otherwise it sleeps 1
 * ms. packetQueue must be set before the thread starts, or run returns right after allocating the
 * ring.
 */
package video;

import java.net.DatagramPacket;
import java.nio.ByteBuffer;
import java.util.concurrent.Semaphore;

import app.relay.PacketQueue;

public final class PacketReader extends Thread {
    public ByteBuffer[] buffers;
    public DatagramPacket[] packets;
    public int readIndex;
    public int writeIndex;

    public Semaphore lock;
    public PacketQueue packetQueue;
    public boolean running;

    @Override
    public final void run() {
        // The ring is allocated on this thread, so buffers and packets stay null until run begins.
        this.buffers = new ByteBuffer[2048];
        this.packets = new DatagramPacket[2048];

        for (int i = 0; i < 2048; i++) {

            this.buffers[i] = ByteBuffer.allocate(2048);
            byte[] buf = this.buffers[i].array();
            this.packets[i] = new DatagramPacket(buf, buf.length);
        }

        this.setPriority(Thread.MAX_PRIORITY);

        if (this.packetQueue != null) {
            while (true) {
                Semaphore ringLock = this.lock;
                int queued = 0;
                try {
                    ringLock.acquire();
                    // Distance between the two indices in the 2048-slot ring
                    if (this.readIndex >= this.writeIndex) {
                        queued = this.readIndex - this.writeIndex;
                    } else {
                        // E.g. readIndex 10 and writeIndex 2000 give 2048 - 1990 = 58 queued
                        // slots.
                        queued = 2048 - (this.writeIndex - this.readIndex);
                    }
                    ringLock.release();
                } catch (InterruptedException e) {
                }

                int length;
                // Reading goes on only while fewer than 2047 slots are in use; at 2047 the reset
                // below drops every unread slot.
                if (queued < 2047) {
                    System.nanoTime();
                    PacketQueue source = this.packetQueue;
                    DatagramPacket packet = this.packets[this.readIndex];
                    packet.setLength(0);
                    // With the queue empty or inactive the packet keeps length 0, yet readIndex
                    // still advances below and the thread then sleeps.
                    if (source.available() != 0 && source.active) {
                        try {
                            source.lock.acquire();
                            int sourceLength = source.packets[source.head].getLength();
                            // setData points this packet at the queue's own array without copying,
                            // so the ring slot shares that array with the queue's entry.
                            packet.setData(source.packets[source.head].getData());
                            packet.setLength(sourceLength);
                            source.head++;
                            // The queue's head wraps at 2048, like this ring.
                            if (source.head >= 2048) {
                                source.head = 0;
                            }

                            source.lock.release();
                        } catch (InterruptedException e) {
                        }
                    }

                    System.nanoTime();
                    length = this.packets[this.readIndex].getLength();
                    try {
                        this.lock.acquire();
                        if (++this.readIndex >= 2048) {
                            this.readIndex = 0;
                        }

                        this.lock.release();
                    } catch (InterruptedException e) {
                        length = 0;
                    }
                } else {
                    // Ring is full: reset both indices
                    try {
                        this.lock.acquire();
                        this.writeIndex = 0;
                        this.readIndex = 0;
                        this.lock.release();
                    } catch (InterruptedException e) {
                    }

                    length = 0;
                }

                // Only a nonempty read while running skips the sleep, so the loop spins while data
                // flows and polls every millisecond otherwise.
                if (length > 0 && this.running) {
                    continue;
                }

                try {
                    Thread.sleep(1L);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }

                // running is checked after the sleep, so clearing it ends the thread within about
                // a millisecond.
                if (!this.running) {
                    return;
                }
            }
        }

    }
}
