package app.client;

/** Base of the account client: the callback that hears about changes (an app.relay.Listener). */
public class BaseClient {
    public Object callback;
}
