package androidx.fragment.app;

import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.util.Collections;

import javax.net.ssl.SNIHostName;
import javax.net.ssl.SSLParameters;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;

import app.relay.Endpoint;

/**
 * Kind 11: a relay socket, plain (plainSocket) or TLS (tlsSocket), chosen by open(mode) before connect() connects it.
 */
public final class RelaySocket {
    public final int kind;
    public Object plainSocket;
    public Object tlsSocket;

    public RelaySocket(int kind) {
        this.kind = kind;
    }

    /** Mode 1 makes a plain socket, mode 2 a TLS socket; neither is connected yet. */
    public void open(int mode) {
        try {
            if (mode == 2) {
                this.tlsSocket = SSLSocketFactory.getDefault().createSocket();
            } else {
                this.plainSocket = new Socket();
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Connects to the endpoint within timeoutMs; a TLS socket sends sni as its server name and
     * completes the handshake. Returns false when the connection fails.
     */
    public boolean connect(Endpoint endpoint, int timeoutMs, String sni) {
        try {
            String hostPort = endpoint.toHostString();
            InetSocketAddress address = new InetSocketAddress(hostPort.substring(0, hostPort.lastIndexOf(':')), endpoint.port);
            if (this.tlsSocket != null) {
                SSLSocket s = (SSLSocket) this.tlsSocket;
                if (sni != null) {
                    SSLParameters p = s.getSSLParameters();
                    p.setServerNames(Collections.singletonList(new SNIHostName(sni)));
                    s.setSSLParameters(p);
                }
                s.connect(address, timeoutMs);
                s.startHandshake();
            } else if (this.plainSocket != null) {
                ((Socket) this.plainSocket).connect(address, timeoutMs);
            } else {
                return false;
            }
            return true;
        } catch (IOException | IllegalArgumentException e) {
            e.printStackTrace();
            return false;
        }
    }

    private Socket socket() throws IOException {
        Socket s = this.tlsSocket != null ? (Socket) this.tlsSocket : (Socket) this.plainSocket;
        if (s == null) {
            throw new IOException("no socket");
        }
        return s;
    }

    /** Writes the first len bytes of data. */
    public void write(byte[] data, int len) throws IOException {
        socket().getOutputStream().write(data, 0, len);
        socket().getOutputStream().flush();
    }

    /**
     * Reads len bytes into buf at off (fewer only at end of stream); with len 0 it reads what one
     * read gives, up to the end of buf. Returns the count, 0 when the read timed out, -1 at end
     * of stream.
     */
    public int read(byte[] buf, int off, int len) throws IOException {
        InputStream in = socket().getInputStream();
        try {
            if (len <= 0) {
                return in.read(buf, off, buf.length - off);
            }
            int done = 0;
            while (done < len) {
                int n = in.read(buf, off + done, len - done);
                if (n < 0) {
                    return done > 0 ? done : -1;
                }
                done += n;
            }
            return done;
        } catch (SocketTimeoutException e) {
            return 0;
        }
    }
}
