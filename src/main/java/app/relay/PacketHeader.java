/*
 * Mutable packet header fields; the constructor sets flags to zero.
 */
package app.relay;

public final class PacketHeader {
    public byte type;
    public byte flags;
    public short sequence;
    public short length;

    public PacketHeader() {
        this.flags = 0;
    }
}
