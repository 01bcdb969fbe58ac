/*
 * Draws the remote cursor bitmap as a view laid over the video surface and keeps two positions for
 * it: cursorPosition in remote-screen pixels and screenPosition in view pixels.
 * updateCursorPosition clamps the remote position and maps it forward, while
 * computeNormalizedPosition maps a view position back. sendCursorPosition writes the remote
 * position into a shared packet header and wakes the AckWaiterThread started in the constructor.
 * The view's size is kept at bitmapSize times cursorScale through the shared params object.
 * requestShow and applyVisibility drive visibility through the shouldShow, active and visible
 * flags.
 */
package app.remote;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.view.View;
import android.widget.RelativeLayout;

import app.controls.ControlLayout;
import app.layouteditor.PageManager;
import app.layouteditor.ScreenType;
import app.relay.PacketHeader;
import app.touch.RendererHolder;
import com.rennezo.alrevel.ARC2;
import com.rennezo.alrevel.R;
import remote.display.DecoderGlobals;
import remote.display.ViewportState;

public final class TouchState extends View {
    public final ARC2 host;
    /**
     * The three offset arrays are the caller's own, stored by reference, so later changes by the
     * caller are seen by every position calculation.
     */
    public final int[] viewOffset;
    public final int[] screenOffset;
    public final int[] padding;
    public final Paint paint;
    public final BitmapFactory.Options decodeOptions;
    public final AckWaiterThread renderThread;
    public final RelativeLayout.LayoutParams params;
    /**
     * Set by loadCursorBitmap so that the next updateBitmap allocates a fresh bitmap instead of
     * calling setPixels on the decoded resource, which BitmapFactory returns immutable.
     * updateBitmap clears it.
     */
    public boolean bitmapDirty;
    public final int[] bitmapSize;
    /**
     * Hotspot offset inside the bitmap in unscaled pixels. The cursor is clamped to [-origin,
     * resolution - origin], and the view is shifted up and left by origin times cursorScale.
     */
    public final int[] origin;
    public float cursorScale;
    public Bitmap bitmap;
    public final float[] cursorPosition;
    public final int[] screenPosition;
    /**
     * Mirrors what applyVisibility last set, so setVisibility is called only on a change. It
     * starts false to match the GONE set in the constructor.
     */
    public boolean visible;
    public volatile boolean shouldShow;
    public volatile boolean active;
    public volatile boolean tracking;

    public TouchState(ARC2 host, int[] viewOffset, int[] screenOffset, int[] padding) {
        super(host);
        this.params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
        this.renderThread = new AckWaiterThread();
        this.paint = new Paint();
        this.decodeOptions = new BitmapFactory.Options();
        this.bitmap = null;
        this.cursorScale = 1.0f;
        this.bitmapDirty = false;
        this.screenPosition = new int[2];
        this.cursorPosition = new float[2];
        this.bitmapSize = new int[2];
        this.origin = new int[2];
        this.shouldShow = true;
        this.active = true;
        this.tracking = true;
        this.visible = false;
        this.host = host;
        this.viewOffset = viewOffset;
        this.screenOffset = screenOffset;
        this.padding = padding;
        this.paint.setFilterBitmap(true);
        // Decodes at the resource's native pixel size, without density scaling, so bitmapSize
        // matches the image.
        this.decodeOptions.inScaled = false;
        this.renderThread.start();
        this.setVisibility(View.GONE);
        // Placeholder so onDraw has a bitmap. bitmapSize stays 0x0 and params stay MATCH_PARENT
        // until updateBitmap or loadCursorBitmap runs.
        this.bitmap = Bitmap.createBitmap(32, 32, Bitmap.Config.ARGB_8888);
    }

    /**
     * Skipped entirely while the render thread still waits for an acknowledgement, so intermediate
     * positions are dropped and the first call after the ack sends the position current at that
     * time. Coordinates are truncated to short (959.7 becomes 959) and stored both as the expected
     * key and in the header's sequence and length fields.
     */
    public final void sendCursorPosition() {
        if (!this.renderThread.ackPending) {
            this.renderThread.expectedKey[0] = (short)this.cursorPosition[0];
            this.renderThread.expectedKey[1] = (short)this.cursorPosition[1];
            final RemoteSession app = RemoteSession.instance;
            final PacketHeader header = RemoteSession.sharedState.headers[0];
            header.type = -124;
            header.sequence = (short)this.cursorPosition[0];
            header.length = (short)this.cursorPosition[1];
            RendererHolder.renderer.requestRedraw();
            // notify requires holding the renderThread monitor, and it wakes a thread waiting on
            // that same object.
            synchronized (this.renderThread) {
                this.renderThread.notify();
            }
        }
    }

    /**
     * The existing bitmap is reused only when it is non-null, the same size and not dirty. pixels
     * must hold at least width*height values with a row stride of width. A 32x32 image at scale
     * 1.5 gives a 48x48 view. origin is left unchanged.
     */
    public final void updateBitmap(final int width, final int height, final int[] pixels) {
        if (this.bitmap == null || this.bitmap.getWidth() != width || this.bitmap.getHeight() != height || this.bitmapDirty) {
            this.bitmap =Bitmap.createBitmap(width,height, Bitmap.Config.ARGB_8888);
        }
        this.bitmap.setPixels(pixels, 0, width, 0, 0, width, height);
        this.bitmapSize[0] = width;
        this.bitmapSize[1] = height;
        final float cursorScale = this.cursorScale;
        this.params.width = (int)(width * cursorScale);
        this.params.height = (int)(height * cursorScale);
        this.bitmapDirty = false;
        this.setLayoutParams(this.params);
        this.invalidate();
    }

    /**
     * Swaps in the built-in cursor image with its hotspot at the top-left corner, and marks it
     * dirty so it is never overwritten in place.
     */
    public final void loadCursorBitmap() {
        this.bitmap = BitmapFactory.decodeResource(this.host.getResources(), R.drawable.arc_desktop_control_cursor, this.decodeOptions);
        this.bitmapSize[0] = this.bitmap.getWidth();
        this.bitmapSize[1] = this.bitmap.getHeight();
        this.origin[0] = 0;
        this.origin[1] = 0;
        final float width = this.bitmapSize[0];
        final float cursorScale = this.cursorScale;
        this.params.width = (int)(width * cursorScale);
        this.params.height = (int)(this.bitmapSize[1] * cursorScale);
        this.bitmapDirty = true;
        this.setLayoutParams(this.params);
        this.invalidate();
    }

    /**
     * Only ever raises shouldShow, and only while the layout is shown, neither the layout
     * selection nor the editor page is active, and the host is neither in background nor in
     * settings. applyVisibility must run afterwards for the view to change.
     */
    public final void requestShow() {
        if (ARC2.layoutManager != null && !PageManager.isPageActive(ScreenType.LAYOUT_SELECTION) && !PageManager.isPageActive(ScreenType.LAYOUT_EDITOR) && ARC2.layoutManager.layoutShown && !this.host.inBackground && !this.host.inSettings) {
            this.shouldShow = true;
        }
    }

    /**
     * Does nothing while the host has no cursor view or either resolution dimension is 0.
     */
    public final void updateCursorPosition(final boolean moveView) {
        if (this.host.cursorView != null) {
            // the video view's size in pixels: the remote screen is shown over it
            final RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams)this.host.surfaceView.getLayoutParams();
            if (PrefsStore.defaultResolution[0] != 0) {
                if (PrefsStore.defaultResolution[1] != 0) {
                    // Keeps the hotspot inside the remote screen: with origin 0 and width 1920, x
                    // is held in 0..1920.
                    if (this.cursorPosition[0] < -this.origin[0]) {
                        this.cursorPosition[0] = -this.origin[0];
                    }
                    if (this.cursorPosition[1] < -this.origin[1]) {
                        this.cursorPosition[1] = -this.origin[1];
                    }
                    if (this.cursorPosition[0] > PrefsStore.defaultResolution[0] - this.origin[0]) {
                        this.cursorPosition[0] = PrefsStore.defaultResolution[0] - this.origin[0];
                    }
                    if (this.cursorPosition[1] > PrefsStore.defaultResolution[1] - this.origin[1]) {
                        this.cursorPosition[1] = PrefsStore.defaultResolution[1] - this.origin[1];
                    }
                    // Scales remote pixels to surface pixels, then adds the offsets. For example,
                    // x 1000 on a 1920-wide screen shown 960 wide, with zero offsets and padding
                    // 10, gives 510.
                    this.screenPosition[0] = (int)(this.cursorPosition[0] * layoutParams.width / PrefsStore.defaultResolution[0] + this.viewOffset[0] - this.screenOffset[0] + this.padding[0]);
                    this.screenPosition[1] = (int)(this.cursorPosition[1] * layoutParams.height / PrefsStore.defaultResolution[1] + this.viewOffset[1] - this.screenOffset[1] + this.padding[1]);
                    if (moveView) {
                        // Shifts the view so the hotspot, not the bitmap's top-left corner, sits
                        // at screenPosition.
                        this.params.leftMargin = this.screenPosition[0] - (int)(this.origin[0] * this.cursorScale);
                        this.params.topMargin = this.screenPosition[1] - (int)(this.origin[1] * this.cursorScale);
                        this.setLayoutParams(this.params);
                    }
                    if (ControlLayout.activity != null && ARC2.layoutManager != null && ARC2.layoutManager.primaryControls != null) {
                        final ViewportState viewport = DecoderGlobals.viewport;
                        // Hide the control panel while the cursor overlaps it, show it again once the cursor moves away
                        if (!ARC2.layoutManager.alternateMode && this.tracking && ControlLayout.activity.showControlPanel) {
                            final int panelHeight = ARC2.layoutManager.primaryControls.getWidth();
                            // Two thresholds give hysteresis. With baseHeight 1080 and a panel
                            // value of 200, items clear once the cursor's bottom passes 880 and
                            // return only below 840, so small moves near the edge do not toggle
                            // them.
                            if (this.screenPosition[1] + this.bitmapSize[1] * this.cursorScale > viewport.baseHeight - panelHeight) {
                                ARC2.layoutManager.primaryControls.clearItems();
                            }
                            if (this.screenPosition[1] + this.bitmapSize[1] * this.cursorScale < viewport.baseHeight - panelHeight * 1.2f) {
                                ARC2.layoutManager.primaryControls.refreshItems();
                            }
                        }
                        else if (!ControlLayout.activity.showControlPanel) {
                            // Reached when the panel setting is off, whatever the mode or tracking
                            // flag.
                            ARC2.layoutManager.primaryControls.clearItems();
                        }
                    }
                }
            }
        }
    }

    /**
     * Inverse of the forward mapping in updateCursorPosition, adding 0.5 before the int cast so
     * non-negative results round to nearest. For example, screen x 500 on a 960-wide surface of a
     * 1920-wide screen gives 1000. yOffset is an extra vertical shift subtracted before scaling,
     * and the result is not clamped.
     */
    public final void computeNormalizedPosition(final int yOffset) {
        final RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams)this.host.surfaceView.getLayoutParams();
        // A layout width or height of 0 would divide by zero here, and a null surfaceView makes
        // this throw.
        this.cursorPosition[0] = (int)(0.5f + (float)PrefsStore.defaultResolution[0] * (this.screenOffset[0] - this.viewOffset[0] + this.screenPosition[0]) / layoutParams.width);
        this.cursorPosition[1] = (int)(0.5f + (float)PrefsStore.defaultResolution[1] * (this.screenOffset[1] - yOffset - this.viewOffset[1] + this.screenPosition[1]) / layoutParams.height);
    }

    /**
     * layoutManager is dereferenced only when shouldShow and active are both true, so it must be
     * non-null then.
     */
    public final void applyVisibility() {
        if (this.shouldShow && this.active && !ARC2.layoutManager.alternateMode) {
            if (!this.visible) {
                super.setVisibility(View.VISIBLE);
                this.visible = true;
                return;
            }
            return;
        }
        else if (this.visible) {
            super.setVisibility(View.GONE);
            this.visible = false;
        }
    }

    @Override
    public final void onDraw(final Canvas canvas) {
        // The canvas is scaled so the unscaled bitmap fills the view sized bitmapSize times
        // cursorScale; nothing is drawn while inactive.
        if (this.active && this.bitmap != null) {
            canvas.scale(this.cursorScale, this.cursorScale);
            canvas.drawBitmap(this.bitmap, 0.0f, 0.0f, this.paint);
        }
    }

    /**
     * Changes the params size but makes no layout request. The new size and the scaled hotspot
     * margins take effect when the params are next set, for example by updateCursorPosition(true)
     * or updateBitmap.
     */
    public void setCursorScale(final float cursorScale) {
        this.cursorScale = cursorScale;
        this.params.width=(int)(this.bitmapSize[0] * cursorScale);
        this.params.height=(int)(this.bitmapSize[1] * cursorScale);
        this.invalidate();
    }


}
