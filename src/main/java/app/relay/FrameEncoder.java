package app.relay;

import java.nio.ByteBuffer;

/**
 * The input state sent to the PC (RemoteSession.sharedState, ControlLayout.frameLock, the input
 * hub): a bit mask of pressed keys (Windows virtual-key codes, mouse buttons 1, 2 and 4 included),
 * the mouse channel (fastChannels[0], also named packets[0] and headers[0]) and the per-tick extra
 * channels. RemoteSession.channelStates holds one more per gamepad, whose key words are the
 * buttons. MotionHandler compares it with the last sent copy and sends it while it changes.
 */
public final class FrameEncoder {
    /** Bits per key word; six words hold key codes 0 to 383. */
    static final int WORD_BITS = 64;
    /** First gamepad button code (KeyMapper.isGamepadButton). */
    static final int GAMEPAD_BASE = 4096;

    public final long[] keyWords = new long[6];
    public final PacketHeader[] fastChannels = new PacketHeader[]{new PacketHeader()};
    public final PacketHeader[] packets = fastChannels;
    public final PacketHeader[] headers = fastChannels;
    public final PacketHeader[] extraChannels = new PacketHeader[]{new PacketHeader(), new PacketHeader(), new PacketHeader(), new PacketHeader()};
    public byte[] buffer = new byte[8];
    /** Mouse writes counted by the controls. */
    public int writes;
    public int sessionId;
    public int counter;
    public int flags;
    public int channelCount;
    public boolean hasChannels;
    public boolean hasExtras;

    /**
     * Presses or releases a key; codes outside the six words are ignored.
     */
    public final void setKey(int key, boolean down) {
        if (key < 0 || key >= keyWords.length * WORD_BITS) {
            return;
        }
        long bit = 1L << (key % WORD_BITS);
        synchronized (this) {
            if (down) {
                keyWords[key / WORD_BITS] |= bit;
            } else {
                keyWords[key / WORD_BITS] &= ~bit;
            }
        }
    }

    public final void setKeyState(int key, boolean down) {
        setKey(key, down);
    }

    public final void sendKey(int key, boolean down) {
        setKey(key, down);
    }

    public final void setBit(int key, boolean down) {
        setKey(key, down);
    }

    /**
     * Mouse buttons 1, 2 and 4; on a gamepad's state the buttons are the GAMEPAD codes (4096 and
     * up, see KeyMapper), kept as bits from 0.
     */
    public final void setButton(int button, boolean down) {
        setKey(button >= GAMEPAD_BASE ? button - GAMEPAD_BASE : button, down);
    }

    public final boolean isKeyDown(int key) {
        return key >= 0 && key < keyWords.length * WORD_BITS && (keyWords[key / WORD_BITS] & (1L << (key % WORD_BITS))) != 0;
    }

    /**
     * Releases every key and leaves the mouse channel idle with no movement.
     */
    public final synchronized void reset() {
        for (int i = 0; i < keyWords.length; i++) {
            keyWords[i] = 0L;
        }
        clear();
        sessionId = 0;
        counter = 0;
        hasExtras = false;
    }

    /**
     * Drops the pending mouse movement and the extra channels (used while the view scrolls).
     */
    public final synchronized void clear() {
        PacketHeader channel = fastChannels[0];
        channel.type = 8;
        channel.sequence = 0;
        channel.length = 0;
        channelCount = 0;
        hasChannels = false;
        for (PacketHeader extra : extraChannels) {
            extra.type = 0;
        }
    }

    /**
     * Writes this state and the gamepad states (may be null) in the order the host reads them:
     * writes, flags, the key words, the mouse channel (type, flags, sequence, length), the extra
     * channel count and channels, the buffer, then per gamepad its key words, sessionId, counter
     * and extras flag. Big-endian.
     */
    public final synchronized byte[] toBytes(FrameEncoder[] gamepads) {
        int pads = gamepads == null ? 0 : gamepads.length;
        int extras = Math.min(Math.max(channelCount, 0), extraChannels.length);
        ByteBuffer out = ByteBuffer.allocate(4 + 4 + 48 + 6 + 1 + extras * 6 + 2 + buffer.length + 1 + pads * 57);
        out.putInt(writes);
        out.putInt(flags);
        for (long word : keyWords) {
            out.putLong(word);
        }
        putChannel(out, fastChannels[0]);
        out.put((byte) extras);
        for (int i = 0; i < extras; i++) {
            putChannel(out, extraChannels[i]);
        }
        out.putShort((short) buffer.length);
        out.put(buffer);
        out.put((byte) pads);
        for (int i = 0; i < pads; i++) {
            FrameEncoder pad = gamepads[i];
            for (long word : pad.keyWords) {
                out.putLong(word);
            }
            out.putInt(pad.sessionId);
            out.putInt(pad.counter);
            out.put((byte) (pad.hasExtras ? 1 : 0));
        }
        return out.array();
    }

    static void putChannel(ByteBuffer out, PacketHeader channel) {
        out.put(channel.type);
        out.put(channel.flags);
        out.putShort(channel.sequence);
        out.putShort(channel.length);
    }
}
