package app.remote;

import android.view.View;

import java.util.TimerTask;

/**
 * Runs 400 ms after a key of the key panel went down. Kind 1: a key still pressed then is held
 * rather than tapped, so it stays latched (to combine with the next key); the view gives a long
 * haptic tick to say so.
 */
public final class DelayedKeyTask extends TimerTask {
    public final KeyButtonTouchListener listener;
    public final View view;
    public final int kind;

    public DelayedKeyTask(KeyButtonTouchListener listener, View view, int kind) {
        this.listener = listener;
        this.view = view;
        this.kind = kind;
    }

    @Override
    public final void run() {
        if (kind == 1 && listener.pressed) {
            view.post(new Runnable() {
                @Override
                public void run() {
                    view.performHapticFeedback(0);
                }
            });
        }
    }
}
