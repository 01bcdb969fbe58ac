package app.relay;

import java.io.IOException;
import java.net.Socket;
import java.net.SocketException;

import javax.net.ssl.SSLSocket;

/**
 * Frames use a 7-byte header: C0 FF EE 17, a one-byte counter and a 16-bit big-endian length.
 */
public final class TcpTransport extends Connection {
    @Override public int getMode() { return 0; }

    public String host;
    public final Object writeLock;
    public byte[] sendBuffer;
    public int frameCounter;
    public androidx.fragment.app.RelaySocket connection;
    public boolean connected;
    public boolean running;
    public boolean receiving;
    public boolean peerResponded;
    public String token;
    public String clientId;
    public final ByteRingBuffer receiveRing;
    public final ByteRingBuffer sendRing;
    public RelayReaderThread receiver;
    public RelayWorkerThread sender;

    { host = null; writeLock = new Object(); sendBuffer = new byte[1048576]; frameCounter = 0; connection = null; connected = false; running = false; receiving = false;
      peerResponded = true; token = "01234543210"; clientId = "none"; receiveRing = new ByteRingBuffer(); sendRing = new ByteRingBuffer();
      receiver = null; sender = null; }
    public final boolean secure;

    public TcpTransport(String hostName, boolean secure) {
        this.secure = secure;
        if (hostName != null) this.host = new String(hostName);
    }

    @Override public boolean isConnected() { return this.connected; }

    @Override
    public int connect(Endpoint dest, Endpoint src) {
        // Any earlier connection and its threads are torn down first, so connect can be called
        // again.
        this.disconnect();
        this.connection = new androidx.fragment.app.RelaySocket(11);
        int rc = 0;
        try {
            androidx.fragment.app.RelaySocket c = this.connection;
            int ms = this.secure ? 2 : 1;
            c.open(ms);
            // Clearing peerResponded starts the reader's 10 s first-response timer.
            this.peerResponded = false;
            // Both rings are reset before the threads start, so no stale data can be parsed.
            this.receiveRing.readIndex = 0;
            this.receiveRing.writeIndex = 0;
            this.receiveRing.unreadBytes = 0;
            this.receiveRing.droppedBytes = 0;
            this.sendRing.readIndex = 0;
            this.sendRing.writeIndex = 0;
            this.sendRing.unreadBytes = 0;
            this.sendRing.droppedBytes = 0;
            Endpoint ep = new Endpoint(dest);
            try {
                Socket plain = (Socket) this.connection.plainSocket;
                if (plain != null) plain.setSoTimeout(3000);
                Socket tls = (SSLSocket) this.connection.tlsSocket;
                if (tls != null) tls.setSoTimeout(3000);
            } catch (SocketException e) {
                e.printStackTrace();
            }
            try {
                Socket plain = (Socket) this.connection.plainSocket;
                if (plain != null) plain.setTcpNoDelay(true);
                Socket tls = (SSLSocket) this.connection.tlsSocket;
                if (tls != null) tls.setTcpNoDelay(true);
            } catch (SocketException e) {
                e.printStackTrace();
            }
            try {
                Socket plain = (Socket) this.connection.plainSocket;
                if (plain != null) plain.setReceiveBufferSize(65536);
                Socket tls = (SSLSocket) this.connection.tlsSocket;
                if (tls != null) tls.setReceiveBufferSize(65536);
            } catch (SocketException e) {
                e.printStackTrace();
            }
            this.connection.connect(ep, 3000, this.host);
            String url = "/2022-04-01/tokens/" + this.token;
            String hostHdr = "Host: " + ep.toHostString();
            String client = "Alrevel-Client: " + this.clientId;
            String req = "RELAY " + url + " RELAY/1.0\r\n" + hostHdr + "\r\n" + client + "\r\nConnection: keep-alive\r\n\r\n";
            this.connection.write(req.getBytes(), req.getBytes().length);
            // The relay answers before any frame; anything but 200 refuses the token, and connect
            // returns the answer's code.
            int answer = readAnswer();
            if (answer != 200) {
                this.disconnect();
                return answer;
            }
            // The flags must be set before the threads start, because both loops exit as soon as
            // they read them as false.
            this.connected = true;
            this.running = true;
            this.receiving = true;
            this.sender = new RelayWorkerThread(0, this);
            this.receiver = new RelayReaderThread(this, this);
            this.sender.start();
            this.receiver.start();
        } catch (IOException e) {
            e.toString();
            e.printStackTrace();
            this.disconnect();
            RelayClient2 tc = this.transport;
            if (tc != null) tc.queueStatus(-24);
            rc = -1;
        }
        return rc;
    }

    /**
     * Reads the relay's answer to the request, a status line ("RELAY/1.0 200 OK") and a blank
     * line, and returns its code; -22 when no answer comes in time.
     */
    private int readAnswer() throws IOException {
        byte[] head = new byte[1024];
        int n = 0;
        while (n < 4 || head[n - 4] != '\r' || head[n - 3] != '\n' || head[n - 2] != '\r' || head[n - 1] != '\n') {
            if (n == head.length || this.connection.read(head, n, 1) <= 0) {
                return -22;
            }
            n++;
        }
        String[] status = new String(head, 0, n, "ISO-8859-1").split(" ", 3);
        try {
            return Integer.parseInt(status[1].trim());
        } catch (RuntimeException e) {
            return -22;
        }
    }

    @Override
    public void disconnect() {
        // The reader is stopped and joined before the parser, so no bytes land in the ring after
        // parsing ends.
        this.receiving = false;
        if (this.receiver != null) {
            try {
                this.receiver.join();
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
        this.running = false;
        if (this.sender != null) {
            try {
                this.sender.join();
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
        androidx.fragment.app.RelaySocket conn = this.connection;
        if (conn != null) {
            try {
                Socket plain = (Socket) conn.plainSocket;
                if (plain != null) plain.close();
                Socket tls = (SSLSocket) conn.tlsSocket;
                if (tls != null) tls.close();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        this.connection = null;
        this.connected = false;
    }

    @Override public String protocol() { return "tcp"; }

    @Override
    public void sendFrame(byte[] payload, long length) {
        synchronized (this.writeLock) {
            // The buffer grows with 1 KiB of headroom. The header length field holds only 16 bits,
            // so bodies of 65536 bytes or more are written in full but their length is truncated.
            if (length + 7 > this.sendBuffer.length) {
                this.sendBuffer = new byte[(int) (1024L + length)];
            }
            // Frame header: C0 FF EE 17, counter, 16-bit length
            byte[] buf = this.sendBuffer;
            buf[0] = -64;
            buf[1] = -1;
            buf[2] = -18;
            buf[3] = 23;
            // The counter wraps at 256 in the byte.
            buf[4] = (byte) (this.frameCounter++);
            buf[5] = (byte) ((length & 65280) >> 8);
            buf[6] = (byte) (length & 255);
            System.arraycopy(payload, 0, this.sendBuffer, 7, (int) length);
            try {
                // Write failures are ignored and the frame is dropped.
                this.connection.write(this.sendBuffer, (int) (length + 7));
            } catch (IOException e) {
            }
        }
    }

    @Override
    public void setOption(String key, String value) {
        // A null token value throws here, while a null clientId is stored as null.
        if (key.equals("token")) {
            this.token = new String(value);
        }
        if (key.equals("clientId")) {
            this.clientId = value != null ? new String(value) : null;
        }
    }
}
