package app.relay;

import androidx.fragment.app.c_2;

import java.io.IOException;
import java.net.Socket;
import java.util.ArrayList;

import javax.net.ssl.SSLSocket;

/**
 * Kind 0 moves socket bytes into the transport's receive ring and watches for timeouts. The
 * no-argument form loops over a list guarded by peer until gotData is set.
 */
public final class RelayReaderThread extends Thread {

    public final int kind;
    public Object transport;
    public boolean gotData;
    public Object peer;

    /**
     * The second argument is the peer that gets the -24 notice when a connected stream goes
     * silent.
     */
    public RelayReaderThread(TcpTransport t, TcpTransport p) {
        this.kind = 0;
        this.transport = t;
        this.gotData = false;
        this.peer = p;
    }

    /**
     * This form leaves transport and peer null, so run() would fail unless they are assigned
     * before start.
     */
    public RelayReaderThread() {
        this.kind = 1;
    }

    @Override
    public void run() {
        switch (this.kind) {
            default: {
                this.gotData = false;
                while (!this.gotData) {
                    synchronized (this.peer) {
                        ArrayList<?> q = (ArrayList) this.transport;
                        if (q.size() > 0) {
                            // Only null entries are accepted here; any other element raises
                            // ClassCastException.
                            if (q.get(0) != null) throw new ClassCastException();
                            q.remove(0);
                        }
                    }
                    if (this.gotData) break;
                    try {
                        Thread.sleep(10);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
                return;
            }
            case 0: {
                TcpTransport peer = (TcpTransport) this.peer;
                long startMs = System.currentTimeMillis();
                long dataMs = System.currentTimeMillis();
                TcpTransport t = (TcpTransport) this.transport;
                if (!t.secure) {
                    while (t.receiving) {
                        int count;
                        IOException err = null;
                        try {
                            androidx.fragment.app.RelaySocket conn = t.connection;
                            Socket s = (Socket) conn.plainSocket;
                            if (s != null) {
                                count = s.getInputStream().available();
                            } else {
                                count = -1;
                            }
                            // When both sockets exist, the TLS socket's available count takes the
                            // place of the plain socket's.
                            Socket ss = (SSLSocket) conn.tlsSocket;
                            if (ss != null) count = ss.getInputStream().available();
                        } catch (IOException ex) {
                            err = ex;
                            count = 0;
                        }
                        if (err == null) {
                            try {
                                if (count > 0) {
                                    long now = System.currentTimeMillis();
                                    // reserveWrite returns a negative value when the ring has no
                                    // room; the bytes are then not read and stay in the socket for
                                    // a later pass.
                                    int at = t.receiveRing.reserveWrite(count);
                                    if (at >= 0) {
                                        t.connection.read(t.receiveRing.buffer, at, count);
                                        t.receiveRing.commitWrite(count);
                                    }
                                    // The first bytes received push a mode-8 task exactly once per
                                    // reader.
                                    if (!this.gotData) {
                                        RelayClient2 tc = t.transport;
                                        if (tc != null) tc.sendQueue.push2(new c_2(tc, tc, 8, false));
                                    }
                                    this.gotData = true;
                                    t.peerResponded = true;
                                    dataMs = now;
                                } else {
                                    // -22 is queued on every idle pass once 10 s have passed with
                                    // no response, so it repeats until data arrives.
                                    if (!t.peerResponded && System.currentTimeMillis() - startMs > 10000L) {
                                        RelayClient2 tc2 = t.transport;
                                        if (tc2 != null) tc2.queueStatus(-22);
                                    }
                                    // After the peer has responded, -24 is queued on every idle
                                    // pass once 7 s go by without data.
                                    if (t.peerResponded && System.currentTimeMillis() - dataMs > 7000L) {
                                        RelayClient2 tc3 = t.transport;
                                        if (tc3 != null) tc3.queueSend(peer, -24);
                                    }
                                }
                            } catch (IOException ex) {
                                err = ex;
                            }
                        }
                        if (err != null) {
                            err.printStackTrace();
                            RelayClient2 tc4 = t.transport;
                            if (tc4 != null) tc4.queueStatus(-1);
                        }
                        // The thread sleeps only when idle, so a busy socket is drained with no
                        // delay.
                        if (count <= 0) {
                            try {
                                Thread.sleep(2);
                            } catch (InterruptedException e) {
                                e.printStackTrace();
                            }
                        }
                    }
                } else {
                    while (t.receiving) {
                        Exception err = null;
                        try {
                            // In secure mode, data is read into sendRing's buffer and then copied
                            // into the receive ring, so sendRing is used as scratch space here.
                            int count = t.connection.read(t.sendRing.buffer, 0, 0);
                            if (count > 0) {
                                long now = System.currentTimeMillis();
                                int at = t.receiveRing.reserveWrite(count);
                                while (at < 0 && t.receiving) {
                                    try {
                                        Thread.sleep(2);
                                    } catch (InterruptedException e) {
                                        e.printStackTrace();
                                    }
                                    at = t.receiveRing.reserveWrite(count);
                                }
                                if (at >= 0) {
                                    System.arraycopy(t.sendRing.buffer, 0, t.receiveRing.buffer, at, count);
                                    t.receiveRing.commitWrite(count);
                                }
                                if (!this.gotData) {
                                    RelayClient2 tc = t.transport;
                                    if (tc != null) tc.sendQueue.push2(new c_2(tc, tc, 8, false));
                                }
                                this.gotData = true;
                                t.peerResponded = true;
                                dataMs = now;
                            } else {
                                if (!t.peerResponded && System.currentTimeMillis() - startMs > 10000L) {
                                    RelayClient2 tc2 = t.transport;
                                    if (tc2 != null) tc2.queueStatus(-22);
                                }
                                if (t.peerResponded && System.currentTimeMillis() - dataMs > 7000L) {
                                    RelayClient2 tc3 = t.transport;
                                    if (tc3 != null) tc3.queueSend(peer, -24);
                                }
                            }
                        } catch (IOException ex) {
                            err = ex;
                        }
                        if (err != null) {
                            err.printStackTrace();
                            RelayClient2 tc4 = t.transport;
                            if (tc4 != null) tc4.queueStatus(-1);
                        }
                    }
                }
                return;
            }
        }
    }
}
