package app.remote;

import app.controls.ControlLayout;

/**
 * The touch on the stream itself (not on a control) as the PC's left mouse button: pressed while
 * a finger holds it (MotionHandler sets flag 0x40 of the input state from it), touchPoint the
 * last point, moved once it has travelled; dragEnabled lets a held touch drag.
 */
public final class TouchController {
    public volatile boolean pressed;
    public volatile boolean moved;
    public volatile boolean dragEnabled = true;
    /** Set while a captured mouse's button-up is being sent, so it is not sent twice. */
    public volatile boolean suppressed;
    public final float[] touchPoint = new float[2];

    /** Lets go of the left button if this touch held it. */
    public final void release() {
        if (pressed && ControlLayout.frameLock != null) {
            ControlLayout.frameLock.setButton(1, false);
        }
        pressed = false;
    }

    /** Forgets the touch: not pressed, not moved. */
    public final void reset() {
        pressed = false;
        moved = false;
        touchPoint[0] = 0.0f;
        touchPoint[1] = 0.0f;
    }

    /** Redraws the overlay so the changed state is sent with the next frame. */
    public final void flush() {
        if (ControlLayout.editor != null) {
            ControlLayout.editor.requestRedraw();
        }
    }
}
