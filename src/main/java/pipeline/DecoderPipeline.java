package pipeline;

import video.DecoderSlot;
import video.DecoderThread;
import video.PacketReader;
import video.VideoCodec;

/**
 * The decoding pipeline of one stream (StreamView.decoder): the video codec, the audio slots,
 * the packet reader and the decrypting decoder thread.
 */
public final class DecoderPipeline {
    public Object codec;
    public DecoderSlot[] slots;
    public PacketReader reader;
    public DecoderThread decoderThread;

    /** Stops the threads in the order data flows through them and frees the codecs. */
    public void release() {
        if (this.reader != null) {
            this.reader.running = false;
            join(this.reader);
            this.reader = null;
        }
        if (this.decoderThread != null) {
            this.decoderThread.running = false;
            join(this.decoderThread);
            this.decoderThread = null;
        }
        if (this.codec != null) {
            ((VideoCodec) this.codec).release();
            this.codec = null;
        }
        if (this.slots != null) {
            for (int i = 0; i < this.slots.length; i++) {
                DecoderSlot slot = this.slots[i];
                if (slot != null) {
                    slot.running = false;
                    join(slot);
                    this.slots[i] = null;
                }
            }
        }
    }

    private static void join(Thread t) {
        try {
            t.join(2000);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
    }
}
