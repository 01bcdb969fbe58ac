package androidx.fragment.app;

import app.controls.ControlLayout;
import app.controls.IconButton;
import app.remote.KeyMapper;
import app.remote.RemoteSession;

/**
 * Plays a sequence button's keys (IconButton.sequenceKeys) on its own thread: each key is pressed
 * and released in turn, an entry of 32768 + n (a "nMS" name) waits n ms, and -1 ends the list.
 */
public final class BlinkTask implements Runnable {
    /** How long each key of the sequence is held, in ms. */
    static final long HOLD_MS = 50L;

    public final IconButton button;

    public BlinkTask(IconButton button) {
        this.button = button;
    }

    @Override
    public final void run() {
        int[] keys = button.sequenceKeys;
        try {
            for (int i = 0; i < keys.length && keys[i] != -1; i++) {
                int key = keys[i];
                if (key >= 32768) {
                    Thread.sleep(key - 32768);
                    continue;
                }
                setKey(key, true);
                Thread.sleep(HOLD_MS);
                setKey(key, false);
                Thread.sleep(HOLD_MS);
            }
        } catch (InterruptedException e) {
            // The sequence stops where it was; a held key is let go below.
        }
        for (int i = 0; i < keys.length && keys[i] != -1; i++) {
            if (keys[i] < 32768) {
                setKey(keys[i], false);
            }
        }
    }

    static void setKey(int key, boolean down) {
        if (KeyMapper.isGamepadButton(key)) {
            RemoteSession.instance.updateInputMask(key, down);
        } else {
            ControlLayout.frameLock.setKey(key, down);
        }
    }
}
