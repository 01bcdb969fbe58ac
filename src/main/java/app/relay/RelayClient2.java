/*
 * Relay client that owns one active Connection at a time, either a P2pConnection started by
 * startSession or a TcpTransport created by connect, and sets itself as that connection's
 * transport. Settings arrive through applyConfig and are copied onto a connection as options when
 * it is built. stateLock serialises connect and clearChannel, and ackSemaphore lets startSession
 * wait for the relay endpoints. The SecureTransport channel, when present, receives queued frames
 * and cipher keys. The constructor starts a worker thread, and close joins it before tearing down
 * the stream, channel and connection.
 */
package app.relay;

import app.crypto.KeyMaterial;
import app.remote.RemoteSession;
import app.alrevel.support.MultiTypeHolder;
import app.tasks.ConnectionEventTask;
import java.util.LinkedList;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;

public final class RelayClient2 implements DataListener {
    /**
     * Default token, replaced by applyConfig with the key token and passed to each TcpTransport as
     * its token option.
     */
    public String sessionKey = "01234543210";
    public String clientId;
    public boolean closed;
    public String privateIp;
    public String localPortText;
    public boolean useTls;
    public Listener callback = null;
    public Semaphore ackSemaphore;
    /**
     * Milliseconds fetchRelayAddresses waits for the relay endpoints; 3000 by default, and cut to
     * 600 after an interrupted wait.
     */
    public int ackTimeoutMs;
    public Endpoint inputRelay;
    public Endpoint outputRelay;
    public MultiTypeHolder sendQueue;
    public RelayWorkerThread workerThread;
    public Object stateLock;
    public Connection activeConnection;
    public androidx.fragment.app.e_2 hostFragment;
    public String relayDomain;

    public SecureTransport channel;
    public final KeyMaterial cipherState = new KeyMaterial();

    /**
     * Builds a live client: the worker thread gets this instance as its target and is started
     * last, after the other fields are set.
     */
    public RelayClient2() {
        this.clientId = "";
        this.closed = false;
        this.sendQueue = null;
        this.ackSemaphore = null;
        this.ackTimeoutMs = 3000;
        this.inputRelay = null;
        this.outputRelay = null;
        this.workerThread = null;
        this.stateLock = null;
        this.activeConnection = null;
        this.hostFragment = null;
        this.privateIp = null;
        this.localPortText = null;
        this.useTls = false;
        this.channel = null;
        this.relayDomain = null;
        this.cipherState.iv = new byte[16];
        this.ackSemaphore = new Semaphore(0);
        this.inputRelay = new Endpoint();
        this.outputRelay = new Endpoint();
        this.stateLock = new Object();
        this.workerThread = new RelayWorkerThread(3);
        this.workerThread.target = this;
        this.sendQueue = new MultiTypeHolder(11, false);
        this.sendQueue.second = new Object();
        this.sendQueue.first = new LinkedList<>();
        this.closed = false;
        this.workerThread.start();
    }

    @Override
    public final void onData(byte[] data, int dataLen, int packetLen) {
        if (this.activeConnection != null && this.activeConnection.isConnected()) {
            this.activeConnection.send(data, dataLen);
        }
    }

    /**
     * Joining the worker before touching the transport assumes the worker exits once closed is
     * set. The transport, if any, is stopped.
     */
    public final void close() {
        this.closed = true;
        try {
            this.workerThread.join();
        } catch (InterruptedException e) {
            e.printStackTrace();
            // Restores the interrupt flag that the thrown exception cleared, then continues the
            // teardown without waiting further for the worker.
            Thread.currentThread().interrupt();
        }

        if (this.hostFragment != null) {
            this.hostFragment.endStream();
        }
        if (this.channel != null) {
            this.channel.close();
        }
        this.channel = null;

        if (this.activeConnection != null) {
            // Clearing transport before stop unlinks the old connection from this client.
            this.activeConnection.transport = null;
            this.activeConnection.stop();
        }
        this.activeConnection = null;
    }

    /**
     * Returns 0 when the new P2P connection starts. When the start fails it pauses 100 ms, leaves
     * activeConnection null and returns -1.
     */
    public final int startSession() {
        if (this.activeConnection != null) {
            this.activeConnection.transport = null;
            this.activeConnection.stop();
        }

        // Zeroing both endpoints clears the addresses of the previous session before the new one
        // starts.
        this.inputRelay.address = 0L;
        this.inputRelay.port = 0;
        this.outputRelay.address = 0L;
        this.outputRelay.port = 0;

        this.activeConnection = new P2pConnection();
        this.activeConnection.transport = this;
        String privateIp = this.privateIp;
        if (privateIp != null) {
            this.activeConnection.setOption("private_ip", privateIp);
        }
        String localPort = this.localPortText;
        if (localPort != null) {
            this.activeConnection.setOption("localPort", localPort);
        }

        int rc = this.activeConnection.start();
        if (rc != 0) {
            this.activeConnection.transport = null;
            this.activeConnection.stop();
            this.activeConnection = null;
            try {
                Thread.sleep(100);
            } catch (InterruptedException ignored) {
            }
            return -1;
        }

        StringBuilder inputStr = new StringBuilder();
        StringBuilder outputStr = new StringBuilder();
        // Blocks up to ackTimeoutMs when inputRelay is not valid; the builders are local, so their
        // texts are discarded and 0 is returned either way.
        fetchRelayAddresses(inputStr, outputStr);
        return 0;
    }

    /**
     * A "p2p" request needs an existing P2P transport. "relay" or "tcp" replaces the current
     * transport, if any, with a TCP one.
     */
    public final int connect(String type, String localAddr, String remoteAddr) {
        // stateLock keeps connection replacement here from interleaving with clearChannel.
        synchronized (this.stateLock) {
            if (type.equals("p2p") &&
                    (this.activeConnection == null || !this.activeConnection.getType().equals("p2p"))) {
                return -1;
            }

            // Any other type, including p2p, reuses the current connection unchanged.
            if (type.equals("relay") || type.equals("tcp")) {
                if (this.activeConnection != null) {
                    this.activeConnection.transport = null;
                    this.activeConnection.stop();
                }
                this.activeConnection = new TcpTransport(this.relayDomain, this.useTls);
                this.activeConnection.transport = this;
                this.activeConnection.setOption("token", this.sessionKey);
                this.activeConnection.setOption("clientId", this.clientId);
                this.activeConnection.start();
            }

            Endpoint localEp = new Endpoint(localAddr);
            Endpoint remoteEp = new Endpoint(remoteAddr);
            // Arguments go remote first, then local; the result is the connection's own return
            // code.
            return this.activeConnection.connect(remoteEp, localEp);
        }
    }

    public final void clearChannel() {
        synchronized (this.stateLock) {
            if (this.channel != null) {
                this.channel.close();
            }
            this.channel = null;
            // startSession runs while stateLock is still held, so a concurrent connect waits until
            // the new P2P connection is set up.
            startSession();
        }
    }

    /**
     * Both queue methods build a command that refers back to this client and push it onto
     * sendQueue.
     */
    public final void queueStatus(int status) {
        com.google.android.material.datepicker.g_2 cmd = new com.google.android.material.datepicker.g_2();
        cmd.d = this;
        cmd.c = status;
        this.sendQueue.push2(cmd);
    }

    public final void queueSend(Connection conn, int type) {
        ConnectionEventTask cmd = new ConnectionEventTask();
        cmd.client = this;
        cmd.connection = conn;
        cmd.code = type;
        this.sendQueue.push2(cmd);
    }

    public final void fetchRelayAddresses(StringBuilder outputStr, StringBuilder inputStr) {
        Endpoint input = this.inputRelay;
        if (!input.isValid()) {
            try {
                // The result of tryAcquire is ignored, so after the timeout the code goes on
                // whether or not a permit arrived.
                this.ackSemaphore.tryAcquire(this.ackTimeoutMs, TimeUnit.MILLISECONDS);
            } catch (InterruptedException e) {
                e.printStackTrace();
                this.ackTimeoutMs = 600;
            }
        }
        input.toHostString();
        Endpoint output = this.outputRelay;
        output.toHostString();
        // Both texts are appended only when the input endpoint is valid after the wait; otherwise
        // both builders stay untouched.
        if (input.isValid()) {
            outputStr.append(output.toHostString());
            inputStr.append(input.toHostString());
        }
    }

    public final void forwardPacket(byte[] data, int len) {
        if (this.callback != null) {
            RawDataMessage msg = new RawDataMessage();
            msg.data = data;
            // The cast keeps the low 16 bits, so a len of 40000 becomes -25536.
            msg.length = (short) len;
            ((RemoteSession) this.callback.context.remote).handleMessage(16, msg);
        }
    }

    /**
     * Returns 0 when a channel exists and the frame was added, and -1 otherwise.
     */
    public final int queueIncoming(byte[] data, int len) {
        if (this.channel != null) {
            synchronized (this.channel) {
                Frame frame = new Frame();
                // The whole data array is copied, not just len bytes, while frame.length records
                // len.
                frame.payload = new byte[data.length];
                System.arraycopy(data, 0, frame.payload, 0, data.length);
                frame.length = len;
                frame.timestamp = System.currentTimeMillis() - 150L;
                this.channel.pending.add(frame);
                return 0;
            }
        }
        return -1;
    }

    /**
     * Unknown keys are ignored, and name has no effect. Order matters for TLS: useTLS sets useTls
     * to exactly its value, while forceTLS can only turn it on. So forceTLS true followed by
     * useTLS false leaves TLS off.
     */
    public final void applyConfig(String key, String value) {
        if (key.equals("name")) {
            new String(value);
        }
        if (key.equals("token")) {
            this.sessionKey = new String(value);
        }
        if (key.equals("clientId")) {
            // clientId accepts a null value, and relayDomainName below ignores one.
            this.clientId = value != null ? new String(value) : null;
        }
        if (key.equals("private_ip")) {
            this.privateIp = new String(value);
        }
        if (key.equals("localPort")) {
            this.localPortText = new String(value);
        }
        if (key.equals("useTLS")) {
            this.useTls = value.equals("true");
        }
        if (key.equals("forceTLS")) {
            if (value.equals("true")) {
                this.useTls = true;
            }
        }
        if (key.equals("relayDomainName") && value != null) {
            this.relayDomain = new String(value);
        }
    }

    /**
     * key must hold at least keyLen bytes and iv at least 16, or System.arraycopy throws
     * IndexOutOfBoundsException. The copies are kept in cipherState and passed to the channel only
     * if one exists.
     */
    public final void updateCipher(int keyLen, byte[] key, byte[] iv) {
        for (int i = 0; i < keyLen; i++) {
            String.format("STREAM[%02x]", key[i]);
        }

        this.cipherState.key = new byte[keyLen];
        this.cipherState.iv = new byte[16];
        System.arraycopy(key, 0, this.cipherState.key, 0, keyLen);
        System.arraycopy(iv, 0, this.cipherState.iv, 0, 16);

        if (this.channel != null) {
            this.channel.initCiphers(this.cipherState.key.length, this.cipherState.key, this.cipherState.iv);
        }
    }
}
