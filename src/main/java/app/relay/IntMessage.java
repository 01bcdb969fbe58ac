package app.relay;

/** An int payload handed to RemoteSession.handleMessage. */
public class IntMessage {
    public final int value;

    public IntMessage(int value) {
        this.value = value;
    }
}
