/*
 * Turns touches on its sprite item into pointer packets written into channel 0 of the shared frame
 * encoder, and drives scrolling, panning and zooming of the stream view. onEvent switches on the
 * event type: a press with gesture type 0 sends a button-down packet, a release sends button-up
 * and clears drag, pan and per-touch counters, and a move either sends a relative delta, moves an
 * absolute cursor clamped to the remote resolution, scrolls the view (gesture type 1) or pans and
 * zooms (gesture type 3 with zoom enabled). The activity's legacyInput flag and the session's
 * absoluteMode decide between absolute and relative packets. UI work is posted with runOnUiThread
 * using reusable runnables. build creates the touch item plus a hidden drag icon shown during
 * hold-to-drag, and reset restores the channel type and the item layout for the current zoom
 * state.
 */
package app.controls;

import android.app.Activity;
import android.content.res.Configuration;
import android.util.DisplayMetrics;

import com.rennezo.alrevel.ARC2;
import com.rennezo.alrevel.R;

import remote.display.CanvasHolder;
import remote.display.StreamView;
import remote.display.ViewportState;
import app.relay.FrameEncoder;
import app.relay.PacketHeader;
import app.remote.TouchState;
import app.remote.PrefsStore;
import app.remote.RemoteSession;
import android.os.Build;
import app.remote.UiActionRunnable;
import app.touch.SpriteManager;

public final class MouseMoveControl extends BaseControl {
    /**
     * Time of the last slowMove resample; slowMove is re-evaluated at most once every 150 ms.
     */
    public long lastSampleTime;
    /**
     * Sum of move lengths since the press, reset on release; together with a fast move, more than
     * 20 cancels a pending hold-to-drag.
     */
    public float travelled;
    /**
     * Press time used for hold-to-drag timing; -1 means no hold is pending.
     */
    public long pressTime = -1L;
    public boolean dragging = false;
    /**
     * Handle of the drag icon item, -1 until build creates it.
     */
    public int dragIconHandle = -1;
    public boolean slowMove = false;
    /**
     * Reused zoom runnable; its value is set to plus or minus zoomStep before each post.
     */
    public final FloatUpdateThread zoomRunnable;
    public final ActionThread scrollRunnable;
    /**
     * Counts the small initial moves that are dropped, at most three per touch.
     */
    public int moveCount;
    /**
     * Gesture type taken from fArr[7] at press time and kept for the whole touch.
     */
    public float gestureType;
    public boolean panning;
    public boolean zoomLayout;
    public boolean zoomEnabled;
    /**
     * Cursor view from the activity; its cursorPosition holds the absolute cursor in remote
     * pixels.
     */
    public TouchState cursorOverlay;
    public final ActionThread cursorRunnable;
    public float moveLength;
    public float moveThreshold;
    /**
     * Enables hold-to-drag; it is only set to false in the shown code.
     */
    public boolean holdToDrag;
    public Sprite dragIcon;
    public boolean iconReady;
    public final float density;
    public final float zoomStep;
    public final float screenDiagonal;

    public MouseMoveControl() {
        super(0.0f, 0.0f, 0);
        FloatUpdateThread floatUpdateThread = new FloatUpdateThread();
        floatUpdateThread.value = 0.0f;
        this.zoomRunnable = floatUpdateThread;
        this.scrollRunnable = new ActionThread(1);
        this.moveCount = 0;
        this.gestureType = 0.0f;
        this.panning = false;
        this.zoomLayout = false;
        this.zoomEnabled = false;
        this.cursorOverlay = null;
        this.cursorRunnable = new ActionThread(0);
        this.moveLength = 0.0f;
        this.moveThreshold = 30.0f;
        this.holdToDrag = false;
        this.dragIcon = null;
        this.iconReady = false;
        this.variant = 6;
        this.order = -1;
        ARC2 activity = ControlLayout.activity;
        this.cursorOverlay = activity.cursorView;
        DisplayMetrics displayMetrics = activity.getResources().getDisplayMetrics();
        this.density = displayMetrics.density;
        // The movement threshold is 30 dp in pixels; with density 2.0 it is 60, so the first-move
        // filter below passes moves longer than 45 pixels.
        this.moveThreshold = 30.0f * this.density;
        // The zoom step is a fraction of the surface width; a 1920-pixel wide surface gives 1920 *
        // 0.05 / 32 = 3.0 per zoom event.
        this.zoomStep = ControlLayout.editor.surface.getWidth() * 0.05f / 32.0f;
        // Falls back to 1 when both sides are zero, since the diagonal is used as a divisor; a
        // 1080x1920 screen gives about 2202.9.
        this.screenDiagonal = (displayMetrics.widthPixels == 0 && displayMetrics.heightPixels == 0) ? 1.0f : (float) Math.sqrt((double) ((displayMetrics.heightPixels * displayMetrics.heightPixels) + (displayMetrics.widthPixels * displayMetrics.widthPixels)));
    }

    @Override
    public final void reset() {
        // Outside legacy input, no session or an absolute-mode session selects type -120 and a
        // relative session selects 8; legacy input always uses 8.
        if (!ControlLayout.activity.legacyInput) {
            RemoteSession session = RemoteSession.instance;
            if (session == null || session.absoluteMode) {
                ControlLayout.frameLock.fastChannels[0].type = -120;
            } else {
                ControlLayout.frameLock.fastChannels[0].type = 8;
            }
        } else {
            ControlLayout.frameLock.fastChannels[0].type = 8;
        }
        SpriteManager spriteManager = ControlLayout.editor;
        // While the stream view is zoomed the item gets the zoom layout and zoomLayout is set, so
        // the zoom-out path in onEvent knows to restore the default layout.
        if (CanvasHolder.streamView.isZoomed()) {
            spriteManager.setPoints(this.handle, new float[]{0.5f, 0.0f, 0.0f, 0.0f}, new float[]{0.5f, 1.0f, 0.5f, 1.0f});
            spriteManager.refreshSprite(this.handle);
            this.zoomLayout = true;
        } else {
            spriteManager.setPoints(this.handle, new float[]{0.0f, 0.0f, 0.0f, 0.0f}, new float[]{1.0f, 1.0f, 0.0f, 0.0f});
            spriteManager.refreshSprite(this.handle);
            this.zoomLayout = false;
        }
        spriteManager.refreshSprite(this.handle);
        RemoteSession session = RemoteSession.instance;
        // With a session the order is -2 in the layout manager's alternate mode and -1 otherwise;
        // without a session the current order is kept.
        this.order = session != null ? ARC2.layoutManager.alternateMode ? -2 : -1 : this.order;
        spriteManager.setOrder(this.handle, this.order);
    }

    @Override
    public final void onEvent(int i, int i2, float[] fArr) {
        if (i2 == this.handle) {
            FrameEncoder frameEncoder = ControlLayout.frameLock;
            switch (i) {
                case 0: {
                    this.gestureType = fArr[7];
                    // Only a single-pointer touch sends a button packet; if the cursor view or the
                    // session is missing the method returns before pressTime is set, so no
                    // hold-to-drag can start.
                    if (this.gestureType == 0.0f) {
                        TouchState cursorOverlay = this.cursorOverlay;
                        if (cursorOverlay == null || RemoteSession.instance == null) {
                            return;
                        }
                        // Absolute mode bumps the encoder's write counter and sends the current
                        // cursor position, truncated to short.
                        if (!ControlLayout.activity.legacyInput && RemoteSession.instance.absoluteMode) {
                            frameEncoder.writes++;
                            PacketHeader packetHeader = frameEncoder.fastChannels[0];
                            packetHeader.type = -127;
                            float[] position = cursorOverlay.cursorPosition;
                            packetHeader.sequence = (short) ((int) position[0]);
                            packetHeader.length = (short) ((int) position[1]);
                        } else {
                            // Relative mode refreshes the activity's cursor mode first, then sends
                            // the packet with zero coordinates.
                            ControlLayout.activity.updateCursorMode();
                            frameEncoder.writes++;
                            PacketHeader packetHeader = frameEncoder.fastChannels[0];
                            packetHeader.type = 1;
                            packetHeader.sequence = (short) 0;
                            packetHeader.length = (short) 0;
                        }
                    }
                    this.pressTime = System.currentTimeMillis();
                    return;
                }
                case 1: {
                    // The button-up packet mirrors the press: it is only sent when the touch began
                    // as gesture type 0 and both the cursor view and the session exist.
                    if (this.gestureType == 0.0f && this.cursorOverlay != null && RemoteSession.instance != null) {
                        TouchState cursorOverlay = this.cursorOverlay;
                        if (!ControlLayout.activity.legacyInput && RemoteSession.instance.absoluteMode) {
                            frameEncoder.writes++;
                            PacketHeader packetHeader = frameEncoder.fastChannels[0];
                            packetHeader.type = -126;
                            float[] position = cursorOverlay.cursorPosition;
                            packetHeader.sequence = (short) ((int) position[0]);
                            packetHeader.length = (short) ((int) position[1]);
                        } else {
                            frameEncoder.writes++;
                            PacketHeader packetHeader = frameEncoder.fastChannels[0];
                            packetHeader.type = 2;
                            packetHeader.sequence = (short) 0;
                            packetHeader.length = (short) 0;
                        }
                    }
                    // Ending the touch hides the drag icon and closes any pan that a pinch
                    // started.
                    if (this.dragging) {
                        ControlLayout.editor.setActive(this.dragIconHandle, false);
                        this.dragging = false;
                    }
                    if (this.panning) {
                        CanvasHolder.streamView.endPan();
                        this.panning = false;
                    }
                    // Per-touch state is cleared so the next touch starts with the first-move
                    // filter and hold timing fresh.
                    this.slowMove = false;
                    this.pressTime = -1L;
                    this.moveCount = 0;
                    this.travelled = 0.0f;
                    return;
                }
                case 2: {
                    float gestureType = this.gestureType;
                    // Single-pointer movement, unless the current event reports a pinch (fArr[7]
                    // equal to 3).
                    if (gestureType == 0.0f && fArr[7] != 3.0f) {
                        // While the cursor is hidden the move is dropped entirely, including drag
                        // bookkeeping.
                        if (ControlLayout.activity.cursorHidden) {
                            return;
                        }
                        float dx = fArr[0];
                        float dy = fArr[1];
                        this.moveLength = (float) Math.sqrt((double) ((dy * dy) + (dx * dx)));
                        this.travelled += this.moveLength;
                        // Slowness is sampled from the current move only: under 1 dp per event
                        // counts as slow.
                        if (System.currentTimeMillis() - this.lastSampleTime > 150L) {
                            this.slowMove = this.moveLength < this.density * 1.0f;
                            this.lastSampleTime = System.currentTimeMillis();
                        }
                        // While waiting for a hold-to-drag, small movements are swallowed
                        if (this.holdToDrag && !this.dragging && System.currentTimeMillis() - this.pressTime < 500L && this.slowMove && this.moveLength < this.density * 4.0f) {
                            // The caller's array is zeroed, so the deltas used further down send
                            // no motion.
                            fArr[0] = 0.0f;
                            fArr[1] = 0.0f;
                        }
                        boolean holdToDrag = this.holdToDrag;
                        // A deliberate move of more than 4 dp after more than 20 pixels of travel
                        // cancels the pending hold by clearing pressTime.
                        if (holdToDrag && !this.dragging && this.moveLength > this.density * 4.0f && this.travelled > 20.0f) {
                            this.pressTime = -1L;
                        }
                        // After more than 540 ms without cancellation the drag begins; the icon is
                        // shown and, on API 23 and later, UI action 27 is posted only on the
                        // transition into dragging.
                        if (holdToDrag && this.pressTime != -1L && System.currentTimeMillis() - this.pressTime > 540L) {
                            if (!this.dragging) {
                                ControlLayout.editor.setActive(this.dragIconHandle, true);
                            }
                            if (!this.dragging && Build.VERSION.SDK_INT >= 23) {
                                ControlLayout.activity.runOnUiThread(new UiActionRunnable(27));
                            }
                            this.dragging = true;
                        }
                        // Packets still require both the cursor view and the session, even while
                        // dragging.
                        if (this.cursorOverlay == null || RemoteSession.instance == null) {
                            return;
                        }
                        // Motion is scaled by the ratio of the remote diagonal to the local screen
                        // diagonal; for example a 3840x2160 remote on a 1080x1920 screen gives
                        // about 4405.8 / 2202.9 = 2.
                        int[] resolution = PrefsStore.defaultResolution;
                        int width = resolution[0];
                        int height = resolution[1];
                        float diagonal = (float) Math.sqrt((double) ((height * height) + (width * width)));
                        int remoteWidth = resolution[0];
                        // With no remote resolution set, the screen diagonal is used so the ratio
                        // becomes 1.
                        if (remoteWidth == 0 && resolution[1] == 0) {
                            diagonal = this.screenDiagonal;
                        }
                        // The first few small movements are ignored
                        int moveCount = this.moveCount;
                        // Up to three moves not longer than three quarters of moveThreshold are
                        // dropped; a longer move passes without being counted, and the count is
                        // only cleared on release or pinch.
                        if (moveCount <= 2 && !(this.moveLength > this.moveThreshold * 0.75f)) {
                            this.moveCount = moveCount + 1;
                            return;
                        }
                        if (!ControlLayout.activity.legacyInput && RemoteSession.instance.absoluteMode) {
                            float[] position = this.cursorOverlay.cursorPosition;
                            float inputScale = ControlLayout.scale;
                            float oldX = position[0];
                            // The new position is old position plus delta times ratio times
                            // ControlLayout.scale; a delta of 10 with ratio 2 and scale 1 moves
                            // the cursor 20 pixels.
                            float newX = position[0] = fArr[0] * diagonal / this.screenDiagonal * inputScale + oldX;
                            float oldY = position[1];
                            float newY = position[1] = fArr[1] * diagonal / this.screenDiagonal * inputScale + oldY;
                            // The cursor is clamped to 0 through the remote width and height, both
                            // bounds inclusive.
                            if (newX < 0.0f) {
                                position[0] = 0.0f;
                            }
                            if (newY < 0.0f) {
                                position[1] = 0.0f;
                            }
                            if (position[0] > ((float) remoteWidth)) {
                                position[0] = (float) remoteWidth;
                            }
                            if (position[1] > ((float) resolution[1])) {
                                position[1] = (float) resolution[1];
                            }
                            PacketHeader packetHeader = ControlLayout.frameLock.fastChannels[0];
                            packetHeader.type = -124;
                            packetHeader.sequence = (short) ((int) position[0]);
                            packetHeader.length = (short) ((int) position[1]);
                            // The reusable cursor runnable is posted so the cursor view is
                            // refreshed on the UI thread.
                            ControlLayout.activity.runOnUiThread(this.cursorRunnable);
                            return;
                        }
                        // Relative mode sends the scaled delta itself, truncated to short, with
                        // type 4.
                        PacketHeader packetHeader = ControlLayout.frameLock.fastChannels[0];
                        packetHeader.type = 4;
                        packetHeader.sequence = (short) ((int) (fArr[0] * diagonal / this.screenDiagonal * ControlLayout.scale));
                        ControlLayout.frameLock.fastChannels[0].length = (short) ((int) (fArr[1] * diagonal / this.screenDiagonal * ControlLayout.scale));
                        return;
                    } else if (gestureType == 1.0f && fArr[7] != 3.0f) {
                        TouchState cursorOverlay = this.cursorOverlay;
                        if (cursorOverlay == null) {
                            return;
                        }
                        // Outside legacy input the channel carries the current cursor position
                        // with type -120 while scrolling.
                        if (!ControlLayout.activity.legacyInput) {
                            PacketHeader packetHeader = ControlLayout.frameLock.fastChannels[0];
                            packetHeader.type = -120;
                            float[] position = cursorOverlay.cursorPosition;
                            packetHeader.sequence = (short) ((int) position[0]);
                            packetHeader.length = (short) ((int) position[1]);
                        }
                        StreamView streamView = CanvasHolder.streamView;
                        // The cast binds before the negation and doubling, so a delta of 3.7
                        // becomes -6: the view moves twice the finger distance in the opposite
                        // direction.
                        int scrollX = -(int) fArr[0] * 2;
                        int scrollY = -(int) fArr[1] * 2;
                        // Pan offsets are changed under the viewport state lock; the vertical
                        // offset stays fixed when the activity forces landscape.
                        synchronized (ViewportState.stateLock) {
                            streamView.panOffset[0] += scrollX;
                            if (!ControlLayout.activity.forceLandscape) {
                                streamView.panOffset[1] += scrollY;
                            }
                        }
                        ControlLayout.activity.runOnUiThread(this.scrollRunnable);
                        return;
                    } else if (fArr[7] == 3.0f && this.zoomEnabled) {
                        // The channel gets the same type that reset picks for the current mode,
                        // with the coordinates shown.
                        if (!ControlLayout.activity.legacyInput && RemoteSession.instance.absoluteMode) {
                            PacketHeader packetHeader = ControlLayout.frameLock.fastChannels[0];
                            packetHeader.type = -120;
                            packetHeader.sequence = (short) -100;
                            packetHeader.length = (short) -100;
                        } else {
                            PacketHeader packetHeader = ControlLayout.frameLock.fastChannels[0];
                            packetHeader.type = 8;
                            packetHeader.sequence = (short) 0;
                            packetHeader.length = (short) 0;
                        }
                        // A pinch cancels any drag, pending hold and first-move filter state.
                        if (this.dragging) {
                            ControlLayout.editor.setActive(this.dragIconHandle, false);
                            this.dragging = false;
                        }
                        this.pressTime = -1L;
                        this.moveCount = 0;
                        Activity activity = ControlLayout.activity;
                        SpriteManager spriteManager = ControlLayout.editor;
                        // A pan begins once per touch, when fArr[6] is nonzero; fArr[4] and
                        // fArr[5] give the focus point and the flag is true when zooming in.
                        if (!this.panning) {
                            float panDirection = fArr[6];
                            if (panDirection != 0.0f) {
                                CanvasHolder.streamView.beginPan((int) fArr[4], (int) fArr[5], panDirection == 1.0f);
                                this.panning = true;
                            }
                        }
                        float zoomDirection = fArr[6];
                        // Zooming in switches to the zoom layout if the view was not zoomed yet,
                        // then posts a positive zoom step.
                        if (zoomDirection == 1.0f) {
                            if (!CanvasHolder.streamView.isZoomed()) {
                                spriteManager.setPoints(this.handle, new float[]{0.5f, 0.0f, 0.0f, 0.0f}, new float[]{0.5f, 1.0f, 0.5f, 1.0f});
                                spriteManager.refreshSprite(this.handle);
                                this.zoomLayout = true;
                            }
                            this.zoomRunnable.value = this.zoomStep;
                            activity.runOnUiThread(this.zoomRunnable);
                            return;
                        } else if (zoomDirection == -1.0f) {
                            // Zooming out restores the default layout only once the view is no
                            // longer zoomed and the zoom layout was in use, then posts a negative
                            // step.
                            if (!CanvasHolder.streamView.isZoomed() && this.zoomLayout) {
                                spriteManager.setPoints(this.handle, new float[]{0.0f, 0.0f, 0.0f, 0.0f}, new float[]{1.0f, 1.0f, 0.0f, 0.0f});
                                spriteManager.refreshSprite(this.handle);
                                this.zoomLayout = false;
                            }
                            this.zoomRunnable.value = -this.zoomStep;
                            activity.runOnUiThread(this.zoomRunnable);
                            return;
                        }
                    }
                    return;
                }
                default:
                    return;
            }
        }
    }

    @Override
    public final void build() {
        if (!this.iconReady) {
            // Without the drag icon sprite nothing is built and attached stays unchanged.
            this.iconReady = (this.dragIcon = (Sprite) ControlLayout.dragSelection.spriteMap.get(R.drawable.arc_desktop_control_icon_lmb_move)) != null;
        }
        if (!this.iconReady) {
            return;
        }
        SpriteManager spriteManager = ControlLayout.editor;
        this.handle = spriteManager.createItem(1);
        spriteManager.setMode(this.handle, this.anchor);
        spriteManager.setPositionAndFlip(1.0f, 1.0f, this.handle, 3);
        spriteManager.setOrder(this.handle, this.order);
        // The zoom layout is applied at build time only when the view is zoomed and zoom is
        // enabled.
        if (CanvasHolder.streamView.isZoomed() && this.zoomEnabled) {
            spriteManager.setPoints(this.handle, new float[]{0.5f, 0.0f, 0.0f, 0.0f}, new float[]{0.5f, 1.0f, 0.5f, 1.0f});
        }
        spriteManager.commitPending();
        int topOffset = CanvasHolder.streamView.centerOffset[1];
        Configuration configuration = ControlLayout.activity.getResources().getConfiguration();
        this.dragIconHandle = spriteManager.createItem(0);
        // Orientation 1 is the Android portrait value; only then is the drag icon shifted by the
        // stream view's vertical centre offset.
        if (configuration.orientation == 1) {
            spriteManager.setSizeAndFlip(0.0f, (float) topOffset, this.dragIconHandle, 1);
        }
        spriteManager.setMode(this.dragIconHandle, 3);
        Sprite sprite = this.dragIcon;
        // The drag icon is sized by its own sprite scale, not by this control's scale.
        spriteManager.setPositionAndFlip(sprite.width * sprite.scale, sprite.height * sprite.scale, this.dragIconHandle, 0);
        spriteManager.startItem(this.dragIconHandle, R.drawable.arc_desktop_control_icon_lmb_move, 0);
        spriteManager.releaseActive();
        spriteManager.commitPending();
        // The icon starts hidden; onEvent shows it when hold-to-drag begins and hides it on
        // release or pinch.
        spriteManager.setActive(this.dragIconHandle, false);
        this.attached = true;
    }
}
