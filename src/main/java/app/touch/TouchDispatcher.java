/*
 * Turns Android touch, mouse and stylus input into target presses, drags and helper callbacks,
 * split between the UI thread and a frame-paced worker thread. onTouch runs on the UI thread:
 * mouse and stylus events go directly to the helper, while touch pointers are mapped into scene
 * coordinates, hit-tested against the renderer's sprites and stored per pointer id in touchPos and
 * renderer.slots. doFrame re-posts itself each frame and wakes run, which compares the slots
 * against its own targets array to emit select, deselect and drag callbacks, then ticks the
 * helper. Both threads take TouchTarget.lock around the shared position and slot arrays, and
 * SpriteManager.lock around helper calls. When SpriteManager.dirty is set, pressing and dragging
 * are skipped and a single-pointer touch is forwarded as normalized drag input instead.
 */
package app.touch;

import android.os.Process;
import android.view.Choreographer;
import android.view.InputDevice;
import android.view.MotionEvent;
import android.view.View;

import java.io.PrintStream;
import java.util.ArrayList;
import java.util.concurrent.Semaphore;

public final class TouchDispatcher implements View.OnTouchListener, Runnable, Choreographer.FrameCallback {
    public final SpriteManager renderer;
    /**
     * Targets the worker thread last reported for each of the 16 pointer ids; comparing them with
     * renderer.slots reveals presses and releases made since the previous pass.
     */
    public final TouchTarget[] targets;
    /**
     * Scene position of each pointer id, with x at 2*id and y at 2*id+1, so 32 ints cover ids 0 to
     * 15.
     */
    public final int[] touchPos;
    /**
     * Previous frame's position in the same layout; -1 marks that no earlier sample exists.
     */
    public final int[] lastPos;
    public final MotionEvent.PointerCoords coords;
    /**
     * Masked action of the last one-pointer touch seen in dirty mode, later passed to onDragInput;
     * starts at 255.
     */
    public volatile int lastAction;
    /**
     * pendingTouch hands that touch to the worker, which clears it; wakeRequested is sampled at
     * the start and end of each pass to pick the mode.
     */
    public volatile boolean pendingTouch, wakeRequested;
    public final Choreographer choreographer;
    /**
     * idleFrames counts passes since a held target was last seen and stops at 250; frameCounter
     * cycles from 0 to 63.
     */
    public volatile int frameLimit, frameCounter, idleFrames;
    /**
     * Ids of accepted touchscreen pointers, drawn only from the first two pointer indices.
     */
    public final ArrayList pointerIds;

    public TouchDispatcher(final SpriteManager renderer) {
        targets = new TouchTarget[16];
        touchPos = new int[32];
        lastPos = new int[32];
        coords = new MotionEvent.PointerCoords();
        lastAction = 255;
        pendingTouch = false;
        wakeRequested = false;
        choreographer = Choreographer.getInstance();
        frameLimit = 20;
        idleFrames = 0;
        frameCounter = 0;
        pointerIds = new ArrayList();
        this.renderer = renderer;
        for (int i = 0; i < 32; ++i) {
            lastPos[i] = -1;
        }
    }

    /**
     * Re-registering before notifying keeps this callback firing every frame once started, and
     * each call wakes the worker in run for one pass.
     */
    public final void doFrame(final long frameTimeNanos) {
        choreographer.postFrameCallback(this);
        synchronized (this) {
            notify();
        }
    }

    /**
     * Returns false, leaving the event unconsumed, only when the renderer has no surface; every
     * other path returns true.
     */
    public final boolean onTouch(final View view, final MotionEvent event) {
        if (renderer.surface == null) {
            return false;
        }
        final int touchAction = event.getActionMasked();
        for (int p = 0; p < event.getPointerCount(); ++p) {
            final PrintStream out = System.out;
            event.getPointerId(p);
            event.getAxisValue(0, p);
            event.getAxisValue(1, p);
        }
        // A pointer at index 2 or beyond never enters pointerIds, so its own down and up actions
        // are dropped at the filter below.
        int pointerCount = Math.min(2, event.getPointerCount());
        if ((event.getSource() & InputDevice.SOURCE_TOUCHSCREEN) == InputDevice.SOURCE_TOUCHSCREEN) {
            // A change in pointer count rebuilds the list; then ACTION_DOWN (0) adds each id,
            // ACTION_UP (1) empties the list, and any other action adds ids not yet present.
            if (pointerCount != pointerIds.size()) {
                pointerIds.clear();
            }
            for (int i = 0; i < pointerCount; ++i) {
                final int tmpId = event.getPointerId(i);
                if (touchAction == 0) {
                    pointerIds.add(tmpId);
                } else if (touchAction == 1) {
                    pointerIds.clear();
                } else if (!pointerIds.contains(tmpId)) {
                    pointerIds.add(tmpId);
                }
            }
        }
        // Mouse and stylus events go straight to the handler.
        if ((event.getSource() & InputDevice.SOURCE_MOUSE) == InputDevice.SOURCE_MOUSE ||
                (event.getSource() & InputDevice.SOURCE_STYLUS) == InputDevice.SOURCE_STYLUS) {
            // Down, up and move reach the helper as codes 0, 1 and 2; other actions, such as
            // hover, are consumed without a call.
            final int mouseAction = event.getActionMasked();
            synchronized (SpriteManager.lock) {
                switch (mouseAction) {
                    case MotionEvent.ACTION_DOWN: {
                        renderer.helper.onTouchInput(0, (int) event.getX(), (int) event.getY(), event.getButtonState(), event);
                        break;
                    }
                    case MotionEvent.ACTION_UP: {
                        renderer.helper.onTouchInput(1, (int) event.getX(), (int) event.getY(), event.getButtonState(), event);
                        break;
                    }
                    case MotionEvent.ACTION_MOVE: {
                        renderer.helper.onTouchInput(2, (int) event.getX(), (int) event.getY(), event.getButtonState(), event);
                        break;
                    }
                }
            }
            return true;
        }
        // From here on the UI thread holds TouchTarget.lock while it touches touchPos, lastPos and
        // renderer.slots, which run reads under the same lock.
        final Semaphore lock = TouchTarget.lock;
        lock.acquireUninterruptibly();
        final int action = touchAction & 0xFF;
        final int pointerIndex = event.getActionIndex();
        final int pointerId = event.getPointerId(pointerIndex);
        // Touches from untracked pointers, or any touch while touchSuspended is set, are consumed
        // and dropped. ACTION_UP is let through because the touchscreen branch above has just
        // emptied pointerIds for it, and without this exception the final lift would never clear
        // its slot.
        if ((!pointerIds.contains(pointerId) || renderer.touchSuspended) && touchAction != MotionEvent.ACTION_UP) {
            lock.release();
            return true;
        }
        // In dirty mode a one-pointer touch is left for run to forward through onDragInput.
        if (SpriteManager.dirty && pointerCount == 1) {
            lastAction = touchAction;
            pendingTouch = true;
        }
        // Convert the view coordinates of every tracked pointer into scene coordinates.
        for (int k = 0; k < pointerCount; ++k) {
            event.getPointerCoords(k, coords);
            final int ptr = event.getPointerId(k);
            // touchPos and lastPos hold only ids 0 to 15.
            if (ptr >= 16) {
                continue;
            }
            if ((lastPos[ptr * 2] == -1 || lastPos[ptr * 2 + 1] == -1) &&
                    renderer.slots[ptr] != null) {
                // Seeding lastPos with the current point when it is unset and a target is held
                // gives handleDrag a zero-length step instead of one measured from -1.
                lastPos[ptr * 2] = (int) ((-renderer.surface.renderer.scroll[0] + renderer.surface.renderer.focus[0] + coords.x) * renderer.surface.renderer.zoom);
                lastPos[ptr * 2 + 1] = (int) ((-renderer.surface.renderer.scroll[1] + renderer.surface.renderer.focus[1] + coords.y) * renderer.surface.renderer.zoom);
            }
            // Scene x is (focus - scroll + view x) * zoom; with scroll 100, focus 20, x 50 and
            // zoom 2 this gives (-100 + 20 + 50) * 2 = -60, which the test below treats as
            // outside.
            touchPos[ptr * 2] = (int) ((-renderer.surface.renderer.scroll[0] + renderer.surface.renderer.focus[0] + coords.x) * renderer.surface.renderer.zoom);
            touchPos[ptr * 2 + 1] = (int) ((-renderer.surface.renderer.scroll[1] + renderer.surface.renderer.focus[1] + coords.y) * renderer.surface.renderer.zoom);
            // A held target whose pointer leaves the view's width and height is released as if the
            // finger lifted; in dirty mode only its slot is cleared, without unpressing it.
            if ((touchPos[ptr * 2] < 0 || touchPos[ptr * 2 + 1] < 0 ||
                    touchPos[ptr * 2] > view.getWidth() || touchPos[ptr * 2 + 1] > view.getHeight()) &&
                    renderer.slots[ptr] != null) {
                if (!SpriteManager.dirty) {
                    renderer.slots[ptr].setPressed(false, touchPos[ptr * 2], touchPos[ptr * 2 + 1], ptr);
                    touchPos[ptr * 2] = 0;
                    touchPos[ptr * 2 + 1] = 0;
                    lastPos[ptr * 2] = -1;
                    lastPos[ptr * 2 + 1] = -1;
                }
                renderer.slots[ptr] = null;
                renderer.surface.requestRender();
            }
        }
        lock.release();
        switch (action) {
            case MotionEvent.ACTION_DOWN:
            case MotionEvent.ACTION_POINTER_DOWN: {
                lock.acquireUninterruptibly();
                // Among hits, a higher index wins and ties go to the target whose edge is nearest
                // the touch; prio and size start at the extremes so the first hit is always taken.
                int prio = Integer.MIN_VALUE;
                float size = Float.MAX_VALUE;
                for (int j = 0, targetCount = renderer.sprites.size(); j < targetCount; ++j) {
                    final TouchTarget tmpTarget = (TouchTarget) renderer.sprites.valueAt(j);
                    // hitTest rejects pressed targets, so a target held by another pointer is
                    // never chosen again.
                    if (tmpTarget.hitTest(touchPos[pointerId * 2], touchPos[pointerId * 2 + 1]) && tmpTarget.index >= prio) {
                        final int tmpX = touchPos[pointerId * 2];
                        final int tmpY = touchPos[pointerId * 2 + 1];
                        final float dx = tmpX - tmpTarget.position[0] - tmpTarget.size[0] / 2;
                        final float dy = tmpY - tmpTarget.position[1] - tmpTarget.size[1] / 2;
                        // Distance from the target's centre minus half its width; for position
                        // (0,0), size (100,100) and a touch at (80,50), dx = 30, dy = 0, giving 30
                        // - 50 = -20.
                        final float tmpSize = (float) Math.sqrt(dy * dy + dx * dx) - tmpTarget.size[0] / 2.0f;
                        // index is at least prio here, so index != prio means a strictly higher
                        // index, which wins outright; an equal index wins only if it is no farther
                        // than the best so far. With no hit, the slot keeps what it held.
                        if (tmpSize <= size || tmpTarget.index != prio) {
                            prio = tmpTarget.index;
                            renderer.slots[pointerId] = tmpTarget;
                            size = tmpSize;
                        }
                    }
                }
                // In dirty mode the chosen target is recorded in the slot but not pressed.
                if (renderer.slots[pointerId] != null && !SpriteManager.dirty) {
                    renderer.slots[pointerId].setPressed(true, touchPos[pointerId * 2], touchPos[pointerId * 2 + 1], pointerId);
                    renderer.surface.requestRender();
                }
                lock.release();
                return true;
            }
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_POINTER_UP: {
                lock.acquireUninterruptibly();
                // Release resets touchPos to 0 and lastPos to -1 so the next press starts without
                // an earlier sample; in dirty mode only the slot is cleared.
                if (renderer.slots[pointerId] != null) {
                    if (!SpriteManager.dirty) {
                        renderer.slots[pointerId].setPressed(
                                false, touchPos[pointerId * 2], touchPos[pointerId * 2 + 1], pointerId);
                        touchPos[pointerId * 2] = 0;
                        touchPos[pointerId * 2 + 1] = 0;
                        lastPos[pointerId * 2] = -1;
                        lastPos[pointerId * 2 + 1] = -1;
                        renderer.surface.requestRender();
                    }
                    renderer.slots[pointerId] = null;
                }
                lock.release();
                return true;
            }
            // Moves only update touchPos above; run turns them into drags on its next pass.
            default: {
                return true;
            }
        }
    }

    /**
     * Worker loop, one pass per doFrame notification, that reports slot changes and drags to the
     * helper and then ticks it; it exits only when wait is interrupted.
     */
    public final void run() {
        final float[] dragBuf = new float[8];
        final float[] pos = new float[8];
        // On Android a lower value means higher priority, so -10 places this thread above the
        // default of 0.
        Process.setThreadPriority(-10);
        try {
            while (true) {
                synchronized (this) {
                    // Waits with no timeout; a notify sent while a pass is still running has no
                    // waiter and is lost.
                    wait();
                }
                // Kept so it can be compared with wakeRequested after the pass, at the mode
                // switch.
                final boolean wasWakeRequested = wakeRequested;
                int finalDrag = 0;
                int frameDrag = 0;
                for (int i = 0; i < 16; ++i) {
                    int selectIdx = -1;
                    int deselectIdx = -1;
                    int dragIdx = -1;
                    TouchTarget.lock.acquireUninterruptibly();
                    // A mismatch means onTouch pressed, released or swapped the target since the
                    // last pass; a swap sends a deselect for the old id, then a select for the new
                    // one, in the same pass.
                    if (targets[i] != renderer.slots[i]) {
                        if (targets[i] != null) {
                            deselectIdx = targets[i].id;
                            // State buffers are copied while TouchTarget.lock is held so the
                            // helper calls below can run after it is released.
                            for (int j = 0; j < 8; ++j) {
                                pos[j] = targets[i].stateBuf[j];
                            }
                            targets[i] = renderer.slots[i];
                        }
                        if (renderer.slots[i] != null) {
                            targets[i] = renderer.slots[i];
                            selectIdx = renderer.slots[i].id;
                            for (int j = 0; j < 8; ++j) {
                                dragBuf[j] = renderer.slots[i].stateBuf[j];
                            }
                        }
                    } else if (!SpriteManager.dirty && renderer.slots[i] != null) {
                        // handleDrag gets the current position and the previous pass's position
                        // for this pointer; a true result is reported as a drag carrying the
                        // target's stateBuf.
                        if (renderer.slots[i].handleDrag(touchPos[i * 2], touchPos[i * 2 + 1], lastPos[i * 2], lastPos[i * 2 + 1])) {
                            dragIdx = renderer.slots[i].id;
                            // finalDrag becomes 1 once any dragged target in this pass is selected
                            // and then stays 1, which requests a render after the loop.
                            if (finalDrag != 0 || renderer.slots[i].selected) {
                                finalDrag = 1;
                            }
                            frameDrag = 1;
                            for (int j = 0; j < 8; ++j) {
                                dragBuf[j] = renderer.slots[i].stateBuf[j];
                            }
                        }
                        // Any held, unchanged slot restarts the idle count whether or not it
                        // moved.
                        idleFrames = 0;
                    }
                    // Every slot copies its position forward so the next pass measures one frame
                    // of movement.
                    lastPos[i * 2] = touchPos[i * 2];
                    lastPos[i * 2 + 1] = touchPos[i * 2 + 1];
                    TouchTarget.lock.release();
                    // Calls go out as deselect (1), select (0), then drag (2), under
                    // SpriteManager.lock and outside TouchTarget.lock.
                    synchronized (SpriteManager.lock) {
                        if (deselectIdx != -1 && renderer.helper != null) {
                            renderer.helper.onMotionInput(1, deselectIdx, pos);
                        }
                        if (selectIdx != -1 && renderer.helper != null) {
                            renderer.helper.onMotionInput(0, selectIdx, dragBuf);
                        }
                        if (dragIdx != -1 && renderer.helper != null) {
                            renderer.helper.onMotionInput(2, dragIdx, dragBuf);
                        }
                    }
                }
                if (finalDrag != 0 || renderer.released) {
                    renderer.surface.requestRender();
                }
                // For up to 250 passes after a held slot was last seen, when nothing dragged and
                // outside dirty mode, the helper gets a code 1 call with id -1 and zeroed state
                // each pass.
                if (frameDrag == 0 && idleFrames < 250 && !SpriteManager.dirty) {
                    synchronized (SpriteManager.lock) {
                        for (int j = 0; j < 8; ++j) {
                            pos[j] = 0.0f;
                        }
                        if (renderer.helper != null) {
                            renderer.helper.onMotionInput(1, -1, pos);
                        }
                    }
                }
                if (idleFrames < 250) {
                    ++idleFrames;
                }
                ++frameCounter;
                // On every 64th pass, when the counter passes 63, it resets to 0 and sends a
                // zeroed code 1 call with id -1 in either mode.
                if (frameCounter > 63) {
                    frameCounter = 0;
                    synchronized (SpriteManager.lock) {
                        if (renderer.helper != null) {
                            renderer.helper.onMotionInput(1, -1, new float[8]);
                        }
                    }
                }
                if (SpriteManager.dirty && pendingTouch) {
                    TouchTarget.lock.acquireUninterruptibly();
                    pendingTouch = false;
                    // Pointer 0's position is scaled by the surface size, so x 540 on a 1080-wide
                    // surface gives 0.5; on or past an edge, pos keeps its current contents.
                    if (renderer.helper != null && touchPos[0] > 0 &&
                            touchPos[0] < renderer.surface.getWidth() && touchPos[1] > 0 &&
                            touchPos[1] < renderer.surface.getHeight()) {
                        pos[0] = touchPos[0] / (float) renderer.surface.getWidth();
                        pos[1] = touchPos[1] / (float) renderer.surface.getHeight();
                    }
                    TouchTarget.lock.release();
                    synchronized (SpriteManager.lock) {
                        if (renderer.helper != null) {
                            renderer.helper.onDragInput(pos[0], pos[1], lastAction);
                        }
                    }
                }
                synchronized (SpriteManager.lock) {
                    if (renderer.helper != null) {
                        renderer.helper.tick();
                    }
                }
                // Switch modes only when the wake request is unchanged over the whole frame.
                if (!wasWakeRequested || !wakeRequested) {
                    // A request raised during a pass changes nothing until it is still set at both
                    // ends of the next pass, so dirty flips one frame later.
                    if (!wasWakeRequested && !wakeRequested) {
                        SpriteManager.dirty = false;
                    }
                } else {
                    SpriteManager.dirty = true;
                }
            }
        }
        catch (InterruptedException ex) {
        }
    }
}
