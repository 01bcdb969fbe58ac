/*
 * One control class with three behaviours chosen by mode. Mode 0 is a button that hides or shows
 * the current layout, mode 1 is a button that posts UI action 21, and any other value is a
 * latching switch whose keys stay pressed while it is on. Modes 0 and 1 press their keys on event
 * 0 and release them on event 1. The switch sends its keys only when the latch held in bounds[0]
 * changes, and counts itself in the activity's activeSwitches. build draws the item through
 * drawButton, drawSwitch or inline layers, and setProperty and reset keep the keys and the drawn
 * icon in step with it.
 */
package app.controls;

import static app.controls.ControlLayout.activity;
import static app.controls.ControlLayout.dragSelection;
import static app.controls.ControlLayout.editMode;
import static app.controls.ControlLayout.editor;
import static app.controls.ControlLayout.frameLock;

import com.rennezo.alrevel.ARC2;
import com.rennezo.alrevel.R;

import app.remote.LayoutManager;
import app.remote.RemoteSession;
import app.remote.KeyMapper;
import app.remote.UiActionRunnable;
import app.touch.SpriteManager;

public final class ToggleControl extends BaseControl {

    /**
     * Fixed at construction. Selects the property names, the event handling, the sprite and the
     * reset behaviour.
     */
    public final int mode;
    public Sprite buttonSprite;
    public boolean spriteLoaded;
    /**
     * Key codes ending at the first -1. setProperty parses into this existing array, so it must be
     * allocated before any OnPress or OnSet property arrives.
     */
    public int[] keys;

    public ToggleControl(float x, float y, int id, int mode) {
        super(x, y, id);
        this.mode = mode;
    }

    @Override
    public void setProperty(String name, String value) {
        switch (mode) {
            case 0:
                // Modes 0 and 1 read their keys from OnPress, while the switch uses OnSet instead.
                super.setProperty(name, value);

                // set control key
                if (name.equals("OnPress"))
                    KeyMapper.parseKeyNames(value, this.keys);
                break;
            case 1:
                super.setProperty(name, value);

                // set control key
                if (name.equals("OnPress"))
                    KeyMapper.parseKeyNames(value, this.keys);

                break;
            default:
                super.setProperty(name, value);

                // set key array
                if (name.equals("OnSet"))
                    KeyMapper.parseKeyNames(value, this.keys);

                // set icon
                if (name.equals("icon")) {
                    // Integer.parseInt throws NumberFormatException on a non-numeric value, before
                    // anything is redrawn. When the item already exists, its sprite is cleared and
                    // both switch layers are drawn again, so the new icon shows without a rebuild.
                    icon = Integer.parseInt(value);
                    if (attached) {
                        // update display
                        editor.clearSprite(handle);
                        drawSwitch();
                        editor.refreshSprite(handle);
                        editor.requestRedraw();
                    }
                }

                break;
        }
    }

    @Override
    public void onEvent(int event, int handle, float[] values) {

        // Local copy of the key array, used by all three modes.
        final int[] keys = this.keys;

        switch (mode) {
            case 0:
                if (handle != this.handle) break;

                if (!editMode) {

                    // send key press
                    if (event == 0) {
                        // Unlike the switch, these buttons send every code through frameLock,
                        // gamepad codes included.
                        for (int i = 0; i < keys.length; i++) {
                            if (keys[i] == -1) break;
                            frameLock.setKey(keys[i], true);
                        }
                    }

                    // send key release
                    if (event == 1) {
                        for (int i = 0; i < keys.length; i++) {
                            if (keys[i] == -1) break;
                            frameLock.setKey(keys[i], false);
                        }
                    }

                    // toggle the state and redraw
                    if (event == 0) {
                        // The layout counts as enabled when it is shown, when there is no current
                        // layout, or when it is active. applyLayout gets the inverse, and the
                        // state is read again afterwards so the icon matches the result: 100 when
                        // enabled, 99 otherwise.
                        LayoutManager state = ARC2.layoutManager;
                        ControlLayout layout = state.currentLayout;
                        boolean enabled = state.layoutShown || layout == null || layout.active;
                        state.applyLayout(!enabled);

                        state = ARC2.layoutManager;
                        layout = state.currentLayout;
                        enabled = state.layoutShown || layout == null || layout.active;
                        icon = enabled ? 100 : 99;
                        if (attached) {
                            // Uses this.handle because the handle parameter shadows the field;
                            // both are equal here after the check above.
                            editor.clearSprite(this.handle);
                            drawButton();
                            editor.refreshSprite(this.handle);
                            editor.requestRedraw();
                        }
                    }

                    // flush keys if released
                    if (event == 1) {
                        // On release, the editor's slots are flushed and a redraw is requested.
                        editor.flushSlots();
                        editor.requestRedraw();
                    }

                } else {
                    super.onEvent(event, handle, values);
                }
                break;
            case 1:
                if (handle != this.handle) break;

                if (!editMode) {

                    // send key press
                    if (event == 0) {
                        for (int i = 0; i < keys.length; i++) {
                            if (keys[i] == -1) break;
                            frameLock.setKey(keys[i], true);
                        }
                    }

                    // send key release
                    if (event == 1) {
                        for (int i = 0; i < keys.length; i++) {
                            if (keys[i] == -1) break;
                            frameLock.setKey(keys[i], false);
                        }
                    }

                    if (event == 0) {
                        // The UI action is posted after the keys are pressed on the same event.
                        activity.runOnUiThread(new UiActionRunnable(21));
                    }

                    // flush keys if released
                    if (event == 1) {
                        editor.flushSlots();
                        editor.requestRedraw();
                    }

                } else {
                    super.onEvent(event, handle, values);
                }

                break;
            default:
                // The switch always passes the event to the base class first, in edit mode too. It
                // then reacts only outside edit mode and only to its own item.
                super.onEvent(event, handle, values);

                // animate switch
                if (!editMode && handle == this.handle) {

                    final SpriteManager manager = editor;

                    // update display
                    if (event == 1){

                        if (!editMode) {
                            // On event 1 the knob is moved: a values[0] of 0 puts it at 0, and 1
                            // puts it at .293. Any other value keeps the previous angle.
                            if (values[0] == 0) angle = 0;
                            if (values[0] == 1) angle = .293f;
                        } else  {
                            angle = 0;
                        }

                        manager.setTranslation(angle, 0, handle);
                        manager.requestRedraw();
                    }

                    // press
                    if (event == 0 && values[0] == 0 && bounds[0] == 0 && !editMode) {
                        // bounds[0] is the on/off latch. Event 0 with values[0] equal to 0 turns
                        // it on only when it is off, so a repeated press neither presses the keys
                        // twice nor counts the switch twice.
                        bounds[0] = 1;

                        for (int i = 0; i < keys.length; i++) {
                            if (keys[i] == -1) break;

                            if (KeyMapper.isGamepadButton(keys[i])) {
                                RemoteSession.instance.updateInputMask(this.keys[i], true);
                            } else {
                                frameLock.setKey(this.keys[i], true);
                            }
                        }
                        // activeSwitches counts switches latched on. It is decremented on release,
                        // or by reset when the latch is still on.
                        activity.activeSwitches++;
                    }

                    // release
                    if (event == 1 && values[0] == 0 && bounds[0] == 1 && !editMode) {
                        // Release mirrors the press: event 1 with values[0] equal to 0 while
                        // latched turns the latch off, releases the keys and decrements the count.
                        bounds[0] = 0;

                        for (int i = 0; i < keys.length; i++) {
                            if (keys[i] == -1) break;

                            if (KeyMapper.isGamepadButton(keys[i])) {
                                RemoteSession.instance.updateInputMask(this.keys[i], false);
                            } else {
                                frameLock.setKey(this.keys[i], false);
                            }
                        }
                        activity.activeSwitches--;
                    }

                }

                break;
        }

    }

    @Override
    public void build() {

        switch (mode) {
            case 0:

                if (!spriteLoaded)
                    spriteLoaded = (buttonSprite = dragSelection.sprites.get(R.drawable.arc_control_button)) != null;

                if (spriteLoaded) {
                    // The starting icon comes from the same visibility test used on press, so a
                    // rebuilt button shows the current state.
                    LayoutManager state = ARC2.layoutManager;
                    ControlLayout layout = state.currentLayout;
                    boolean enabled = state.layoutShown || layout == null || layout.active;
                    icon = enabled ? 100 : 99;

                    // initial sizing
                    handle = editor.createItem(4);
                    editor.setMode(handle, anchor);
                    editor.setSizeAndFlip(position[0], position[1], handle, 3);
                    editor.setPositionAndFlip(buttonSprite.width / 2, buttonSprite.height / 2, handle, 0);

                    // Both layers come from drawButton, which the press handler also calls after
                    // clearing the sprite.
                    drawButton();

                    // correct position
                    editor.commitPending();
                    editor.getPosition(handle, size);
                    updateBounds();
                    attached = true;
                }

                break;
            case 1:

                if (!spriteLoaded)
                    spriteLoaded = (buttonSprite = dragSelection.sprites.get(R.drawable.arc_control_button_red_flip)) != null;

                if (spriteLoaded) {
                    // inital sizing
                    handle = editor.createItem(4);
                    editor.setMode(handle, anchor);
                    editor.setSizeAndFlip(position[0], position[1], handle, 3);
                    editor.setPositionAndFlip(buttonSprite.width / 2, buttonSprite.height / 2, handle, 0);
                    editor.startItem(handle, R.drawable.arc_control_button_red_flip, 2);
                    editor.setPosition(0, 0, .1f);
                    editor.setFlipScale(1, 1, 3);
                    editor.releaseActive();

                    editor.startItem(handle, R.drawable.arc_control_button_icons, 0);
                    editor.setPosition(0, 0, .2f);
                    editor.setFlipScale(1, 1, 3);
                    editor.setStyle(1);
                    editor.releaseActive();

                    // correct position
                    editor.commitPending();
                    editor.setTranslation(.55f, 0, handle);
                    editor.getPosition(handle, size);
                    editor.surface.renderer.scratch[1] = 1;

                    updateBounds();
                    attached = true;
                }

                break;
            default:

                if (!spriteLoaded)
                    spriteLoaded = (buttonSprite = dragSelection.sprites.get(R.drawable.arc_control_switch)) != null;

                if (spriteLoaded) {
                    // inital sizing
                    handle = editor.createItem(5);
                    editor.setMode(handle, anchor);
                    editor.setSizeAndFlip(position[0], position[1], handle, 3);
                    editor.setPositionAndFlip(buttonSprite.width, buttonSprite.height, handle, 0);

                    drawSwitch();

                    // correct position
                    editor.commitPending();
                    editor.getPosition(handle, size);
                    // Once the size is known, the offset is set again, scaled by scale: a 64 by 32
                    // sprite at scale 1.5 gets 96, 48.
                    editor.setPositionAndFlip(
                            scale * buttonSprite.width,
                            scale * buttonSprite.height, handle, 0);

                    updateBounds();
                    attached = true;
                }

                break;
        }
    }

    public void drawButton() {
        final SpriteManager manager = editor;
        manager.startItem(handle, R.drawable.arc_control_button, 2);
        manager.setPosition(0, 0, .1f);
        manager.setFlipScale(1, 1, 3);
        manager.releaseActive();

        manager.startItem(handle, R.drawable.arc_control_button_icons, 0);
        manager.setPosition(0, 0, .2f);
        manager.setFlipScale(1, 1, 3);
        // An icon of -1 falls back to style 0.
        manager.setStyle(icon != -1 ? icon : 0);
        manager.releaseActive();
    }

    /**
     * Draws the same two layers as drawButton, with the switch sprite as the face. Clearing any
     * earlier sprite is left to the caller.
     */
    public void drawSwitch() {
        final SpriteManager manager = editor;
        manager.startItem(handle, R.drawable.arc_control_switch, 2);
        manager.setPosition(0, 0, .1f);
        manager.setFlipScale(1, 1, 3);
        manager.releaseActive();

        manager.startItem(handle, R.drawable.arc_control_button_icons, 0);
        manager.setPosition(0, 0, .2f);
        manager.setFlipScale(1, 1, 3);
        manager.setStyle(icon != -1 ? icon : 0);
        manager.releaseActive();
    }

    @Override
    public void reset() {
        // Mode values other than 2 do nothing here, including values above 2, which behave as
        // switches in the other methods.
        switch (mode) {
            // Only the switch mode restores its matrix and the first 8 bounds from touchBounds,
            // and centres its knob. This also clears the bounds[0] latch, first releasing its keys
            // and decrementing activeSwitches.
            case 2:
                // Without an editor nothing is reset, so the latch, the held keys and
                // activeSwitches stay as they are.
                if (editor != null) {
                    if (bounds[0] == 1) {
                        final int[] keys = this.keys;
                        for (int i = 0; i < keys.length; i++) {
                            if (keys[i] == -1) break;

                            if (KeyMapper.isGamepadButton(keys[i])) {
                                RemoteSession.instance.updateInputMask(keys[i], false);
                            } else {
                                frameLock.setKey(keys[i], false);
                            }
                        }
                        activity.activeSwitches--;
                    }
                    editor.setMatrix(handle, touchBounds);
                    for (int i = 0; i < 8; i++)
                        bounds[i] = touchBounds[i];
                    editor.setTranslation(0, 0, handle);
                }
                break;
        }

    }

}
