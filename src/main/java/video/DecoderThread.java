package video;

import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.util.Range;

import com.rennezo.alrevel.ARC2;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.concurrent.Semaphore;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.ShortBufferException;
import javax.crypto.spec.SecretKeySpec;

import app.relay.RelayClient2;
import app.relay.RelayClient3;
import app.relay.SecureTransport;

import app.remote.PrefsStore;
import app.remote.StateTask;
import app.remote.TouchState;
import app.remote.RemoteSession;
import app.remote.UiActionTask2;
import app.remote.UiUpdateTask;

import remote.display.DecoderGlobals;
import remote.display.StreamView;

public final class DecoderThread extends Thread {

    // ── Statistics ────────────────────────────────────────────

    public static long decryptedBytes;
    public long bytesReceived;
    public long framesDecoded;
    public long startTime;

    // ── Pipeline state set up by StreamView.startDecoding ─────

    public byte[] iv;
    public boolean outputConfigured;
    public boolean keyFrameSeen;
    public boolean firstFrame;
    public boolean paused;
    public int lastIndex;
    public int bufferCount;
    public int queueDepth;

    // ── Synchronization ───────────────────────────────────────

    public boolean running;
    /**
     * Becomes true once a codec-config video frame has been dispatched; until then non-config
     * video, audio, cursor image and cursor position payloads are dropped, and a stream restart
     * clears it again.
     */
    public boolean decodingStarted;
    /**
     * When true, the next video frame's first block fixes timeBaseMs; set after decoder creation
     * and on every resync.
     */
    public boolean needsTimebase;
    /**
     * Set when a first block arriving while the time base is pending carries a timestamp of
     * exactly 1; it enables the lag watchdog in decodeBlocks and nothing here clears it.
     */
    public boolean seenMarker;
    /**
     * Frame timestamp divided by 1,000,000 at the frame that fixed the time base; later frames
     * measure frameTimeMs from it.
     */
    public long timeBaseMs;
    /**
     * Wall-clock time the current video frame's first block arrived (its slot's firstSeenMs),
     * copied in run just before decodeBlocks for the lag formula.
     */
    public long frameStartMs;
    /**
     * Wall-clock reference for the previous frame in the lag formula: run stores the frame start
     * after each decode, and time-base or restart handling sets it to now.
     */
    public long lastFrameTimeMs;
    /**
     * frameTimeMs of the previous watched frame; zero means there is no previous frame, which
     * forces the lag to 0.
     */
    public long prevFrameTs;

    // ── Resync / stall detection ──────────────────────────────

    public boolean resyncPending;
    /**
     * Wall-clock time a stall was flagged, or 0 when no stall is open; set by the lag watchdog or
     * by a frame left incomplete for over 500 ms.
     */
    public long stallSince;
    /**
     * How long an open stall lasts before decodeBlocks reports recovery; 0 disables that check.
     */
    public long stallTimeoutMs;
    /**
     * -1 while adaptive mode waits to align on a fragment-0 block, otherwise a counter stepping
     * through 0..3 after each released frame.
     */
    public int gopIndex;
    /**
     * Selects the stricter recovery policy, in which incomplete or failed frames drop back to GOP
     * alignment instead of carrying on.
     */
    public boolean adaptive;

    // ── Sinks ──────────────────────────────────────────────────

    public int sinkMask;
    /**
     * Every stream event is raised by casting this to ARC2, so it must be that type before any
     * event fires; the relay hand-off in run also requires it to be non-null.
     */
    public StreamListener listener;
    public StreamView status;

    // ── Codecs ────────────────────────────────────────────────

    public VideoCodec videoCodec;

    /**
     * Per-stream decoders for queueInput, indexed 0..5 and created on first use; the array itself
     * must already exist with at least six entries.
     */
    public DecoderSlot[] decoderSlots;

    /**
     * Counts slot-0 payloads and stops at 11; other slots receive nothing until it reaches 10.
     */
    public long warmupCount;

    // ── Reassembly buffers ────────────────────────────────────

    public byte[] videoFrameBuffer;
    public byte[] audioPayload;
    public byte[] audioBlocks;
    public byte[] audio2Payload;
    public byte[] audio2Blocks;
    /**
     * Indexed by audio channel 0..3.
     */
    public ByteBuffer[] channelBuffers;
    public byte[][] channelPayloads;
    public byte[][] channelBlocks;
    public byte[] cursorPayload;
    public byte[] cursorBlocks;
    public byte[] positionPayload;
    public byte[] auxPayload;

    public int slotCount;
    /**
     * Reassembly slots for video frames; a slot with a null buffer is free.
     */
    public FrameBuffer[] frameSlots;

    /**
     * Copies one payload into the MediaCodec of decoder slot slotIndex, creating the slot from
     * status on first use. decodeBlocks calls it with slot 0 for stream 2, slot 1 for stream 16
     * and subType + 2 for stream 32, so channel subTypes 0..3 land in slots 2..5. It blocks,
     * retrying every millisecond, until an input buffer frees up, the codec throws
     * IllegalStateException (the payload is dropped) or running goes false.
     */
    public final void queueInput(byte[] data, int length, long presentationTimeUs, int slotIndex) {
        final DecoderSlot[] slots = decoderSlots;
        // Slots run 0..5; a stream-32 payload with subType 4 or more maps past the end and is
        // dropped here.
        if (slotIndex >= 6) {
            return;
        }
        // warmupCount rises with each slot-0 payload until it reaches 11, then stays there.
        if (slotIndex == 0) {
            if (warmupCount <= 10) {
                warmupCount++;
            }
        }
        // Other slots stay silent for the first 10 slot-0 payloads: with warmupCount at 9, a
        // slot-1 payload is still dropped.
        if(slotIndex != 0) {
            if(warmupCount < 10) {
                return;
            }
        }
        if(slots[slotIndex] == null) {
            StreamView view = status;
            slots[slotIndex] = new DecoderSlot(view, slotIndex);
        }
        for(;;) {
            DecoderSlot slot = slots[slotIndex];
            try {
                // Waits at most 1000 microseconds for a free input buffer; a negative result falls
                // through to the retry below.
                int dequeueResult = slot.codec.dequeueInputBuffer(1000);
                if(dequeueResult >= 0) {
                    if (slot.needsTimestampReset) {
                        slot.needsTimestampReset = false;
                    }
                    ByteBuffer inputBuffer = slot.codec.getInputBuffer(dequeueResult);
                    // Clearing resets position and limit so the put starts at 0 whatever the
                    // buffer held before.
                    inputBuffer.clear();
                    inputBuffer.put(data, 0, length);
                    slot.codec.queueInputBuffer(dequeueResult, 0, length, presentationTimeUs, 0);
                    inputBuffer.clear();
                    return;
                }
            } catch (IllegalStateException ignored) {
                // An IllegalStateException from the codec drops this payload and returns at once.
                return;
            }
            // Checked only after a failed dequeue, so shutdown ends the wait within about one
            // retry.
            if(!running) {
                return;
            }
            try {
                sleep(1);
            } catch (InterruptedException ignored) {
            }
        }
    }
    /**
     * Used with doFinal on every block, so each block's whole 16-byte units are processed as one
     * separate operation under the cipher's current setup.
     */
    public Cipher cipher;
    public SecretKeySpec keySpec;
    // Temp state for tail decryption
    public byte[] tailKey;

    // Scratch buffers
    public byte[] decryptOutput;   // Reusable output buffer for decryption
    public byte[] spareBuffer;
    /**
     * Tail bytes after the last whole 16-byte unit are XORed with tailKey only when this is 32.
     */
    public int keyLength;

    /**
     * Decrypts in place the payload of the 512-byte block starting at blockOffset. The whole
     * 16-byte units go through the cipher into decryptOutput and are copied back, and the leftover
     * tail is XORed with tailKey when keyLength is 32. decryptOutput must hold at least 496 bytes
     * and tailKey at least 8, the largest whole-unit and tail sizes computed below. Header bytes
     * stay untouched, so flags and indexes can still be read afterward.
     */
    public final void decryptBlock(byte[] data, int blockOffset) {
        // Reusable output buffer (avoid allocation per packet)
        byte[] output = decryptOutput;

        // Step 1: Determine payload offset
        // Byte 3: flags — bit 0 = first packet of frame
        int afterHeader;
        int readOffset;
        // Only first blocks carry the 14 extra header bytes (subType, payload size and timestamp),
        // so for them the decrypted region starts later.
        boolean isFirstPacket = (data[blockOffset+ 3] & 0x01) != 0;
        if (isFirstPacket) {
            afterHeader = 24;
            readOffset = 24;
        } else {
            afterHeader = 10;
            readOffset = 10;
        }

        // Step 2: Payload runs from byte 10/24 to the end of the 512-byte block
            readOffset += blockOffset;
            // afterHeader now holds the payload length: 488 for a first block, 502 for any other.
            afterHeader = 512 - afterHeader;

            // Step 3: Split the payload into whole 16-byte cipher blocks and a tail
            int splitOffset;
            int blockLen;

            // For 488 this gives 480 whole bytes and an 8-byte tail; for 502 it gives 496 and a
            // 6-byte tail.
            splitOffset = afterHeader >> 4 << 4;  // round down to 16-byte boundary
            blockLen = afterHeader & 0xF;                   // tail bytes

            // Step 4: Decrypt
            decryptedBytes += 512;

            try {
                // Results land at the start of output and reach data only through the copy-back at
                // the end.
                cipher.doFinal(data, readOffset, splitOffset, output);

                // Step 5: Handle tail bytes (payload not multiple of 16)
                if (blockLen != 0) {

                    if (keyLength == 32) {
                        // XOR tail with the tail key
                        for (int i = 0; i < blockLen; i++) {
                            // The tail sits right after the whole units; for a non-first block at
                            // offset 0 it is data[506..511].
                            data[readOffset + splitOffset + i] ^= tailKey[i];
                        }
                    }
                }
            } catch (ShortBufferException e) {
                e.printStackTrace();
            } catch (IllegalBlockSizeException e) {
                e.printStackTrace();
            } catch (BadPaddingException e) {
                e.printStackTrace();
            }
        // Step 6: Copy decrypted output back to payload location
        System.arraycopy(output, 0, data, readOffset, splitOffset);
    }



    /**
     * Walks blockCount consecutive 512-byte blocks of one frame, stops at the first gap, and
     * copies their payloads into targetBuffer. When the block flagged last is reached and the
     * declared size is positive, the payload is dispatched by dataType: 1 video, 2/16/32
     * queueInput slots, 8 cursor image, 64 cursor position or display info. Processed blocks get
     * their marker byte zeroed, as do the remaining ones after a gap, so a reused reorder buffer
     * reads as empty. Returns false on a missing or misplaced block, or when the video decoder
     * cannot be created or is no longer ready.
     */
    public final boolean decodeBlocks(byte[] data, int blockCount, byte[] targetBuffer, int dataType, boolean enableStallDetect) {
        // Starts at -1 so the first block must have fragment index 0.
        int prevFragmentId = -1;      // fragment index of the previous block
        int firstFrameId = 0;         // frame id of the first block
        int payloadSize = 0;          // total payload size announced by the first block
        int targetOffset = 0;         // write offset into targetBuffer
        boolean configFrame = false;  // flag bit 2: codec config data
        boolean hasKeyFrame = false;  // flag bit 3: key frame
        long startTime = 0;           // presentation time from [16..23]
        long frameTimeMs = 0;         // presentation time relative to the time base (ms)
        boolean complete = true;

        // ── Process each 512-byte block ──
        int i = 0;
        for (; i < blockCount; i++) {
            // Block i starts at i * 512, the shift by 9.
            int blockBase = i << 9;

            int marker = data[blockBase] & 0xFF;   // non-zero while the block holds data
            // Fragment index and frame id are 16-bit little-endian; for example, bytes 0x03 0x01
            // give 259.
            int fragmentIndex = (data[blockBase + 4] & 0xFF) | (data[blockBase + 5] & 0xFF) << 8;
            int frameId = (data[blockBase + 8] & 0xFF) | (data[blockBase + 9] & 0xFF) << 8;
            if (i == 0) {
                firstFrameId = frameId;
            }
            byte flags = data[blockBase + 3];
            int subType = data[blockBase + 10] & 0xFF | (data[blockBase + 11] & 0xFF) << 8;

            // Stop at the first missing, out-of-order or foreign block
            if (marker == 0 || prevFragmentId + 1 != fragmentIndex || firstFrameId != frameId) {
                complete = false;
                break;
            }

            boolean firstPacket = (flags & 0x01) != 0;
            int headerSize;
            if (firstPacket) {
                // Config and key flags are read only for video; for other types they stay false.
                if (dataType == 1) {
                    configFrame = (flags & 0x04) != 0;
                    hasKeyFrame = (flags & 0x08) != 0;
                }
                // Declared payload size, 32-bit little-endian, counted across all blocks of the
                // frame; the last block copies only what remains of it.
                payloadSize = (data[blockBase + 12] & 0xFF) |
                        (data[blockBase + 13] & 0xFF) << 8 |
                        (data[blockBase + 14] & 0xFF) << 16 |
                        (data[blockBase + 15] & 0xFF) << 24;
                // 64-bit little-endian timestamp, also passed unchanged as the presentation time
                // to the video MediaCodec and to queueInput.
                startTime = (data[blockBase + 16] & 0xFFL) |
                        (data[blockBase + 17] & 0xFFL) << 8 |
                        (data[blockBase + 18] & 0xFFL) << 16 |
                        (data[blockBase + 19] & 0xFFL) << 24 |
                        (data[blockBase + 20] & 0xFFL) << 32 |
                        (data[blockBase + 21] & 0xFFL) << 40 |
                        (data[blockBase + 22] & 0xFFL) << 48 |
                        (data[blockBase + 23] & 0xFFL) << 56;
                if (dataType == 1) {
                    // seenMarker can only be set while the time base is still pending, that is, on
                    // the first frame after a reset.
                    if (needsTimebase && startTime == 1) {
                        seenMarker = true;
                    }

                    if (needsTimebase) {
                        needsTimebase = false;
                        // The division brings the timestamp to the scale of timeBaseMs:
                        // 5,000,000,000 gives 5000, and a later frame at 5,033,000,000 then gets
                        // frameTimeMs 33.
                        timeBaseMs = startTime / 1_000_000;
                        prevFrameTs = 0;
                        lastFrameTimeMs = System.currentTimeMillis();
                    }

                    if (!needsTimebase) {
                        // Always runs, since the branch above clears needsTimebase, so the frame
                        // that fixes the time base gets frameTimeMs 0.
                        frameTimeMs = startTime / 1_000_000 - timeBaseMs;
                    }
                }

                // A first block resets targetOffset, so a frame's payload always begins at
                // targetBuffer[0].
                headerSize = 24;
                targetOffset = 0;
            } else {
                headerSize = 10;
            }

            if (dataType == 1) {
                // Stream restart requested by the sender
                if (videoCodec.codec != null && (flags & 0x80) != 0 && firstPacket) {
                    // Bit 0x80 on a first block with a live codec resets the decoder.
                    // decodingStarted goes false, so only a codec-config frame is queued until
                    // setup happens again. In run the same bit serves as the epoch.
                    videoCodec.resetDecoder();
                    decodingStarted = false;
                    prevFrameTs = 0;
                    lastFrameTimeMs = System.currentTimeMillis();
                }

                // Bit 0x40 or bit 0x10 selects HEVC, and only bit 0x10 also asks for HDR; with
                // neither, AVC is used.
                boolean isHevc = (flags & 0x40) != 0 || (flags & 0x10) != 0;

                // The decoder is created by the first video block seen with no codec, and its type
                // is fixed from that block's flags.
                if (videoCodec.codec == null) {
                    String decoderType = isHevc ? "video/hevc" : "video/avc";
                    boolean isHdr = isHevc && (flags & 0x10) != 0; // HDR encoding

                    boolean isDecoderOk = true;
                    int decoderWidth = videoCodec.width;
                    int decoderHeight = videoCodec.height;
                    StreamView view = videoCodec.playback;

                    try {
                        // A nonzero maxWidth means limits were probed earlier, so the size is
                        // checked against them without creating a probe codec.
                        if (videoCodec.maxWidth != 0) {
                            isDecoderOk = decoderWidth <= videoCodec.maxWidth &&
                                    decoderHeight <= videoCodec.maxHeight;
                        } else {
                            // Probe decoder used only to read capabilities; it is released in the
                            // finally even when a query throws.
                            MediaCodec probe = MediaCodec.createDecoderByType(decoderType);
                            try {
                            MediaCodecInfo codecInfo = probe.getCodecInfo();

                            for (int k = 0; k < codecInfo.getSupportedTypes().length; k++) {
                            }

                            Range<Integer> heightRange;
                            Range<Integer> maxWidthRange;

                            heightRange = codecInfo.getCapabilitiesForType(decoderType)
                                    .getVideoCapabilities().getSupportedHeights();
                            // With a known height, the width must lie in the range the codec
                            // supports for that height; with height 0 or less, the size counts as
                            // supported.
                            if (decoderHeight > 0) {
                                maxWidthRange = codecInfo.getCapabilitiesForType(decoderType)
                                        .getVideoCapabilities().getSupportedWidthsFor(decoderHeight);
                                if (maxWidthRange.contains(decoderWidth)) {
                                    isDecoderOk = true;
                                } else {
                                    isDecoderOk = false;
                                }
                            }

                            // Caches the largest supported height and the largest width for
                            // min(height limit, 2160), so a 4096 height limit looks up widths for
                            // 2160; both are then published to the view.
                            videoCodec.maxHeight = Integer.parseInt(heightRange.getUpper().toString());
                            videoCodec.maxWidth = Integer.parseInt(
                                    codecInfo.getCapabilitiesForType(decoderType)
                                            .getVideoCapabilities()
                                            .getSupportedWidthsFor(Math.min(videoCodec.maxHeight, 2160))
                                            .getUpper().toString());

                            view.maxDecoderWidth = videoCodec.maxWidth;
                            view.maxDecoderHeight = videoCodec.maxHeight;
                            } finally {
                                probe.release();
                            }
                        }

                    } catch (IOException | IllegalArgumentException e) {
                        // An unknown type or a rejected size query counts as an unusable decoder.
                        isDecoderOk = false;
                    }

                    // Failure is recorded both globally and on the activity before the method
                    // returns false.
                    if (!isDecoderOk) {
                        DecoderGlobals.viewport.decoderSupported = false;
                        view.remoteActivity.decoderFailed = true;
                    }
                    videoCodec.ready = isDecoderOk;

                    if (videoCodec.ready) {
                        try {
                            videoCodec.configure(decoderType, isHdr);         // create MediaCodec
                            videoCodec.started = true;
                            videoCodec.decodeThread = new Thread(new androidx.activity.b(10, videoCodec));
                            videoCodec.decodeThread.start();
                        } catch (IOException e) {
                            // A configure failure leaves ready false, which makes the check below
                            // return false.
                            videoCodec.ready = false;
                        }
                    }

                    if (!videoCodec.ready) {
                        return false;  // decoder init failed → signal caller
                    }
                    // Forces the next frame's first block to fix a new time base.
                    needsTimebase = true;
                }
            }

            // ── Extract payload from block ──
            if ((flags & 0x02) != 0) {
                // Last block of the frame — copy the remaining payload
                int writeLen = payloadSize - targetOffset;
                // writeLen is what is left of the declared size: payloadSize 1000 after a 488-byte
                // first block and a 502-byte middle block leaves 10. Nothing is copied for a zero
                // or negative remainder.
                if (writeLen > 0) {
                    int srcOffset = blockBase + headerSize;
                    // The copy is skipped rather than reading past the end of the source array.
                    if (srcOffset + writeLen <= data.length) {
                        System.arraycopy(data, srcOffset, targetBuffer, targetOffset, writeLen);
                    }
                }

                // Dispatch the complete payload
                if (payloadSize > 0) {

                    if (dataType == 1) {
                        // Non-config video is dropped until a codec-config frame has been
                        // dispatched.
                        if (configFrame || decodingStarted) {
                            // ── Progress watchdog ──
                            if (seenMarker) {
                                long lag;
                                // lag is the wall-clock gap between frame starts minus the
                                // timestamp gap: frames 33 apart in timestamps whose first blocks
                                // arrive 400 ms apart give 367.
                                if (prevFrameTs != 0 && lastFrameTimeMs != 0) {
                                    lag = frameStartMs - lastFrameTimeMs - (frameTimeMs - prevFrameTs);
                                } else {
                                    lag = 0;
                                }
                                // Recorded for the next frame's lag, whether or not a stall is
                                // reported.
                                prevFrameTs = frameTimeMs;

                                // A stall opens only when none is open. A lag of 367 gives a 1101
                                // ms timeout, and any lag above 3333 is capped at 10,000 ms; event
                                // 2 reports it.
                                if (lag > 300 && stallSince == 0) {
                                    stallSince = System.currentTimeMillis();
                                    stallTimeoutMs = Math.min(lag * 3, 10000);

                                    ((ARC2) listener).onStreamEvent(2);
                                }
                                // Auto-recover after stall timeout
                                if (stallTimeoutMs > 0 && stallSince != 0 &&
                                        System.currentTimeMillis() - stallSince > stallTimeoutMs) {
                                    // Once the timeout has elapsed (checked only when a later
                                    // frame arrives), the stall closes and event 3 is raised.
                                    stallSince = 0;
                                    stallTimeoutMs = 0;
                                    ((ARC2) listener).onStreamEvent(3);
                                }
                            }

                            // Keyframe wait confirmed
                            if (resyncPending && hasKeyFrame) {
                                ((ARC2) listener).onStreamEvent(0);
                            }

                            // Block-and-retry queue input
                            if (enableStallDetect) {
                                // Fail-fast on codec death
                                if (!videoCodec.ready) {
                                    // A decoder already marked not ready fails the frame at once,
                                    // which in adaptive mode makes run start a resync.
                                    return false;
                                }
                                // Retries every millisecond until the payload is queued, running
                                // goes false or the decoder stops being ready. Out-of-order
                                // frames, where enableStallDetect is false, never reach this loop.
                                do {
                                    boolean queued;
                                    // With no codec or an inactive one, the frame counts as not
                                    // queued and the loop keeps waiting.
                                    if (videoCodec.codec != null && videoCodec.active) {
                                        // Codec config identical to the cached one is not queued again
                                        boolean isDuplicateConfig = configFrame && videoCodec.cachedRef != 0 &&
                                                videoCodec.cachedRef == payloadSize &&
                                                Arrays.equals(Arrays.copyOfRange(videoCodec.cachedBytes, 0, payloadSize),
                                                        Arrays.copyOfRange(targetBuffer, 0, payloadSize));
                                        // An identical repeat of the cached config (same size,
                                        // same bytes) counts as queued without using a codec
                                        // buffer.
                                        if (isDuplicateConfig) {
                                            queued = true;
                                        } else {
                                            try {
                                                if (videoCodec.needsFlush) {
                                                    // After the flush, the cached config is queued ahead
                                                    // of the frame with flag 2
                                                    // (BUFFER_FLAG_CODEC_CONFIG) and time 0; if no
                                                    // buffer frees within 4000 microseconds, it is
                                                    // skipped for this flush.
                                                    videoCodec.codec.flush();
                                                    videoCodec.needsFlush = false;

                                                    // Queue cached codec config after flush
                                                    int flushIdx = videoCodec.codec.dequeueInputBuffer(4000);
                                                    if (flushIdx >= 0) {
                                                        ByteBuffer flushBuf = videoCodec.codec.getInputBuffer(flushIdx);
                                                        flushBuf.clear();
                                                        flushBuf.put(videoCodec.cachedBytes, 0, videoCodec.cachedRef);
                                                        videoCodec.codec.queueInputBuffer(flushIdx, 0, videoCodec.cachedRef, 0, 2);
                                                        flushBuf.clear();
                                                    }
                                                }

                                                // Waits up to 4000 microseconds; a negative index
                                                // leaves queued false and the outer loop retries.
                                                int idx = videoCodec.codec.dequeueInputBuffer(4000);
                                                if (idx >= 0) {
                                                    if (videoCodec.firstInput) {
                                                        videoCodec.firstInput = false;
                                                    }

                                                    ByteBuffer buf = videoCodec.codec.getInputBuffer(idx);
                                                    buf.clear();
                                                    buf.put(targetBuffer, 0, payloadSize);
                                                    int bufferFlags = 0;
                                                    if (configFrame) {
                                                        // The config cache grows to fit a larger config and
                                                        // is never shrunk; it backs the duplicate check and
                                                        // the re-queue after a flush.
                                                        if (payloadSize > videoCodec.cachedBytes.length) {
                                                            videoCodec.cachedBytes = ByteBuffer.allocate(payloadSize).array();
                                                        }
                                                        System.arraycopy(targetBuffer, 0, videoCodec.cachedBytes, 0, payloadSize);
                                                        videoCodec.cachedRef = payloadSize;
                                                        bufferFlags = MediaCodec.BUFFER_FLAG_CODEC_CONFIG;
                                                    }
                                                    if (hasKeyFrame) bufferFlags |= MediaCodec.BUFFER_FLAG_KEY_FRAME;

                                                    videoCodec.codec.queueInputBuffer(idx, 0, payloadSize, startTime, bufferFlags);
                                                    buf.clear();
                                                    queued = true;
                                                } else {
                                                    queued = false;
                                                }
                                            } catch (IllegalStateException e) {
                                                queued = false;

                                                // A codec exception marks the decoder unusable. The
                                                // loop exits on the ready check, this frame still
                                                // returns its completeness, and the next video frame
                                                // fails at the ready check above.
                                                videoCodec.ready = false;
                                                StreamView view = videoCodec.playback;
                                                DecoderGlobals.viewport.decoderSupported = false;
                                                view.remoteActivity.decoderFailed = true;
                                            }
                                        }
                                    } else {
                                        queued = false;
                                    }
                                    if (queued) break;
                                    if (!running || !videoCodec.ready) break;
                                    try {
                                        sleep(1);
                                    } catch (InterruptedException ignored) {
                                    }
                                } while (true);
                            }
                        }

                        // Set even when the config frame was not queued, as for an out-of-order
                        // frame or after running went false.
                        if (configFrame) {
                            decodingStarted = true;
                        }

                    } else if (dataType == 2 || dataType == 16) {
                        // Audio waits for video decoding to start; stream 16 goes to slot 1 and
                        // stream 2 to slot 0.
                        if (decodingStarted) {
                            queueInput(targetBuffer, payloadSize, startTime, dataType == 16 ? 1 : 0);
                        }
                    } else if (dataType == 32) {
                        if (decodingStarted) {
                            // subType is read from bytes 10..11 of the block being processed, here
                            // the one flagged last; values 0..3 map to slots 2..5.
                            queueInput(targetBuffer, payloadSize, startTime, subType + 2);
                        }
                    } else if (dataType == 8) {
                        if (decodingStarted) {

                            ARC2 activity = (ARC2) listener;
                            TouchState cursor = activity.cursorView;
                            // A cursor image needs the 28-byte header; shorter payloads, a missing
                            // cursor view or a hidden cursor are ignored.
                            if (cursor != null && !activity.cursorHidden && payloadSize >= 28) {
                                int cursorMode = targetBuffer[0] & 0xFF |
                                        (targetBuffer[1] & 0xFF) << 8 |
                                        (targetBuffer[2] & 0xFF) << 16 |
                                        (targetBuffer[3] & 0xFF) << 24;
                                // bytes 4..11 are not used
                                int cursorWidth = targetBuffer[12] & 0xFF |
                                        (targetBuffer[13] & 0xFF) << 8 |
                                        (targetBuffer[14] & 0xFF) << 16 |
                                        (targetBuffer[15] & 0xFF) << 24;
                                int cursorHeight = targetBuffer[16] & 0xFF |
                                        (targetBuffer[17] & 0xFF) << 8 |
                                        (targetBuffer[18] & 0xFF) << 16 |
                                        (targetBuffer[19] & 0xFF) << 24;

                                cursor.origin[0] = targetBuffer[20] & 0xFF |
                                        (targetBuffer[21] & 0xFF) << 8 |
                                        (targetBuffer[22] & 0xFF) << 16 |
                                        (targetBuffer[23] & 0xFF) << 24;
                                cursor.origin[1] = targetBuffer[24] & 0xFF |
                                        (targetBuffer[25] & 0xFF) << 8 |
                                        (targetBuffer[26] & 0xFF) << 16 |
                                        (targetBuffer[27] & 0xFF) << 24;

                                // passThrough is true when settings.localCursor is off or
                                // remoteCursorForced is set, and it keeps shouldShow false.
                                boolean passThrough = !ARC2.settings.localCursor || activity.remoteCursorForced;

                                // In follow mode, mode 2 marks the cursor as captured, which also
                                // keeps shouldShow false.
                                if (activity.followCursorMode) {
                                    activity.cursorCaptured = cursorMode == 2;
                                }
                                // The UI task is posted only when the active state or shouldShow
                                // actually changes, not for every image.
                                if ((cursorMode == 1) != cursor.active ||
                                        (activity.followCursorMode && activity.cursorView.shouldShow != (!passThrough && !activity.cursorCaptured))) {
                                    activity.cursorCaptured = cursorMode == 2;
                                    activity.cursorView.active = cursorMode == 1;
                                    activity.cursorView.shouldShow = !passThrough && !activity.cursorCaptured;
                                    activity.runOnUiThread(new UiActionTask2(activity, 2));
                                }

                                if (cursorWidth > 0 && cursorHeight > 0) {
                                    // Holds the cursorUpdater lock while pixels and bitmapSize are
                                    // rewritten; the same object is then posted to the UI thread.
                                    synchronized (activity.cursorUpdater) {
                                        long pixelTotal = (long) cursorWidth * cursorHeight;
                                        int[] size = activity.cursorView.bitmapSize;
                                        // The pixel array is replaced only by a larger one, and
                                        // only for images under 256 by 256: going from 32 by 32 to
                                        // 48 by 48 allocates 2304 ints.
                                        if (pixelTotal > (long) size[0] * size[1] && cursorWidth < 256 && cursorHeight < 256) {
                                            activity.cursorPixels = new int[(int) pixelTotal];
                                        }
                                        // Pixels are copied only if they fit both the array and
                                        // the payload; a 32 by 32 image needs 28 + 1024 * 4 = 4124
                                        // bytes.
                                        if (activity.cursorPixels != null && pixelTotal <= activity.cursorPixels.length &&
                                                28L + pixelTotal * 4L <= Math.min(payloadSize, targetBuffer.length)) {
                                            int pixelCount = (int) pixelTotal;
                                            size[0] = cursorWidth;
                                            size[1] = cursorHeight;
                                            // Each pixel is four bytes assembled little-endian
                                            // into one int.
                                            for (int p = 0; p < pixelCount; p++) {
                                                activity.cursorPixels[p] = (targetBuffer[28 + p * 4] & 0xFF) |
                                                        (targetBuffer[29 + p * 4] & 0xFF) << 8 |
                                                        (targetBuffer[30 + p * 4] & 0xFF) << 16 |
                                                        (targetBuffer[31 + p * 4] & 0xFF) << 24;
                                            }
                                            activity.runOnUiThread(activity.cursorUpdater);
                                        }
                                    }
                                }
                            }
                        }
                    } else if (dataType == 64) {
                        if (subType == 1) {
                            if (decodingStarted) {
                                // Remote cursor position
                                ARC2 activity = (ARC2) listener;
                                int cursorX = targetBuffer[0] & 0xFF |
                                        (targetBuffer[1] & 0xFF) << 8 |
                                        (targetBuffer[2] & 0xFF) << 16 |
                                        (targetBuffer[3] & 0xFF) << 24;
                                int cursorY = targetBuffer[4] & 0xFF |
                                        (targetBuffer[5] & 0xFF) << 8 |
                                        (targetBuffer[6] & 0xFF) << 16 |
                                        (targetBuffer[7] & 0xFF) << 24;
                                int cursorMode = targetBuffer[8] & 0xFF |
                                        (targetBuffer[9] & 0xFF) << 8 |
                                        (targetBuffer[10] & 0xFF) << 16 |
                                        (targetBuffer[11] & 0xFF) << 24;
                                // Positions are applied only in mode 1 and strictly within ±16384
                                // on both axes; other messages are ignored.
                                if (cursorMode == 1 && cursorX > -16384 && cursorX < 16384 &&
                                        cursorY > -16384 && cursorY < 16384) {
                                    // A captured cursor keeps its visibility, and only the
                                    // position is updated.
                                    if (!activity.cursorCaptured) {
                                        boolean passThrough = !ARC2.settings.localCursor || activity.remoteCursorForced;
                                        if ((cursorMode == 1) != activity.cursorView.active ||
                                                activity.cursorView.shouldShow != !passThrough) {
                                            activity.cursorView.active = cursorMode == 1;
                                            activity.cursorView.shouldShow = !passThrough;
                                            activity.runOnUiThread(new UiActionTask2(activity, 3));
                                        }
                                    }
                                    float[] position = activity.cursorView.cursorPosition;
                                    position[0] = cursorX;
                                    position[1] = cursorY;
                                    // UiUpdateTask receives x and y as values, separately from the
                                    // shared position array written just above.
                                    activity.runOnUiThread(new UiUpdateTask(activity, cursorX, cursorY, 1));
                                }
                            }
                        } else if (subType == 2) {
                            // The PC's display: width, height, number of displays and flags (bit 0:
                            // it takes multitouch), 32-bit little-endian; StateTask 0 shows it
                            ARC2 activity = (ARC2) listener;
                            ByteBuffer display = ByteBuffer.wrap(targetBuffer).order(java.nio.ByteOrder.LITTLE_ENDIAN);
                            PrefsStore.defaultResolution[0] = display.getInt(0);
                            PrefsStore.defaultResolution[1] = display.getInt(4);
                            activity.displayCount = display.getInt(8);
                            ARC2.inputSettings.multitouchAvailable = (display.getInt(12) & 1) != 0;
                            activity.runOnUiThread(new StateTask(activity, true, 0));
                        }
                    }
                }
            } else {
                // More blocks coming — copy the whole block payload and continue
                int writeLen = 512 - headerSize;
                // A middle block contributes its whole payload: 502 bytes, or 488 for a first
                // block that is not also last.
                System.arraycopy(data, blockBase + headerSize, targetBuffer, targetOffset, writeLen);
                targetOffset += writeLen;
            }

            // Clear block header
            data[blockBase] = 0;
            // Fragment indexes must rise by exactly 1 from block to block.
            prevFragmentId = fragmentIndex;
        }

        // Cleanup remaining block headers
        for (; i < blockCount; i++) {
            // Blocks after a gap are marked empty too, so they cannot be taken as part of a later
            // frame.
            data[i << 9] = 0;
        }
        return complete;
    }

    // ── Threading ──────────────────────────────────────────────

    public PacketReader packetQueue; // Incoming packet queue

    /**
     * Allocates the reassembly buffers and frame slots and raises the thread priority, then loops.
     * Each turn measures the ring backlog under the lock, processes every whole 512-byte block of
     * one packet and advances the consumer index. With nothing pending it sleeps 1 ms and returns
     * once running is false, so running must already be true when the thread starts.
     */
    @Override
    public final void run() {

        // 8 MiB target for reassembled video payloads; each 131072-byte buffer holds 256 blocks of
        // 512, matching the fragmentIndex < 256 guards below.
        videoFrameBuffer = ByteBuffer.allocate(8388608).array();
        audioBlocks = ByteBuffer.allocate(131072).array();
        // Marker bytes start at 0, so every block of a reorder buffer reads as missing until it
        // arrives.
        for (int i = 0; i < 131072; i += 512) {
            audioBlocks[i] = 0;
        }
        audioPayload = ByteBuffer.allocate(131072).array();
        audio2Blocks = ByteBuffer.allocate(131072).array();
        for (int i = 0; i < 131072; i += 512) {
            audio2Blocks[i] = 0;
        }
        audio2Payload = ByteBuffer.allocate(131072).array();
        // Fills four entries of each channel array, so those arrays must already exist with at
        // least four entries.
        for (int i = 0; i < 4; i++) {
            channelBlocks[i] = ByteBuffer.allocate(131072).array();
            for (int j = 0; j < 131072; j += 512) {
                channelBlocks[i][j] = 0;
            }
            channelBuffers[i] = ByteBuffer.allocate(131072);
            channelPayloads[i] = channelBuffers[i].array();
        }
        cursorBlocks = ByteBuffer.allocate(131072).array();
        for (int i = 0; i < 131072; i += 512) {
            cursorBlocks[i] = 0;
        }
        cursorPayload = ByteBuffer.allocate(131072).array();
        positionPayload = ByteBuffer.allocate(512).array();
        auxPayload = ByteBuffer.allocate(512).array();

        // Performance priority
        android.os.Process.setThreadPriority(-19);

        // Frame reassembly
        slotCount = 4;
        // Four frame slots let several frames reassemble at once; a fifth concurrent sequence
        // forces a full flush.
        frameSlots = new FrameBuffer[4];
        for (int ii = 0; ii < slotCount; ii++) {
            FrameBuffer slot = new FrameBuffer();
            slot.buffer = null;
            slot.sequence = 0;
            slot.blockLimit = 0;
            slot.blockCount = 0;
            frameSlots[ii] = slot;
        }
        resyncPending = false;

        // Start of the current resync wait; event 1 is repeated every 2000 ms measured from here.
        long resetTimeMs = System.currentTimeMillis();

        int lastEpoch = -1;          // epoch bit of the last accepted video block
        int lastDecodedFrame = -1;   // frame sequence of the last decoded frame
        int lastFrameSeq = -1;       // frame sequence used for order checks

        while (true) {

            PacketReader queue = packetQueue;
            Semaphore queueLock = queue.lock;
            int pending = 0;
            // Only the two indexes are read under the lock; the packet itself is read afterward
            // without it.
            try {
                queueLock.acquire();
                // PacketReader fills its ring at its readIndex; this thread takes from its writeIndex.
                int writeIndex = queue.readIndex;
                int readIndex = queue.writeIndex;
                // Backlog in a 2048-entry ring: producer at 5 and consumer at 2040 give 2048 -
                // 2035 = 13.
                pending = writeIndex >= readIndex ? writeIndex - readIndex : 2048 - (readIndex - writeIndex);
                queueLock.release();
            } catch (InterruptedException e) {
            }

            // With running false, this turn falls to the idle branch and the thread returns even
            // if packets remain.
            if (pending > 0 && running) {

                int length = packetQueue.packets[packetQueue.writeIndex].getLength();
                byte[] data = packetQueue.packets[packetQueue.writeIndex].getData();

                // Only whole blocks are used: a 1400-byte packet gives 2 blocks, and its last 376
                // bytes are ignored.
                int blockCount = (length - (length & 0x1FF)) >> 9;
                for (int b = 0; b < blockCount; b++) {
                    final int off = (b << 9);
                    final byte flags = data[off + 3];
                    final int fragmentIndex = data[off + 4] & 0xFF | (data[off + 5] & 0xFF) << 8;
                    // Fragment count uses 14 bits; the top two bits of byte 7 are the GOP counter.
                    int fragmentCount = data[off + 6] & 0xFF | ((data[off + 7] & 0x3F) << 8);
                    final int gop = (data[off + 7] & 0xC0) >> 6;
                    final int frameSeq = (data[off + 8] & 0xFF) | ((data[off + 9] & 0xFF) << 8);
                    final int subType = data[off + 10] & 0xFF | (data[off + 11] & 0xFF) << 8;
                    // Bit 0x80 stays unshifted, so epoch is either 0 or 128.
                    final int epoch = flags & 0x80;
                    final int streamType = data[off + 2] & 0xFF;
                    // Blocks whose stream-type bit is in sinkMask go to the relay session under
                    // its write lock before this thread decrypts them; the block is still
                    // processed locally afterward.
                    if (listener != null && (sinkMask & streamType) != 0) {
                        RelayClient3 client = RemoteSession.instance.session;
                        if (client != null) {
                            synchronized (client.writeLock) {
                                RelayClient2 con = client.transport;
                                if (con != null) {
                                    SecureTransport session = con.channel;
                                    if (session != null) {
                                        session.processStream(data, 512, off);
                                    }
                                }
                            }
                        }
                    }

                    // Detect keyframe timeout — re-send keyframe request
                    if (resyncPending && System.currentTimeMillis() - resetTimeMs > 2000) {
                        ((ARC2) listener).onStreamEvent(1);
                        // Checked per block, so the repeat fires on the first block after 2000 ms
                        // have passed.
                        resetTimeMs = System.currentTimeMillis();
                    }

                    // ═══ Video stream handling ═══
                    if (streamType == 1) {
                        // Decrypt block at original buffer position
                        decryptBlock(data, off);

                        // Flags come from the header byte read before decryption, which
                        // decryptBlock leaves untouched.
                        boolean configFlag = (flags & 4) != 0;
                        boolean keyFlag = (flags & 8) != 0;

                        // While resyncing, wait for a key frame or codec config
                        boolean skipFlush = resyncPending && !keyFlag && !configFlag;

                        // Adaptive mode: GOP alignment at startup
                        if (adaptive && gopIndex == -1) {
                            // Alignment starts only on a fragment-0 block, whose GOP bits then
                            // seed gopIndex.
                            if (fragmentIndex != 0) {
                                skipFlush = true;
                            }
                            if (!skipFlush) {
                                gopIndex = gop;
                            }
                        }

                        if (!skipFlush) {
                            // Epoch change: restart the order check
                            if (lastEpoch != -1 && lastEpoch != epoch) {
                                // Resets gopIndex to this block's GOP bits and drops lastFrameSeq
                                // to -1, so the next frame passes the order check unconditionally.
                                gopIndex = gop;
                                lastFrameSeq = -1;
                            }

                            // Find existing slot for this sequence
                            int targetSlotIdx = -1;
                            boolean foundExisting = false;
                            for (int t = 0; t < slotCount; t++) {
                                if (frameSlots[t].buffer != null && frameSlots[t].sequence == frameSeq) {
                                    foundExisting = true;
                                    targetSlotIdx = t;
                                    break;
                                }
                            }

                            // Allocate new slot if no existing one found
                            if (!foundExisting) {
                                for (int t = 0; t < slotCount; t++) {
                                    if (frameSlots[t].buffer == null) {
                                        // The slot is sized from this block's fragment count;
                                        // later blocks whose index reaches that count are not
                                        // stored.
                                        frameSlots[t].buffer = ByteBuffer.allocate(fragmentCount * 512);
                                        Arrays.fill(frameSlots[t].buffer.array(), (byte) 0);
                                        frameSlots[t].sequence = frameSeq;
                                        frameSlots[t].blockLimit = fragmentCount;
                                        frameSlots[t].blockCount = 0;
                                        targetSlotIdx = t;

                                        break;
                                    }
                                }
                            }

                            // Reached when all four slots hold other sequences.
                            if (targetSlotIdx == -1) {
                                // All slots full — flush everything (resync)
                                for (int t = 0; t < slotCount; t++) {
                                    frameSlots[t].buffer = null;
                                    frameSlots[t].sequence = 0;
                                    frameSlots[t].blockLimit = 0;
                                    frameSlots[t].blockCount = 0;
                                    frameSlots[t].firstSeenMs = 0;
                                    frameSlots[t].lastSeenMs = 0;
                                }
                                // Everything reassembled so far is discarded, the time base will
                                // be rebuilt, and event 1 is raised.
                                needsTimebase = true;

                                resyncPending = true;
                                ((ARC2) listener).onStreamEvent(1);
                                resetTimeMs = System.currentTimeMillis();
                                // Adaptive mode drops this block and waits for a fragment-0 block
                                // to realign; otherwise slot 0 restarts with this block's frame.
                                if (adaptive) {
                                    gopIndex = -1;
                                    skipFlush = true;
                                } else {
                                    // Non-adaptive: reuse slot 0
                                    frameSlots[0].buffer = ByteBuffer.allocate(fragmentCount * 512);
                                    Arrays.fill(frameSlots[0].buffer.array(), (byte) 0);
                                    frameSlots[0].sequence = frameSeq;
                                    frameSlots[0].blockLimit = fragmentCount;
                                    frameSlots[0].blockCount = 0;
                                    frameSlots[0].firstSeenMs = 0;
                                    frameSlots[0].lastSeenMs = 0;
                                    targetSlotIdx = 0;
                                }
                                // Clears the successor check, so whichever frame completes next
                                // may be released.
                                lastDecodedFrame = -1;
                            }

                            if (!skipFlush) {
                                // Copy block data to frame buffer
                                if (frameSlots[targetSlotIdx].buffer != null && fragmentIndex < frameSlots[targetSlotIdx].blockLimit) {
                                    // Each block lands at fragmentIndex * 512, so blocks may
                                    // arrive in any order within a frame.
                                    System.arraycopy(data, off, frameSlots[targetSlotIdx].buffer.array(), fragmentIndex << 9, 512);
                                }

                                // Track block timing
                                if (frameSlots[targetSlotIdx].blockCount == 0) {
                                    frameSlots[targetSlotIdx].firstSeenMs = System.currentTimeMillis();
                                    frameSlots[targetSlotIdx].lastSeenMs = System.currentTimeMillis();
                                } else if (frameSlots[targetSlotIdx].firstSeenMs != 0) {
                                    long currentTimeMs = System.currentTimeMillis();
                                    // Only a frame still incomplete more than 500 ms after its
                                    // first block touches the stall state.
                                    if (currentTimeMs - frameSlots[targetSlotIdx].firstSeenMs > 500) {
                                        // Frame incomplete for too long
                                        if (stallSince == 0) {
                                            // The first overdue frame opens a stall with a 2000 ms
                                            // timeout and event 2.
                                            stallSince = System.currentTimeMillis();
                                            frameSlots[targetSlotIdx].lastSeenMs = System.currentTimeMillis();
                                            stallTimeoutMs = 2000;
                                            ((ARC2) listener).onStreamEvent(2);
                                        } else if (frameSlots[targetSlotIdx].lastSeenMs != 0 &&
                                                System.currentTimeMillis() - frameSlots[targetSlotIdx].lastSeenMs > 500) {
                                            // While a stall is open, each further gap over 500 ms
                                            // adds the time since lastSeenMs to the timeout while
                                            // it is below 10,000: 2000 plus a 600 ms gap gives
                                            // 2600.
                                            long timeout = stallTimeoutMs;
                                            if (timeout < 10000) {
                                                stallTimeoutMs = System.currentTimeMillis() - frameSlots[targetSlotIdx].lastSeenMs + timeout;
                                            }
                                            frameSlots[targetSlotIdx].lastSeenMs = System.currentTimeMillis();
                                        }
                                    }
                                }

                                // Counts every stored block, repeats included; release compares it
                                // with blockLimit.
                                frameSlots[targetSlotIdx].blockCount++;
                            }

                            lastEpoch = epoch;
                        }

                        // Decode completed frames in sequence order
                        if (!skipFlush) {
                            int decodedCount = 0;
                            // At most one frame is released per pass, so one block can release up
                            // to four frames in order.
                            for (int pass = 0; pass < slotCount; pass++) {
                                int maxSeq = 0;
                                int minSeq = 65535;
                                for (int t = 0; t < slotCount; t++) {
                                    if (frameSlots[t].buffer != null) {
                                        int seq = frameSlots[t].sequence;
                                        if (seq > maxSeq) {
                                            maxSeq = seq;
                                        }
                                        if (seq < minSeq) {
                                            minSeq = seq;
                                        }
                                    }
                                }
                                int nextSeq = 65535;
                                // A spread over 60000 means the 16-bit sequence wrapped: with
                                // slots at 65534 and 1, 65534 is released first.
                                if (maxSeq - minSeq > 60000) {
                                    // Sequence wrapped: take the lowest one before the wrap
                                    for (int t = 0; t < slotCount; t++) {
                                        if (frameSlots[t].buffer != null) {
                                            int seq = frameSlots[t].sequence;
                                            if (seq > 60000 && seq < nextSeq) {
                                                nextSeq = seq;
                                            }
                                        }
                                    }
                                } else {
                                    for (int t = 0; t < slotCount; t++) {
                                        if (frameSlots[t].buffer != null) {
                                            int seq = frameSlots[t].sequence;
                                            if (seq < nextSeq) {
                                                nextSeq = seq;
                                            }
                                        }
                                    }
                                }

                                // Moves the chosen frame into slot 0, which the release steps
                                // below always read.
                                for (int t = 1; t < slotCount; t++) {
                                    if (frameSlots[t].buffer != null && frameSlots[t].sequence == nextSeq) {
                                        FrameBuffer swap = frameSlots[0];
                                        frameSlots[0] = frameSlots[t];
                                        frameSlots[t] = swap;
                                        break;
                                    }
                                }
                                FrameBuffer head = frameSlots[0];
                                // No frame is left to release.
                                if (head.buffer == null) {
                                    break;
                                }
                                int received = head.blockCount;
                                int expected = head.blockLimit;
                                // Release waits until the frame is complete and is the direct
                                // successor of the last released one; after 65535, only 0
                                // qualifies.
                                if (received < expected ||
                                        (lastDecodedFrame != -1 && ((lastDecodedFrame + 1) & 0xFFFF) != nextSeq)) {
                                    break;
                                }

                                // Fewer blocks already stopped the loop, so this runs only when
                                // more blocks were counted than the frame has, as when a block
                                // arrives twice; adaptive mode then starts a resync.
                                if (received != expected && adaptive) {
                                    resyncPending = true;
                                    needsTimebase = true;
                                    ((ARC2) listener).onStreamEvent(1);
                                    resetTimeMs = System.currentTimeMillis();
                                    gopIndex = -1;
                                    skipFlush = true;
                                    lastDecodedFrame = -1;
                                }
                                if (!skipFlush) {
                                    byte headFlags = frameSlots[0].buffer.get(3);
                                    boolean headConfig = (headFlags & 4) != 0;
                                    boolean headKey = (headFlags & 8) != 0;
                                    boolean decoded;
                                    // During an adaptive resync, frames that are neither key nor
                                    // config are dropped without decoding.
                                    if (resyncPending && adaptive && !headKey && !headConfig) {
                                        decoded = false;
                                    } else {
                                        boolean inOrder;
                                        // Plain frames must follow the previous frame's sequence;
                                        // key and config frames always count as in order and
                                        // restart the chain.
                                        if (!headKey && !headConfig && lastFrameSeq != -1) {
                                            lastFrameSeq++;
                                            inOrder = (lastFrameSeq & 0xFFFF) == frameSlots[0].sequence;
                                        } else {
                                            inOrder = true;
                                        }
                                        frameStartMs = frameSlots[0].firstSeenMs;
                                        // An out-of-order frame is still parsed, but decodeBlocks
                                        // does not queue it to the codec.
                                        decoded = decodeBlocks(frameSlots[0].buffer.array(), frameSlots[0].blockLimit,
                                                videoFrameBuffer, streamType, inOrder);
                                        lastFrameSeq = frameSlots[0].sequence;
                                        lastFrameTimeMs = frameStartMs;
                                        decodedCount++;
                                    }

                                    boolean restartGop;
                                    // Adaptive mode resyncs on a failed frame and keeps going
                                    // after a decoded non-key frame. Every other case ends any
                                    // resync wait, and a decoded key frame also raises event 4.
                                    if ((!headKey || !decoded) && adaptive) {
                                        if (!decoded) {
                                            restartGop = true;
                                            resyncPending = true;
                                            needsTimebase = true;
                                            ((ARC2) listener).onStreamEvent(1);
                                            resetTimeMs = System.currentTimeMillis();
                                        } else {
                                            restartGop = false;
                                        }
                                    } else {
                                        if (headKey && decoded) {
                                            ((ARC2) listener).onStreamEvent(4);
                                        }
                                        resyncPending = false;
                                        restartGop = false;
                                    }

                                    // The released slot is emptied for reuse.
                                    FrameBuffer done = frameSlots[0];
                                    done.blockCount = 0;
                                    done.blockLimit = 0;
                                    done.sequence = 0;
                                    done.firstSeenMs = 0;
                                    done.lastSeenMs = 0;
                                    done.buffer = null;

                                    if (restartGop) {
                                        gopIndex = -1;
                                    } else {
                                        // gopIndex cycles 0, 1, 2, 3, 0 with each released frame.
                                        int nextGop = gopIndex + 1;
                                        gopIndex = nextGop;
                                        if (nextGop > 3) {
                                            gopIndex = 0;
                                        }
                                    }
                                    // Updated only for a released frame, so the successor check
                                    // follows releases, not arrivals.
                                    lastDecodedFrame = nextSeq;
                                }
                            }
                        }
                    }

                    // ═══ Audio stream handling ═══
                    else if (streamType == 2) {

                        // Decrypt audio block
                        decryptBlock(data, off);

                        // Copy to reorder buffer
                        if (fragmentIndex < 256) {
                            // Blocks are stored by fragment index; indexes of 256 or more do not
                            // fit the 128 KiB buffer and are dropped.
                            System.arraycopy(data, off, audioBlocks, fragmentIndex << 9, 512);
                        }

                        // Last block of the frame
                        if ((flags & 2) != 0) {
                            // Decoding starts when the block flagged last arrives. Any block still
                            // missing then fails the whole payload, because decodeBlocks stops at
                            // the first empty marker.
                            if (fragmentCount > 256) fragmentCount = 256;
                            // The result is not checked, so a failed audio frame is simply lost.
                            decodeBlocks(audioBlocks, fragmentCount, audioPayload, streamType, true);
                        }
                    }

                    // ═══ Audio-2 stream handling ═══
                    else if (streamType == 16) {

                        // Decrypt audio block
                        decryptBlock(data, off);

                        // Copy to reorder buffer
                        if (fragmentIndex < 256) {
                            System.arraycopy(data, off, audio2Blocks, fragmentIndex << 9, 512);
                        }

                        // Last block of the frame
                        if ((flags & 2) != 0) {
                            int pc = fragmentCount > 256 ? 256 : fragmentCount;
                            decodeBlocks(audio2Blocks, pc, audio2Payload, streamType, true);
                        }
                    }

                    // ═══ Audio channel handling (multiple audio channels) ═══
                    else if (streamType == 32) {
                        // Audio channel number from the header
                        int audioChannel = Math.min(3, subType);

                        // Decrypt to respective audio buffer
                        decryptBlock(data, off);

                        // Copy to audio reorder buffer
                        if (fragmentIndex < 256) {
                            // subTypes above 3 share buffer 3; decodeBlocks still routes by the
                            // block's own subType, which queueInput drops when it exceeds 3.
                            System.arraycopy(data, off, channelBlocks[audioChannel], fragmentIndex << 9, 512);
                        }

                        // Last block of the frame
                        if ((flags & 2) != 0) {
                            int pc = fragmentCount > 256 ? 256 : fragmentCount;
                            decodeBlocks(channelBlocks[audioChannel], pc, channelPayloads[audioChannel], streamType, true);
                        }
                    }

                    // ═══ Cursor image handling (sink type 8) ═══
                    else if (streamType == 8) {
                        // Decrypt cursor block
                        decryptBlock(data, off);

                        // Copy to buffer
                        if (fragmentIndex < 256) {
                            System.arraycopy(data, off, cursorBlocks, fragmentIndex << 9, 512);
                        }

                        // Last block of the frame
                        if ((flags & 2) != 0) {
                            int pc = fragmentCount > 256 ? 256 : fragmentCount;
                            decodeBlocks(cursorBlocks, pc, cursorPayload, streamType, true);
                        }
                    }

                    // ═══ Single-block control messages (sink type 64) ═══
                    else if (streamType == 64) {
                        // Type-64 messages fit one block: only fragment 0 is kept and the count is
                        // capped at 1. A fresh zeroed work buffer is used each time, so no marker
                        // carries over between messages.
                        decryptBlock(data, off);

                        if (subType == 1) {
                            // === Cursor position ===
                            byte[] workBuf = new byte[512];
                            if (fragmentIndex < 1) {
                                System.arraycopy(data, off, workBuf, fragmentIndex << 9, 512);
                            }
                            if ((flags & 2) != 0) {
                                int cc = fragmentCount > 1 ? 1 : fragmentCount;
                                decodeBlocks(workBuf, cc, positionPayload, streamType, true);
                            }
                        } else if (subType == 2) {
                            byte[] workBuf = new byte[512];
                            if (fragmentIndex < 1) {
                                System.arraycopy(data, off, workBuf, fragmentIndex << 9, 512);
                            }
                            if ((flags & 2) != 0) {
                                int cc = fragmentCount > 1 ? 1 : fragmentCount;
                                decodeBlocks(workBuf, cc, auxPayload, streamType, true);
                            }
                        }
                    }

                }

                // ═══ Advance read pointer under the queue lock ═══
                PacketReader readQueue = packetQueue;
                try {
                    readQueue.lock.acquire();
                    // The consumer index advances only after every block of the packet is handled,
                    // wrapping at 2048.
                    readQueue.writeIndex++;
                    if (readQueue.writeIndex >= 2048)
                        readQueue.writeIndex = 0;
                    readQueue.lock.release();
                } catch (InterruptedException e) {
                }
            } else {
                // No packets available — sleep briefly
                try {
                    sleep(1);
                } catch (InterruptedException e) {
                }

                if (!running) return;
            }
        }
    }

}
