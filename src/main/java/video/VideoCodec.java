/*
 * Owns a video MediaCodec decoder that renders onto a Surface and keeps the flags that a decoding
 * thread uses. configure creates and starts the decoder with a 1920x1080 format and retries with
 * smaller input buffers when the codec rejects it. release clears running, joins decodeThread,
 * then stops and frees the codec. resetDecoder only sets needsFlush.
 */
package video;

import android.media.MediaCodec;
import android.media.MediaFormat;
import android.os.Build;
import android.view.Surface;

import java.io.IOException;
import java.nio.ByteBuffer;

import remote.display.StreamView;

public final class VideoCodec {
    public MediaCodec codec = null;
    public MediaFormat format;
    public String mimeType;

    public final StreamView playback;
    public final Surface outputSurface;

    public int width = 0;
    public int height = 0;
    public boolean highProfile;
    /**
     * Set only after a configure call succeeds; release calls stop only when it is true.
     */
    public boolean configured = false;
    public int inputIndex;
    public boolean inputReady;
    public int outputIndex;
    public boolean outputReady;
    public long frameDurationUs;
    public long presentationTimeUs;
    public int frameIndex;
    public byte[] scratch;
    public int scratchOffset;
    public boolean draining;
    public boolean closing;
    public final MediaCodec.BufferInfo bufferInfo;
    /**
     * release joins this thread, so it must be assigned whenever codec is non-null.
     */
    public Thread decodeThread = null;
    public int frameCount = 0;
    public int skipCount = 0;
    /**
     * Cleared by release to end decodeThread's work, and release never sets it back to true.
     */
    public boolean running = true;
    public boolean paused;

    // Decoder state kept by DecoderThread: the last codec config (cachedBytes, cachedRef bytes
    // long) is queued again after a flush.
    public byte[] cachedBytes = new byte[0];
    public int cachedRef;
    public boolean needsFlush;
    public boolean firstInput = true;
    public boolean ready;
    public boolean active;
    public boolean started;
    public int maxWidth;
    public int maxHeight;

    // Output loop state (androidx.activity.b kind 10).
    public MediaFormat outputFormat;
    public boolean formatReady;
    public long lastFrameTime;
    public int skipFrames;
    public long maxRenderTime;
    public boolean firstFrame = true;

    /**
     * The host restarted its stream: the codec is flushed before the next input and the cached
     * config is queued again.
     */
    public final void resetDecoder() {
        this.needsFlush = true;
    }


    /**
     * Does nothing when no codec exists. Clearing running before the join lets decodeThread leave
     * its loop, and a stop failure from a codec that is not executing is ignored. inputReady,
     * outputReady and the counters then return to their constructor values so configure can run
     * again.
     */
    public final void release() {
        if (this.codec != null) {
            this.running = false;

            try {
                this.decodeThread.join();
                this.decodeThread = null;
            } catch (InterruptedException e) {
                System.out.getClass();
            }

            if (this.configured) {
                try {
                    this.codec.stop();
                } catch (IllegalStateException e) {
                    System.out.getClass();
                }
            }

            this.codec.release();
            this.codec = null;
            this.active = false;
            this.inputReady = true;
            this.outputReady = true;
            this.presentationTimeUs = 0L;
            this.frameIndex = 0;
            this.scratchOffset = 0;
            this.draining = false;
        }

    }

    /**
     * A new instance has no codec yet, because the field starts as null, so the surface and
     * initial state are stored here and configure creates the decoder.
     */
    public VideoCodec(Surface outputSurface, StreamView playback, int width, int height) {
        this.mimeType = "video/avc";
        this.highProfile = false;
        this.playback = playback;

        synchronized(this) {
            System.out.getClass();
            if (this.codec == null) {
                this.outputSurface = outputSurface;
            } else {
                this.codec.stop();
                this.outputSurface = outputSurface;

                try {
                    this.configure(this.mimeType, this.highProfile);
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }

        this.bufferInfo = new MediaCodec.BufferInfo();
        this.inputReady = true;
        this.outputReady = true;
        this.paused = false;
        this.inputIndex = 0;
        this.outputIndex = 0;
        this.presentationTimeUs = 0L;
        this.frameIndex = 0;
        this.scratch = java.nio.ByteBuffer.allocate(4096).array();
        this.scratchOffset = 0;
        this.draining = false;
        this.closing = false;
        this.width = width;
        this.height = height;
    }

    /**
     * Any existing codec is stopped and released first, so each call builds a new decoder for
     * mimeType.
     */
    public final void configure(String mimeType, boolean highProfile) throws IOException {
        if (this.codec != null) {
            this.codec.stop();
            this.codec.release();
            this.codec = null;
        }

        this.mimeType = mimeType;
        this.highProfile = highProfile;
        if (this.codec == null) {
            this.codec = MediaCodec.createDecoderByType(mimeType);
        }

        this.format = MediaFormat.createVideoFormat(this.mimeType, 1920, 1080);
        // 8 MiB is the first maximum input size tried, and the catch blocks step down to 4, 2 and
        // 1 MiB.
        format.setInteger(MediaFormat.KEY_MAX_INPUT_SIZE, 1024 * 1024 * 8);
        this.format.setInteger("width", 1920);
        this.format.setInteger("height", 1080);
        if (highProfile) {
            this.format.setInteger("profile", 4096);
        }

        // The low-latency and frame-drop keys are added only at API level 30 and 31 or above, and
        // only in the first attempt, since the first retry rebuilds the format without them.
        if (Build.VERSION.SDK_INT >= 30) {
            this.format.setInteger("low-latency", 1);
        }
        if (Build.VERSION.SDK_INT >= 31) {
            this.format.setInteger("allow-frame-drop", 1);
        }
        try {
            this.codec.configure(this.format, this.outputSurface, null, 0);
        } catch (MediaCodec.CodecException e0) {
            // Retry with a smaller max input size
            this.format = MediaFormat.createVideoFormat(this.mimeType, 1920, 1080);
            format.setInteger(MediaFormat.KEY_MAX_INPUT_SIZE, 1024 * 1024 * 4);
            this.format.setInteger("width", 1920);
            this.format.setInteger("height", 1080);
            if (highProfile) {
                this.format.setInteger("profile", 4096);
            }
            try {
                // If this 4 MiB attempt fails, the same rebuilt format is tried again at 2 MiB and
                // then at 1 MiB.
                this.codec.configure(this.format, this.outputSurface, null, 0);
            } catch (MediaCodec.CodecException e1) {
                // Retry with a smaller max input size
                format.setInteger(MediaFormat.KEY_MAX_INPUT_SIZE, 1024 * 1024 * 2);
                try {
                    this.codec.configure(this.format, this.outputSurface, null, 0);
                } catch (MediaCodec.CodecException e2) {
                    // Retry with a smaller max input size
                    format.setInteger(MediaFormat.KEY_MAX_INPUT_SIZE, 1024 * 1024);
                    try {
                        this.codec.configure(this.format, this.outputSurface, null, 0);
                    } catch (MediaCodec.CodecException e3) {
                        return; // Exit if all configurations fail
                    }
                }
            }
        } catch (IllegalArgumentException e) {
            return; // Exit if configuration fails
        }
        // Reached only when one configure attempt succeeded. A failed call returns earlier,
        // leaving configured and active as they were and the new codec created but not started.
        this.configured = true;
        // start comes after configured is set to true, so release will still try to stop the codec
        // if start throws.
        this.codec.start();
        this.active = true;
    }
}
