package app.relay;

/**
 * A transport to the host PC, either UDP (P2pConnection) or a TCP relay (TcpTransport). transport
 * is the RelayClient2 that owns it and receives its status notices and inbound frames.
 */
public abstract class Connection {
    public RelayClient2 transport;

    /** Opens local resources; 0 on success. */
    public int start() {
        return 0;
    }

    /** Closes the connection and its threads. */
    public void stop() {
        disconnect();
    }

    /** Sends one message; the data goes out as one frame. */
    public void send(byte[] data, int length) {
        sendFrame(data, length);
    }

    /** "p2p" or "tcp". */
    public String getType() {
        return protocol();
    }

    public abstract int getMode();

    public abstract boolean isConnected();

    public abstract int connect(Endpoint dest, Endpoint src);

    public abstract void disconnect();

    public abstract String protocol();

    public abstract void sendFrame(byte[] payload, long length);

    public abstract void setOption(String key, String value);
}
