package app.relay;

/** A status code filled in by a call (HTTP status, reply status or a login result code). */
public class Counter {
    public int count;
}
