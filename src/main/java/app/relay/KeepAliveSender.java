/*
 * Sends a fixed-header keep-alive datagram and tracks whether a reply is pending, so a periodic
 * caller can resend or give up. checkTimeout drives the cycle under mutex. It expires a reply wait
 * older than 500 ms and counts the retry. It then sends again once no reply is pending and
 * resendInterval has passed since lastSendTime. sendKeepAlive sets lastSendTime before anything
 * else and sets replyPendingSince only after a successful send; both methods read these two
 * timestamps.
 */
package app.relay;

import java.net.DatagramPacket;
import java.net.DatagramSocket;

public final class KeepAliveSender {
    private static final int KEEPALIVE_ACK_SIZE = 36;
    private static final int REPLY_TIMEOUT_MS = 500;
    private static final int INITIAL_RESPONSE_SLEEP_MS = 1;
    private static final long MAX_RETRIES = 5;

    public Endpoint keepAliveTarget;
    public DatagramSocket keepAliveSocket;
    public DatagramPacket keepAlivePacket;
    public long resendInterval;
    public long replyPendingSince;
    public long lastSendTime;
    public long retryState;
    public Object mutex;
    public byte[] sendBuffer;
    public byte[] packetBuffer;

    public final int sendKeepAlive() {
        lastSendTime = System.currentTimeMillis();

        if (this.keepAliveSocket == null) {
            return -1;
        }

        // Fixed keep-alive header
        sendBuffer[0] = (byte) 0xFE;
        sendBuffer[1] = (byte) 0xEF;
        sendBuffer[2] = (byte) 0x01;
        sendBuffer[3] = (byte) 0x10;
        sendBuffer[16] = (byte) 0x00;
        sendBuffer[17] = (byte) 0x10;

        try {
            // Only the first 36 bytes of sendBuffer are copied, so both buffers must hold at least
            // that many.
            System.arraycopy(sendBuffer, 0, packetBuffer, 0, KEEPALIVE_ACK_SIZE);
            keepAliveSocket.send(keepAlivePacket);
            Thread.sleep(INITIAL_RESPONSE_SLEEP_MS);
            replyPendingSince = System.currentTimeMillis();
        } catch (Exception e) {
            e.printStackTrace();
            return -10;
        }
        return 0;
    }

    public final int checkTimeout() {
        int result = 0;
        synchronized (mutex) {
            long now = System.currentTimeMillis();
            if (replyPendingSince > 0 && (now - replyPendingSince) > (long) REPLY_TIMEOUT_MS) {
                replyPendingSince = 0;
                // Example: with retryState at 4, a fifth expiry makes it 5, which is not below
                // MAX_RETRIES, so the caller gets -10 instead of 200.
                retryState++;
                if (retryState < MAX_RETRIES) {
                    resendInterval = 700L;
                    result = 200;
                } else {
                    result = -10;
                }
            }
            if (replyPendingSince == 0 && (now - lastSendTime) > resendInterval) {
                int rc = sendKeepAlive();
                if (rc == -10) {
                    return -10;
                }
            }
        }
        return result;
    }
}
