/*
 * Turns accelerometer tilt into key presses and a direction icon. build registers the control as
 * the accelerometer listener and creates its item. Each reading then compares the two axes against
 * thresholds, presses or releases the four key lists through setKeys, and picks an icon frame from
 * the resulting direction. setProperty fills the key arrays in place, and neither it nor build
 * allocates them, thresholds or outputs, so those must exist first.
 */
package app.controls;

import static app.controls.ControlLayout.activity;
import static app.controls.ControlLayout.controller;
import static app.controls.ControlLayout.dragSelection;
import static app.controls.ControlLayout.editMode;
import static app.controls.ControlLayout.editor;
import static app.controls.ControlLayout.frameLock;

import android.hardware.SensorEvent;

import com.rennezo.alrevel.R;

import app.remote.KeyMapper;
import app.remote.RemoteSession;

public final class TiltControl extends BaseControl implements SensorCallback {

    /**
     * Each key list ends at the first -1, and a list whose first entry is -1 counts as unassigned.
     */
    public int[] upKeys, downKeys, leftKeys, rightKeys;
    /**
     * lastValues holds the previous reading, after any rotation flip, so a release is sent only
     * when an axis moves back inside its threshold.
     */
    public float[] thresholds, outputs, lastValues;
    public boolean spriteLoaded;
    public Sprite timeSprite;
    /**
     * Direction bitmask from the last reading, used to redraw the icon only when it changes.
     */
    public int lastDirection;

    public TiltControl(float x, float y, int id) {
        super(x, y, id);
    }

    @Override
    public void onAccelerometer(SensorEvent event) {

        int direction = 0;

        final int[] up = upKeys;
        final int[] down = downKeys;
        final int[] right = rightKeys;
        final int[] left = leftKeys;
        final float[] threshold = thresholds;
        final float[] output = outputs;

        if (editMode) return;

        // With rotation value 3, both axes are negated in place in the sensor event's own array,
        // and lastValues later stores the flipped values.
        if (activity.rotation == 3) {
            event.values[0] = -event.values[0];
            event.values[1] = -event.values[1];
        }

        // Axis 1 drives left and right, and axis 0 drives down and up. While an axis stays past
        // its threshold the press is sent again on every reading, but the release is sent once, on
        // the first reading back inside.
        if (event.values[1] < -threshold[1]) {
            setKeys(left, true);
            // Bits are left 1, up 2, right 4 and down 8, and each is set only if that direction
            // has a key.
            if (left[0] != -1) direction += 1;
        } else if (lastValues[1] < -threshold[1]) {
            setKeys(left, false);
        }

        if (event.values[1] > threshold[1]) {
            setKeys(right, true);
            if (right[0] != -1) direction += 4;
        } else if (lastValues[1] > threshold[1]) {
            setKeys(right, false);
        }

        if (event.values[0] < -threshold[0]) {
            if (down[0] != -1) direction += 8;
            setKeys(down, true);
        } else if (lastValues[0] < -threshold[0]) {
            setKeys(down, false);
        }

        if (event.values[0] > threshold[0]) {
            if (up[0] != -1) direction += 2;
            setKeys(up, true);
        } else if (lastValues[0] > threshold[0]) {
            setKeys(up, false);
        }

        // Maps the bitmask to an icon frame: single directions give 1 to 4 and diagonals give 5 to
        // 8. With thresholds of 2, a reading of 4 on axis 0 and -3 on axis 1 sets up and left, so
        // direction is 3 and the frame is 5. Any other value, including 0, shows frame 0.
        switch (direction) {
            default: output[0] = 0; break;
            case 1: output[0] = 1; break;
            case 2: output[0] = 2; break;
            case 3: output[0] = 5; break;
            case 4: output[0] = 3; break;
            case 6: output[0] = 7; break;
            case 8: output[0] = 4; break;
            case 9: output[0] = 6; break;
            case 12: output[0] = 8; break;
        }

        // update display
        if (lastDirection != direction) {
            editor.setMatrix(handle, output);
            editor.refreshSprite(handle);
            editor.requestRedraw();
        }

        lastDirection = direction;
        lastValues[0] = event.values[0];
        lastValues[1] = event.values[1];
    }

    @Override
    public void onMagnetometer(SensorEvent event) {}

    public void setKeys(int[] keys, boolean state) {
        // Nothing is sent while the activity has input disabled, releases included.
        if (!activity.inputEnabled) return;

        boolean kb = false;

        for (int i = 0; i < keys.length; i++) {
            if (keys[i] == -1) break;

            // Gamepad buttons update the remote session's input mask, and all other codes go to
            // frameLock as keys.
            if (KeyMapper.isGamepadButton(keys[i])) {
                RemoteSession.instance.updateInputMask(keys[i], state);
            } else {
                frameLock.setKey(keys[i], state);
            }
            kb = true;
        }

        // The editor counter is reset only if at least one key was sent.
        if (kb) editor.resetCounter();
    }

    @Override
    public void setProperty(String name, String value) {

        final int[] up = upKeys;
        final int[] down = downKeys;
        final int[] left = leftKeys;
        final int[] right = rightKeys;

        // The base class handles shared properties first, and the four direction names then parse
        // into the existing arrays.
        super.setProperty(name, value);

        if (name.equals("OnUp")) KeyMapper.parseKeyNames(value, up);
        if (name.equals("OnDown")) KeyMapper.parseKeyNames(value, down);
        if (name.equals("OnLeft")) KeyMapper.parseKeyNames(value, left);
        if (name.equals("OnRight")) KeyMapper.parseKeyNames(value, right);

        // Once any direction has a key, an attached item is made active. Clearing keys never
        // deactivates it here.
        if (up[0] > -1 || down[0] > -1 || left[0] > -1 || right[0] > -1)
            if (attached) editor.setActive(handle, true);
    }

    @Override
    public void reset() {
        // Frame 0 is pushed to the item only when an editor exists. The last direction and
        // readings are left unchanged.
        outputs[0] = 0;
        if (editor != null) {
            editor.setMatrix(handle, outputs);
            editor.refreshSprite(handle);
        }
    }

    @Override
    public void build() {
        // The control registers for readings before its item exists. lastValues starts at zero, so
        // with positive thresholds the first reading sends no releases.
        controller.setAccelerometerListener(this);
        lastValues = new float[3];

        if (!spriteLoaded)
            spriteLoaded = (timeSprite = dragSelection.sprites.get(R.drawable.arc_control_button)) != null;

        if (spriteLoaded) {
            handle = editor.createItem(0);
            editor.setSizeAndFlip(position[0], position[1], handle, 3);
            editor.setPositionAndFlip(timeSprite.width / 2, timeSprite.height / 2, handle, 0);
            editor.setMode(handle, anchor);
            editor.setPoints(handle, new float[] { 0, 0 }, new float[] { 1, 1 });
            editor.startItem(handle, R.drawable.arc_control_accelerometer, 0);
            editor.setPosition(0, 0, .1f);
            editor.setFlipScale(1, 1, 3);
            editor.releaseActive();
            editor.commitPending();
            editor.getPosition(handle, size);
            // The item starts inactive and is activated only if some direction already has a key.
            editor.setActive(handle, false);
            editor.setActive(handle, false);

            if (upKeys[0] > -1 || downKeys[0] > -1 || leftKeys[0] > -1 || rightKeys[0] > -1)
                editor.setActive(handle, true);

            updateBounds();
            lastDirection = 0;
            attached = true;
        }
    }

}
