/*
 * A touchpad that turns drags into pointer packets in frameLock.packets[0], scaled by sensitivity,
 * and turns short, still taps into key presses. Press, move and release write packet type 1, 4 or
 * 2 respectively. travel sums the absolute deltas of move events to tell a tap from a drag. On a
 * tap, the click keys are pressed at once and a RepeatTask is scheduled on a timer shared by all
 * touchpads.
 */
package app.controls;

import static app.controls.ControlLayout.dragSelection;
import static app.controls.ControlLayout.editMode;
import static app.controls.ControlLayout.editor;
import static app.controls.ControlLayout.frameLock;

import com.rennezo.alrevel.R;

import java.util.Timer;

import app.remote.KeyMapper;
import app.controls.RepeatTask;

public final class TouchpadControl extends BaseControl {

    public int[] clickKeys;
    public Sprite touchpad;
    public boolean touchpadLoaded;
    public float[] travel;
    /**
     * Declared volatile, so a value written by setProperty or copyFrom is seen by any thread that
     * handles events.
     */
    public volatile float sensitivity;
    public long pressTime;
    /**
     * A daemon timer, so pending tap tasks do not keep the process alive.
     */
    private static final Timer tapTimer = new Timer(true);

    public TouchpadControl(float x, float y, int id) {
        super(x, y, id);
    }

    @Override
    public void setProperty(String name, String text) {

        // Float.parseFloat throws NumberFormatException for a malformed sensitivity. clickKeys is
        // filled in place and must already be allocated.
        super.setProperty(name, text);

        // set sensitivity
        if (name.equals("sensitivity"))
            sensitivity = Float.parseFloat(text);

        // set click key
        if (name.equals("OnClick"))
            KeyMapper.parseKeyNames(text, clickKeys);
    }

    @Override
    public void reset() {
        // Resets the shared packet to type 8 with zero deltas.
        frameLock.packets[0].type = 8;
        frameLock.packets[0].sequence = 0;
        frameLock.packets[0].length = 0;
    }

    @Override
    public void copyFrom(BaseControl controlBase) {
        super.copyFrom(controlBase);

        // Only sensitivity is copied, and only when the source is a touchpad; any other control
        // type is ignored.
        try {
            TouchpadControl tv = (TouchpadControl) controlBase;
            this.sensitivity = tv.sensitivity;
        } catch (ClassCastException e) {
        }
    }

    @Override
    public void onEvent(int event, int handle, float[] values) {

        final int[] keys = clickKeys;

        super.onEvent(event, handle, values);
        if (editMode || handle != this.handle) return;

        // send input packet
        switch (event){
            default: break;
            case 0: frameLock.packets[0].type = 1;
                // The cast to short truncates toward zero, so 0.8 at sensitivity 3 gives 2.4,
                // which is sent as 2.
                frameLock.packets[0].sequence = (short) (values[0] * sensitivity);
                frameLock.packets[0].length = (short) (values[1] * sensitivity);
                // Travel starts from zero on each press, so the press's own deltas never count
                // toward it.
                travel[0] = travel[1] = 0;
                break;
            case 1: frameLock.packets[0].type = 2;
                frameLock.packets[0].sequence = 0;
                frameLock.packets[0].length = 0;
                break;
            case 2: frameLock.packets[0].type = 4;
                frameLock.packets[0].sequence = (short) (values[0] * sensitivity);
                frameLock.packets[0].length = (short) (values[1] * sensitivity);
                // Travel adds the truncated values, so small movements that round to 0 never count
                // against a tap.
                travel[0] += Math.abs(frameLock.packets[0].sequence);
                travel[1] += Math.abs(frameLock.packets[0].length);
        }

        if (event == 0) pressTime = System.currentTimeMillis();

        if (event == 1) {
            // A tap needs under 5 units of travel on both axes and under 400 ms between press and
            // release. The keys are pressed now, and a RepeatTask scheduled 30 ms later takes over
            // from there. All taps share one Timer thread.
            if (travel[0] < 5 && travel[1] < 5 && System.currentTimeMillis() - pressTime < 400) {
                for (int i = 0; i < keys.length; i++) {
                    if (keys[i] == -1) break;
                    frameLock.setKey(keys[i], true);
                }
                tapTimer.schedule(new RepeatTask(9, this), 30L);
            }
            // Travel is cleared on every release, whether or not it was a tap.
            travel[0] = travel[1] = 0;
        }
    }

    @Override
    public void build() {

        // The slider pointer sprite must also be present, though only the touchpad sprite is
        // drawn.
        if (!touchpadLoaded) {
            touchpad = dragSelection.sprites.get(R.drawable.arc_control_touchpad);
            Sprite slider = dragSelection.sprites.get(R.drawable.arc_control_slider_pointer);
            touchpadLoaded = touchpad != null && slider != null;
        }

        if (touchpadLoaded) {
            // inital sizing
            handle = editor.createItem(9);
            editor.setSizeAndFlip(position[0], position[1], handle, 3);
            editor.setPositionAndFlip(touchpad.width, touchpad.height, handle, 0);
            editor.setPoints(handle, new float[] { 0, 0, 0, 0 }, new float[] { 1, 1, 1, 1 });
            editor.setMode(handle, anchor);
            editor.startItem(handle, R.drawable.arc_control_touchpad, 2);
            editor.setPosition(0, 0, .1f);
            editor.setFlipScale(1, 1, 3);
            editor.releaseActive();

            // correct position
            editor.commitPending();
            editor.getPosition(handle, size);
            // The offset starts at the full sprite size and is set again, scaled by scale, once
            // the laid-out size has been read.
            editor.setPositionAndFlip(
                    scale * touchpad.width,
                    scale * touchpad.height, handle, 0);

            updateBounds();
            attached = true;
        }

    }

}
