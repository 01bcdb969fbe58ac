package app.relay;

/**
 * Packet carrying one text string.
 */
public final class StringMessage extends Packet {
    public String text;
}
