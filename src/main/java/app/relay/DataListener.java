/*
 * Callback that receives a byte buffer with its data length and packet length.
 */
package app.relay;

public interface DataListener {
    void onData(byte[] data, int dataLen, int packetLen);
}
