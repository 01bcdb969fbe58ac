package app.websocket;

/** What a WebSocketClient tells its listener. */
public interface RelayListener {
    /** The opening handshake is done; messages can be sent. */
    void onConnect();

    /** A text message arrived. */
    void onMessage(String message);

    /** The connection closed, with the close code (1006 when it just ended). */
    void notifyStatus(int code);

    /** The connection failed. */
    void notifyFailure(Exception exc);
}
