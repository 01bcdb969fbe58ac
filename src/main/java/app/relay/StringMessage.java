package app.relay;

/**
 * Packet carrying one text string.
 */
public final class StringMessage extends Packet {
    public String text;

    /** The text as UTF-8 (e.g. the path of the game or app to launch, type 12). */
    @Override
    protected byte[] body() {
        return (this.text == null ? "" : this.text).getBytes(java.nio.charset.StandardCharsets.UTF_8);
    }
}
