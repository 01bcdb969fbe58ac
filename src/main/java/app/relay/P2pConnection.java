package app.relay;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetSocketAddress;
import java.net.SocketTimeoutException;

/**
 * Direct UDP connection to the host PC. start() binds the local port (option "localPort", 0 for
 * any) and publishes it with the private address (option "private_ip") as the client's input
 * and output address; connect() aims at the host,
 * starts the receive loop and keeps the path open with a KeepAliveSender. Keepalive replies
 * (FE EF 01 10) answer the sender; every other datagram goes to the client's hostFragment.
 */
public final class P2pConnection extends Connection implements Runnable {
    public String privateIp;
    public int localPort;
    public DatagramSocket socket;
    public Endpoint remote;
    public KeepAliveSender keepAlive;
    public Thread receiver;
    public volatile boolean connected;
    public volatile boolean running;

    @Override public int getMode() { return 1; }

    @Override public String protocol() { return "p2p"; }

    @Override public boolean isConnected() { return this.connected; }

    @Override
    public void setOption(String key, String value) {
        if (key.equals("private_ip")) {
            this.privateIp = new String(value);
        }
        if (key.equals("localPort")) {
            try {
                this.localPort = Integer.parseInt(value);
            } catch (NumberFormatException e) {
                this.localPort = 0;
            }
        }
    }

    @Override
    public int start() {
        try {
            this.socket = new DatagramSocket(this.localPort);
            this.socket.setSoTimeout(100);
        } catch (IOException e) {
            e.printStackTrace();
            return -1;
        }
        RelayClient2 client = this.transport;
        if (client != null) {
            String ip = this.privateIp != null ? this.privateIp : "127.0.0.1";
            String local = ip + ":" + this.socket.getLocalPort();
            client.inputRelay.parseHostPort(local);
            client.outputRelay.parseHostPort(local);
            client.ackSemaphore.release();
        }
        return 0;
    }

    /** Connects to the host at dest (src is this side's address and is not needed for UDP). */
    @Override
    public int connect(Endpoint dest, Endpoint src) {
        if (this.socket == null && start() != 0) {
            return -1;
        }
        this.remote = new Endpoint(dest);
        String hostPort = this.remote.toHostString();
        InetSocketAddress to = new InetSocketAddress(hostPort.substring(0, hostPort.lastIndexOf(':')), this.remote.port);
        KeepAliveSender k = new KeepAliveSender();
        k.keepAliveTarget = this.remote;
        k.keepAliveSocket = this.socket;
        k.sendBuffer = new byte[36];
        k.packetBuffer = new byte[36];
        k.keepAlivePacket = new DatagramPacket(k.packetBuffer, 36, to);
        k.resendInterval = 700L;
        k.mutex = new Object();
        this.keepAlive = k;
        this.connected = true;
        this.running = true;
        this.receiver = new Thread(this);
        this.receiver.start();
        k.sendKeepAlive();
        return 0;
    }

    @Override
    public void run() {
        byte[] buf = new byte[65536];
        DatagramPacket packet = new DatagramPacket(buf, buf.length);
        while (this.running) {
            try {
                packet.setLength(buf.length);
                this.socket.receive(packet);
                int len = packet.getLength();
                if (len >= 4 && buf[0] == (byte) 0xFE && buf[1] == (byte) 0xEF && buf[2] == 1 && buf[3] == 0x10) {
                    synchronized (this.keepAlive.mutex) {
                        this.keepAlive.replyPendingSince = 0;
                    }
                } else {
                    RelayClient2 client = this.transport;
                    if (client != null && client.hostFragment != null) {
                        client.hostFragment.takeFrame(buf, 1, len, 0);
                    }
                }
            } catch (SocketTimeoutException e) {
                // no datagram in this pass
            } catch (IOException e) {
                if (!this.running) {
                    break;
                }
                RelayClient2 client = this.transport;
                if (client != null) {
                    client.queueStatus(-1);
                }
            }
            if (this.keepAlive.checkTimeout() == -10) {
                RelayClient2 client = this.transport;
                if (client != null) {
                    client.queueSend(this, -24);
                }
                this.running = false;
            }
        }
        this.connected = false;
    }

    @Override
    public void disconnect() {
        this.running = false;
        if (this.receiver != null && this.receiver != Thread.currentThread()) {
            try {
                this.receiver.join(1000);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
        this.receiver = null;
        this.connected = false;
        if (this.socket != null) {
            this.socket.close();
        }
        this.socket = null;
    }

    @Override
    public void sendFrame(byte[] payload, long length) {
        DatagramSocket s = this.socket;
        Endpoint r = this.remote;
        if (s == null || r == null) {
            return;
        }
        try {
            s.send(new DatagramPacket(payload, (int) length, this.keepAlive.keepAlivePacket.getSocketAddress()));
        } catch (IOException e) {
            // a lost datagram is not retried here
        }
    }
}
