package app.remote;

import android.content.Context;
import android.graphics.PointF;
import android.graphics.Rect;
import android.os.Build;
import android.view.InputDevice;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.SurfaceView;
import android.view.View;

import app.controls.ControlLayout;
import app.relay.PacketHeader;

import com.rennezo.alrevel.ARC2;

import java.io.PrintStream;

/**
 * Surface that takes captured pointer events (API 26 and up) and turns them into cursor moves,
 * buttons and wheel steps for the remote side. -100000 in lastPoints means no previous point.
 */
public final class PointerSurfaceView extends SurfaceView implements View.OnKeyListener {
    public final ARC2 activity;
    public final PointF[] lastPoints;
    public final long[] lastPointTimes;
    public final boolean[] buttonDown;

    public boolean gestureActive;
    public int ignoreFrames;
    public short scrollRemainder;
    public float scrollScale;

    public PointerSurfaceView(ARC2 inputRoutine, Context context) {
        super(context);
        this.lastPoints = new PointF[3];
        this.lastPointTimes = new long[3];
        this.buttonDown = new boolean[3];

        this.gestureActive = false;
        this.ignoreFrames = 0;
        this.scrollRemainder = 0;
        this.scrollScale = 2.0F;

        this.activity = inputRoutine;
        // Below API 26 the arrays keep null points, so pointer capture and this setup only run on
        // 26 and up.
        if (Build.VERSION.SDK_INT >= 26) {
            this.setFocusable(true);
            this.setFocusableInTouchMode(true);
            StatusEvent.register(this);

            for (int i = 0; i < 3; ++i) {
                lastPoints[i] = new PointF(-100000.0F, -100000.0F);
                lastPointTimes[i] = System.currentTimeMillis();
            }

            buttonDown[0] = false;
            buttonDown[1] = false;
            buttonDown[2] = false;

        }
    }

    @Override
    public final void onLayout(boolean v, int l, int t, int r, int b) {
        super.onLayout(v, l, t, r, b);
        if (ARC2.layoutManager != null) {
            // A pending orientation change is applied once, then the layout is refreshed 50 ms
            // later through UI action 9.
            if (this.activity.pendingOrientationChange && !ARC2.layoutManager.layoutShown) {
                this.activity.orientationLocked = true;
                if (!this.activity.overlayVisible) {
                    ControlLayout.editor.setSurfaceVisibility(0);
                }

                this.activity.setRequestedOrientation(6);
                this.postDelayed(new UiActionRunnable(0x9), 50L);
                this.activity.pendingOrientationChange = false;
            }

            // Centring waits until both video sizes are known, then runs 150 ms later through UI
            // action 10.
            if (remote.display.DecoderGlobals.viewport.sized && remote.display.DecoderGlobals.viewport.videoWidth != -1 && remote.display.DecoderGlobals.viewport.videoHeight != -1) {
                this.activity.handler.postDelayed(new UiActionRunnable(0xA), 150L);
                remote.display.DecoderGlobals.viewport.sized = false;
            }
        }
    }

    @Override
    public final void onFocusChanged(
            boolean hasWindowFocus, int cursorMode, Rect previouslyFocusedRect) {
        System.out.getClass();
        super.onFocusChanged(hasWindowFocus, cursorMode, previouslyFocusedRect);

        // Losing focus releases capture, marks the pointer inactive and puts the cursor back in
        // the middle of the default resolution.
        if (Build.VERSION.SDK_INT >= 26) {
            if (hasWindowFocus) {
                this.requestPointerCapture();
            } else {
                this.releasePointerCapture();
                this.activity.pointerActive = false;

                TouchState touchState = this.activity.cursorView;
                touchState.cursorPosition[0] = (float) (PrefsStore.defaultResolution[0] / 2);
                touchState.cursorPosition[1] = (float) (PrefsStore.defaultResolution[1] / 2);
                touchState.updateCursorPosition(true);
                this.activity.touchController.flush();
            }
        }
    }

    @Override
    public final boolean onCapturedPointerEvent(MotionEvent event) {
        PrintStream out = System.out;
        event.getHistorySize();
        out.getClass();
        // cursorMode 1 means absolute moves; 0 means the stored position is moved by deltas.
        int cursorMode = !ARC2.layoutManager.layoutShown || this.activity.suspended
                || (!this.activity.touchController.pressed && this.activity.hasFocus && !this.activity.pendingExit) ? 1 : 0;

        boolean mouseRel = (event.getSource() & InputDevice.SOURCE_TOUCHPAD) == InputDevice.SOURCE_TOUCHPAD;

        int actionMasked = event.getActionMasked();

        // At most three pointers are tracked, and only the first two are read as positions.
        int effectivePointerCount = Math.min(event.getPointerCount(), 3);

        this.activity.pointerActive = true;

        int effectivePointerCount1 = Math.min(effectivePointerCount, 2);

        // a two-finger swipe on the touchpad is turned into scroll steps
        if (mouseRel && !this.buttonDown[0] && effectivePointerCount1 > 1
                && this.lastPoints[0].x != -100000.0F && this.lastPoints[1].x != -100000.0F) {
            float x0 = event.getX(0);
            float x1 = event.getX(1);

            float pdx0 = this.lastPoints[0].x - x0;
            float pdx1 = this.lastPoints[1].x - x1;
            // Both fingers must move the same way by at least 1 px, unless a scroll happened
            // within the last 10 events.
            if ((this.ignoreFrames > 0 || pdx0 > 0.0F && pdx1 > 0.0F || pdx0 < 0.0F && pdx1 < 0.0F)
                    && (this.ignoreFrames > 0 || Math.abs(pdx0) >= 1.0F && Math.abs(pdx1) >= 1.0F)) {
                System.out.getClass();
                short wheelDelta = 0;
                if (pdx0 > 0.0F || pdx1 > 0.0F) {
                    this.lastPoints[0].x = x0;
                    this.lastPoints[0].y = -100000.0F;
                    this.lastPoints[1].x = x1;
                    this.lastPoints[1].y = -100000.0F;
                    // The smaller delta is used so a lagging finger sets the pace; the second
                    // check wins when the fingers point opposite ways.
                    wheelDelta = (short) ((int) (Math.min(pdx0, pdx1) * this.scrollScale));
                }

                if (pdx0 < 0.0F || pdx1 < 0.0F) {
                    this.lastPoints[0].x = x0;
                    this.lastPoints[0].y = -100000.0F;
                    this.lastPoints[1].x = x1;
                    this.lastPoints[1].y = -100000.0F;
                    wheelDelta = (short) ((int) (Math.max(pdx0, pdx1) * this.scrollScale));
                }

                this.scrollRemainder = (short) (this.scrollRemainder + wheelDelta);
                // Each 20 units give one wheel step, e.g. a remainder of 45 sends 2 and then
                // clears the remainder. Scale rises to 3 after a step and falls back to 2
                // otherwise.
                short steps = (short) (this.scrollRemainder / 20);
                if (Math.abs(steps) >= 1) {
                    this.scrollRemainder = 0;
                    this.scrollScale = 3.0F;
                } else {
                    this.scrollScale = 2.0F;
                }

                PacketHeader hdr = ControlLayout.frameLock.packets[0];
                hdr.flags++;
                hdr.type = -112;
                hdr.sequence = steps;
                hdr.length = wheelDelta;
                ++this.activity.frameCount;
                // The next 10 events are swallowed and the start points cleared, so a scroll does
                // not also move the cursor.
                this.ignoreFrames = 10;
                return true;
            }
        }

        if (this.ignoreFrames > 0) {
            --this.ignoreFrames;
            this.lastPoints[0].x = -100000.0F;
            this.lastPoints[0].y = -100000.0F;
            this.lastPoints[1].x = -100000.0F;
            this.lastPoints[1].y = -100000.0F;
            return true;
        }

        int cx = 0;
        boolean resetGesture = true;

        for (; cx < effectivePointerCount1; ++cx) {
            float x = event.getX(cx);
            float y = event.getY(cx);
            boolean gesture = this.gestureActive;
            if (mouseRel && event.getDevice() != null) {
                InputDevice.MotionRange motionRange = event.getDevice().getMotionRange(MotionEvent.AXIS_X);
                InputDevice.MotionRange motionRange2 = event.getDevice().getMotionRange(MotionEvent.AXIS_Y);
                motionRange2.getMin();
                motionRange2.getMax();
                motionRange.getMin();
                motionRange2.getMax();
                if (this.lastPoints[cx].x == -100000.0F) {
                    this.lastPoints[cx].x = x;
                    this.lastPoints[cx].y = y;
                }

            }

            int buttonState = event.getButtonState();
            // Bit 1 is the primary button; on a new press the start points are cleared and the
            // event counts as a gesture, so it does not move the cursor.
            if ((buttonState & 1) == 1) {
                ControlLayout.frameLock.setButton(1, true);
                if (!this.buttonDown[0]) {
                    this.lastPoints[0].x = -100000.0F;
                    this.lastPoints[0].y = -100000.0F;
                    this.lastPoints[1].x = -100000.0F;
                    this.lastPoints[1].y = -100000.0F;
                    this.lastPoints[2].x = -100000.0F;
                    this.lastPoints[2].y = -100000.0F;
                    this.gestureActive = true;
                    resetGesture = false;
                    gesture = true;
                }

                this.buttonDown[0] = true;
            } else {
                this.buttonDown[0] = false;
                ControlLayout.frameLock.setButton(1, false);
            }

            // Bits 2 and 8 both map to button 2; bit 4 maps to button 4.
            if ((buttonState & 2) == 2 || (buttonState & 8) == 8) {
                ControlLayout.frameLock.setButton(2, true);
            } else {
                ControlLayout.frameLock.setButton(2, false);
            }

            if ((buttonState & 4) == 4) {
                ControlLayout.frameLock.setButton(4, true);
            } else {
                ControlLayout.frameLock.setButton(4, false);
            }

            if (actionMasked == 2) {
                float moveX;
                float moveY;
                if (mouseRel) {
                    // touchpad: the vertical delta drives X, the negated horizontal delta drives Y
                    PointF last = this.lastPoints[cx];
                    float dx = x - last.x;
                    moveX = y - last.y;
                    // Axes are swapped here: the vertical delta drives X and the negated
                    // horizontal delta drives Y.
                    moveY = -dx;
                } else {
                    moveX = x;
                    moveY = y;
                }

                if (!gesture) {
                    float ds =
                            this.activity.getBaseContext().getResources().getDisplayMetrics().density;
                    System.out.getClass();
                    if (PrefsStore.defaultResolution[1] != 0) {
                        int vp = remote.display.DecoderGlobals.viewport.baseWidth < remote.display.DecoderGlobals.viewport.baseHeight
                                ? remote.display.DecoderGlobals.viewport.baseWidth : remote.display.DecoderGlobals.viewport.baseHeight;
                        System.out.getClass();
                        // Moves are scaled by display density and by the default height over the
                        // short side of the viewport, e.g. density 2, 1080/540 gives 4. A zero
                        // default height skips the second factor.
                        ds *= (float) PrefsStore.defaultResolution[1] / (float) vp;
                    }

                    System.out.getClass();
                    if (cursorMode == 0) {
                        // A one-finger move within 250 ms of touch-down with both deltas up to 10
                        // px is dropped as jitter; a larger move ends this window.
                        if (mouseRel && actionMasked == 2 && effectivePointerCount1 == 1 && System.currentTimeMillis() - this.lastPointTimes[cx] < 250L) {
                            if (Math.abs(moveX) <= 10.0F && Math.abs(moveY) <= 10.0F) {
                                System.out.getClass();
                                this.lastPoints[cx].x = -100000.0F;
                                this.lastPoints[cx].y = -100000.0F;
                                moveX = 0.0F;
                                moveY = 0.0F;
                            } else {
                                this.lastPointTimes[cx] = 0L;
                            }
                        }

                        float[] position = this.activity.cursorView.cursorPosition;
                        position[0] = moveX * ds + position[0];
                        position[1] = moveY * ds + position[1];
                        this.activity.moveCursor(
                                (int) position[0],
                                (int) position[1],
                                false
                        );
                    } else if (mouseRel) {
                        this.activity.moveCursor((int) moveX, (int) moveY,
                                true);
                    } else {
                        this.activity.moveCursor((int) event.getX(), (int) event.getY(),
                                true);
                    }
                }
            }

            // Down actions (0, 5, 11) reset the touchpad points; up actions (1, 6, 12) also send
            // or clear a pending release; scroll (8) sends the vertical axis as wheel steps.
            if (event.getActionMasked() != 0 && event.getActionMasked() != 5 && event.getActionMasked() != 11) {
                if (event.getActionMasked() != 1 && event.getActionMasked() != 6 && event.getActionMasked() != 12) {
                    if (event.getActionMasked() == 8) {
                        PrintStream scrollOut = System.out;
                        event.getAxisValue(9);
                        scrollOut.getClass();
                        PacketHeader hdr = ControlLayout.frameLock.packets[0];
                        hdr.flags++;
                        hdr.type = -112;
                        hdr.sequence = (short) ((int) event.getAxisValue(9));
                        ControlLayout.frameLock.packets[0].length = 0;
                        return true;
                    }
                } else {
                    PrintStream upOut = System.out;
                    event.getActionMasked();
                    upOut.getClass();
                    if (mouseRel) {
                        this.lastPoints[0].x = -100000.0F;
                        this.lastPoints[0].y = -100000.0F;
                        this.lastPoints[1].x = -100000.0F;
                        this.lastPoints[1].y = -100000.0F;
                        this.lastPoints[2].x = -100000.0F;
                        this.lastPoints[2].y = -100000.0F;
                    }

                    if (ARC2.layoutManager.layoutShown &&
                            !this.activity.suspended && this.activity.touchController.pressed) {
                        this.activity.touchController.suppressed = true;
                        this.activity.touchController.release();
                    } else {
                        this.activity.touchController.suppressed = false;
                        this.activity.touchController.suppressed = false;
                    }

                    this.activity.touchController.reset();
                }
            } else {
                PrintStream downOut = System.out;
                event.getActionMasked();
                downOut.getClass();
                if (mouseRel) {
                    this.lastPoints[0].x = -100000.0F;
                    this.lastPoints[0].y = -100000.0F;
                    this.lastPoints[1].x = -100000.0F;
                    this.lastPoints[1].y = -100000.0F;
                    this.lastPoints[2].x = -100000.0F;
                    this.lastPoints[2].y = -100000.0F;
                    this.lastPointTimes[cx] = System.currentTimeMillis();
                    this.gestureActive = true;
                }
            }

            if (mouseRel) {
                if (gesture) {
                    this.lastPoints[cx].x = -100000.0F;
                    this.lastPoints[cx].y = -100000.0F;
                } else {
                    this.lastPoints[cx].x = x;
                    this.lastPoints[cx].y = y;
                }
            }
        }

        if (resetGesture) {
            this.gestureActive = false;
        }

        // Points for pointers not present in this event are cleared, so a returning finger does
        // not jump.
        while (cx < 3) {
            this.lastPoints[cx].x = -100000.0F;
            this.lastPoints[cx].y = -100000.0F;
            ++cx;
        }

        ControlLayout.editor.resetCounter();
        // Each event restarts the idle clock and wakes the idle thread.
        this.activity.inputIdleThread.lastTouchTime = System.currentTimeMillis();
        this.activity.inputIdleThread.signal();
        return true;
    }

    @Override
    public final boolean onKey(View a1, int arg2, KeyEvent arg3) {
        return false;
    }
}
