/*
 * Sends relative pointer motion from an on-screen touchpad through channel 0 of the shared frame
 * encoder and turns short taps into key presses. The constructor sizes the radius cap and dead
 * zone by screen density and sets default properties through setProperty. onEvent sets the channel
 * type from the event kind, then on every event scales the delta by ControlLayout.scale and caps
 * it at maxRadius. Outside the dead zone the delta is amplified by the sensitivity; inside it, the
 * delta is averaged with the last three samples. On release a short, small touch sets the click
 * keys and schedules a RepeatTask on a shared timer.
 */
package app.controls;

import com.rennezo.alrevel.R;

import java.util.Timer;

import app.relay.PacketHeader;
import app.remote.KeyMapper;
import app.touch.SpriteManager;

public final class TouchpadControl2 extends BaseControl {
    /**
     * Gain applied to motion beyond the dead zone; read and written through the property mechanism
     * and copyFrom.
     */
    public volatile float sensitivity = 2.5f;
    /**
     * Dead-zone radius, 10 dp after the constructor converts it to pixels.
     */
    public float deadZone;
    public float moveLength;
    /**
     * Per-axis components of a vector of dead-zone length pointing along the current move.
     */
    public final float[] deadZoneOffsets;
    /**
     * Cap on the length of one move, 30 dp after conversion.
     */
    public float maxRadius;
    public long time;
    /**
     * Per-axis sum of the absolute deltas actually sent since the press; used for tap detection.
     */
    public final float[] travelled;
    public Sprite pad;
    public boolean iconReady;
    /**
     * Up to five key codes pressed on a tap; -1 ends the list.
     */
    public final int[] clickKeys;
    /**
     * One daemon timer shared by all touchpad instances for the delayed tap task.
     */
    private static final Timer tapTimer = new Timer(true);
    /**
     * The three previous samples per axis for smoothing; -60000 is the sentinel for an empty
     * history.
     */
    public final double[] historyX;
    public final double[] historyY;

    public TouchpadControl2(float f, float f2, int i) {
        super(f, f2, i);
        this.deadZone = 10.0f;
        this.moveLength = 0.0f;
        this.deadZoneOffsets = new float[2];
        this.maxRadius = 30.0f;
        this.time = 0;
        this.travelled = new float[2];
        this.pad = null;
        this.iconReady = false;
        this.clickKeys = new int[5];
        this.historyX = new double[3];
        this.historyY = new double[3];
        this.historyX[2] = -60000.0d;
        this.historyX[1] = -60000.0d;
        this.historyX[0] = -60000.0d;
        this.historyY[2] = -60000.0d;
        this.historyY[1] = -60000.0d;
        this.historyY[0] = -60000.0d;
        this.variant = 7;
        this.order = -1;
        float density = ControlLayout.activity.getResources().getDisplayMetrics().density;
        this.maxRadius = 30.0f * density;
        this.deadZone = 10.0f * density;
        // These calls go through the overriding setProperty, so the sensitivity string round-trips
        // the 2.5 default and OnClick maps to "LButton".
        setProperty("size", "1.0");
        setProperty("sensitivity", Float.toString(this.sensitivity));
        setProperty("OnClick", "LButton");
    }

    @Override
    public final void setProperty(String key, String value) {
        super.setProperty(key, value);
        if (key.equals("sensitivity")) {
            // Float.parseFloat throws NumberFormatException for a non-numeric value.
            this.sensitivity = Float.parseFloat(value);
        }
        if (key.equals("OnClick")) {
            KeyMapper.parseKeyNames(value, this.clickKeys);
        }
    }

    @Override
    public final void build() {
        if (!this.iconReady) {
            this.iconReady = (this.pad = (Sprite) ControlLayout.dragSelection.spriteMap.get(R.drawable.arc_control_touchpad)) != null;
        }
        if (this.iconReady) {
            SpriteManager spriteManager = ControlLayout.editor;
            this.handle = spriteManager.createItem(1);
            spriteManager.setMode(this.handle, this.anchor);
            spriteManager.setSizeAndFlip(this.position[0], this.position[1], this.handle, 3);
            spriteManager.setPositionAndFlip(this.pad.width, this.pad.height, this.handle, 0);
            spriteManager.setPoints(this.handle, new float[]{-0.2f, -0.2f, 0.0f, 0.0f, 0.0f, 0.0f}, new float[]{1.4f, 1.4f, 0.0f, 0.0f, 0.0f, 0.0f});
            spriteManager.setOrder(this.handle, this.order);
            spriteManager.startItem(this.handle, R.drawable.arc_control_touchpad, 2);
            spriteManager.setPosition(0.0f, 0.0f, 0.1f);
            spriteManager.releaseActive();
            spriteManager.commitPending();
            spriteManager.getPosition(this.handle, this.bounds);
            spriteManager.setPositionAndFlip(this.pad.width * this.scale, this.pad.height * this.scale, this.handle, 0);
            updateBounds();
            this.attached = true;
        }
    }

    @Override
    public final void copyFrom(BaseControl baseControl) {
        super.copyFrom(baseControl);
        try {
            // If the source is not a TouchpadControl2 the cast fails and only the base fields are
            // copied, keeping this sensitivity.
            this.sensitivity = ((TouchpadControl2) baseControl).sensitivity;
        } catch (ClassCastException e) {
        }
    }

    @Override
    public final void reset() {
        // Channel type 8 with zero deltas, the same idle state that MouseMoveControl.reset uses in
        // relative mode.
        PacketHeader packetHeader = ControlLayout.frameLock.fastChannels[0];
        packetHeader.type = 8;
        packetHeader.sequence = (short) 0;
        packetHeader.length = (short) 0;
    }

    @Override
    public final void onEvent(int i, int i2, float[] fArr) {
        super.onEvent(i, i2, fArr);
        if (!ControlLayout.editMode && i2 == this.handle) {
            switch (i) {
                // Press, release and move map to types 1, 2 and 4; any other event type leaves the
                // channel type unchanged.
                case 0:
                    ControlLayout.frameLock.fastChannels[0].type = 1;
                    break;
                case 1:
                    ControlLayout.frameLock.fastChannels[0].type = 2;
                    break;
                case 2:
                    ControlLayout.frameLock.fastChannels[0].type = 4;
                    break;
            }
            if (i == 0) {
                this.time = System.currentTimeMillis();
                this.travelled[0] = 0.0f;
                this.travelled[1] = 0.0f;
            }
            if (i == 1) {
                // A short touch with little movement counts as a click
                if (this.travelled[0] < 50.0f && this.travelled[1] < 50.0f && System.currentTimeMillis() - this.time < 400L) {
                    // A tap requires under 50 units of travel on each axis and less than 400 ms;
                    // keys are set until the first -1, then a RepeatTask for this control runs on
                    // the shared timer after 30 ms.
                    for (int i3 = 0; i3 < this.clickKeys.length && this.clickKeys[i3] != -1; i3++) {
                        ControlLayout.frameLock.setBit(this.clickKeys[i3], true);
                    }
                    tapTimer.schedule(new RepeatTask(10, this), 30L);
                }
                // Release clears travel and history, so the next touch starts with no smoothing
                // state.
                this.travelled[0] = 0.0f;
                this.travelled[1] = 0.0f;
                this.historyX[2] = -60000.0d;
                this.historyX[1] = -60000.0d;
                this.historyX[0] = -60000.0d;
                this.historyY[2] = -60000.0d;
                this.historyY[1] = -60000.0d;
                this.historyY[0] = -60000.0d;
            }
            // Motion processing runs for every event type, including press and release.
            float inputScale = ControlLayout.scale;
            fArr[0] = fArr[0] * inputScale;
            fArr[1] = fArr[1] * inputScale;
            this.moveLength = (float) Math.sqrt((double) ((fArr[1] * fArr[1]) + (fArr[0] * fArr[0])));
            float currentScale = ControlLayout.scale;
            float maxLength = this.maxRadius * currentScale;
            // The delta is shrunk to maxRadius times scale; with maxRadius 60 and scale 1, (80,
            // 60) of length 100 becomes ratio 0.6, giving (48, 36).
            if (this.moveLength > maxLength) {
                float ratio = maxLength / this.moveLength;
                fArr[0] = fArr[0] * ratio;
                fArr[1] = ratio * fArr[1];
                this.moveLength = maxLength;
            }
            // Output is offset plus sensitivity times the part beyond the offset; with dead zone
            // 20, (48, 36) gives offsets (16, 12), and at sensitivity 2.5 x becomes -1.5 * 16 +
            // 2.5 * 48 = 96 and y becomes 72.
            if (this.moveLength > this.deadZone * currentScale) {
                this.deadZoneOffsets[0] = (float) Math.sqrt((double) ((((this.deadZone * this.deadZone) * fArr[0]) * fArr[0]) / ((fArr[1] * fArr[1]) + (fArr[0] * fArr[0]))));
                this.deadZoneOffsets[1] = (float) Math.sqrt((double) ((((this.deadZone * this.deadZone) * fArr[1]) * fArr[1]) / ((fArr[1] * fArr[1]) + (fArr[0] * fArr[0]))));
                ControlLayout.frameLock.fastChannels[0].sequence = (short) ((int) (((1.0f - this.sensitivity) * (Math.signum(fArr[0]) * this.deadZoneOffsets[0])) + (this.sensitivity * fArr[0])));
                ControlLayout.frameLock.fastChannels[0].length = (short) ((int) (((1.0f - this.sensitivity) * (Math.signum(fArr[1]) * this.deadZoneOffsets[1])) + (this.sensitivity * fArr[1])));
            } else {
                // Small movements are averaged over the last samples
                if (this.historyX[0] == -60000.0d || this.moveLength > currentScale * 5.0d) {
                    this.historyX[2] = (double) fArr[0];
                    this.historyX[1] = (double) fArr[0];
                    this.historyX[0] = (double) fArr[0];
                    this.historyY[2] = (double) fArr[1];
                    this.historyY[1] = (double) fArr[1];
                    this.historyY[0] = (double) fArr[1];
                }
                PacketHeader packetHeader = ControlLayout.frameLock.fastChannels[0];
                // Mean of the current sample and three history values with 0.5 added, truncated
                // toward zero; history 2, 2, 2 with a current 4 gives 10.5 / 4 = 2.625, sent as 2.
                packetHeader.sequence = (short) ((int) ((((double) fArr[0]) + this.historyX[0] + this.historyX[1] + this.historyX[2] + 0.5d) / 4.0d));
                packetHeader.length = (short) ((int) ((((double) fArr[1]) + this.historyY[0] + this.historyY[1] + this.historyY[2] + 0.5d) / 4.0d));
                // Shift the history so the current sample becomes the newest entry.
                this.historyX[2] = this.historyX[1];
                this.historyX[1] = this.historyX[0];
                this.historyX[0] = (double) fArr[0];
                this.historyY[2] = this.historyY[1];
                this.historyY[1] = this.historyY[0];
                this.historyY[0] = (double) fArr[1];
            }
            // Travel only grows on move events, from the values just written to the channel, so
            // the release check sees the motion that was sent.
            if (i == 2) {
                this.travelled[0] += (float) Math.abs(ControlLayout.frameLock.fastChannels[0].sequence);
                this.travelled[1] += (float) Math.abs(ControlLayout.frameLock.fastChannels[0].length);
            }
        }
    }
}
