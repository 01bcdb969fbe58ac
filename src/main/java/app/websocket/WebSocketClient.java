package app.websocket;

import android.os.Handler;
import android.os.HandlerThread;

import java.io.IOException;
import java.io.OutputStream;
import java.net.Socket;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;

/**
 * A WebSocket client (RFC 6455) for text messages. WebSocketRunnable, run on `thread`, opens the
 * connection and reads; messages are written from the handler's thread. Disconnect is
 * TaskRunner(26) posted to the handler.
 */
public class WebSocketClient {
    public final URI uri;
    public RelayListener listener;
    public Thread thread;
    public Socket socket;
    public final Handler handler;
    public boolean connected;
    final SecureRandom random = new SecureRandom();

    public WebSocketClient(URI uri, RelayListener listener) {
        this.uri = uri;
        this.listener = listener;
        HandlerThread handlerThread = new HandlerThread("websocket-thread");
        handlerThread.start();
        this.handler = new Handler(handlerThread.getLooper());
    }

    /** Queues a text message; throws IllegalStateException when not connected. */
    public void send(String message) {
        if (!connected) {
            throw new IllegalStateException("not connected");
        }
        final byte[] frame = frame(1, message.getBytes(StandardCharsets.UTF_8));
        handler.post(new Runnable() {
            @Override
            public void run() {
                write(frame);
            }
        });
    }

    /** Writes a whole frame; a failure goes to the listener. */
    final synchronized void write(byte[] frame) {
        try {
            Socket s = socket;
            if (s == null) {
                return;
            }
            OutputStream out = s.getOutputStream();
            out.write(frame);
            out.flush();
        } catch (IOException e) {
            RelayListener l = listener;
            if (l != null) {
                l.notifyFailure(e);
            }
        }
    }

    /** A final, masked client frame with the given opcode. */
    final byte[] frame(int opcode, byte[] payload) {
        int length = payload.length;
        int header = length < 126 ? 2 : length < 65536 ? 4 : 10;
        byte[] frame = new byte[header + 4 + length];
        frame[0] = (byte) (0x80 | opcode);
        if (length < 126) {
            frame[1] = (byte) (0x80 | length);
        } else if (length < 65536) {
            frame[1] = (byte) (0x80 | 126);
            frame[2] = (byte) (length >> 8);
            frame[3] = (byte) length;
        } else {
            frame[1] = (byte) (0x80 | 127);
            for (int i = 0; i < 8; i++) {
                frame[2 + i] = (byte) ((long) length >> (56 - 8 * i));
            }
        }
        byte[] mask = new byte[4];
        random.nextBytes(mask);
        System.arraycopy(mask, 0, frame, header, 4);
        for (int i = 0; i < length; i++) {
            frame[header + 4 + i] = (byte) (payload[i] ^ mask[i & 3]);
        }
        return frame;
    }
}
