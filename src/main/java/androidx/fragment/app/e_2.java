package androidx.fragment.app;

import app.relay.PacketQueue;
import app.relay.RawDataMessage;
import app.relay.RelayClient2;
import app.relay.SecureTransport;

/**
 * Kind 0: the sink for frames from the host (RelayClient2.hostFragment). A frame is a keepalive
 * (first byte 0xFC), a secure message (0xFD, decrypted by the client's SecureTransport and
 * passed on as message 16), or media: whole 512-byte blocks that go to the packet ring read by
 * video.PacketReader.
 */
public final class e_2 implements Runnable {
    public final int kind;
    public Object c;
    public final RelayClient2 client;
    public final PacketQueue queue;

    public e_2(RelayClient2 client, PacketQueue queue) {
        this.kind = 0;
        this.client = client;
        this.queue = queue;
    }

    /**
     * Kinds 27 and 28, StartupTask's chain for the CLOSE_SYSTEM_DIALOGS broadcast (home or recents
     * key): kind 28 (c first false, then the kind 27 task) runs c; kind 27 (c the StartupTask)
     * lets the activity go to picture-in-picture (UiActionTask 12).
     */
    public e_2(int kind, Object c) {
        this.kind = kind;
        this.c = c;
        this.client = null;
        this.queue = null;
    }

    @Override
    public void run() {
        switch (this.kind) {
            case 27: {
                com.rennezo.alrevel.ARC2 activity = ((app.remote.StartupTask) this.c).activity;
                activity.runOnUiThread(new app.remote.UiActionTask(activity, 12));
                break;
            }
            case 28:
                ((Runnable) this.c).run();
                break;
            default:
                break;
        }
    }

    /** Takes len bytes of a frame at off in buf; channel is 1 for frames from the host. */
    public void takeFrame(byte[] buf, int channel, int len, int off) {
        if (len <= 0) {
            return;
        }
        int type = buf[off] & 0xff;
        if (type == 0xFC) {
            return;
        }
        if (type == 0xFD) {
            SecureTransport st = this.client.channel;
            if (st != null) {
                RawDataMessage msg = st.decodeMessage(buf, off, len);
                if (msg != null) {
                    this.client.forwardPacket(msg.data, msg.length);
                }
            }
            return;
        }
        if (this.queue != null && (len & 0x1FF) == 0) {
            this.queue.put(buf, off, len);
            SecureTransport st = this.client.channel;
            if (st != null) {
                st.processStream(buf, len, off);
            }
        }
    }

    /** Ends the stream: media still queued is dropped. */
    public void endStream() {
        if (this.queue != null) {
            this.queue.clear();
        }
    }
}
