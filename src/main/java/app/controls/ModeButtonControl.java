/*
 * A layout button that, outside edit mode, turns a touch on its own item into a UI action posted
 * to the activity's UI thread. In edit mode it passes every event for its item to the base control
 * instead. The mode field picks the action and the icon: mode 0 enters edit mode on release and
 * posts action 19, mode 1 posts action 20 on press, and any other value posts action 22 on press.
 * onEvent matches events against the handle that build assigns, and both methods read the shared
 * editor, activity and edit flag statically imported from ControlLayout.
 */
package app.controls;

import static app.controls.ControlLayout.activity;
import static app.controls.ControlLayout.dragSelection;
import static app.controls.ControlLayout.editMode;
import static app.controls.ControlLayout.editor;
import static app.controls.ControlLayout.loaded;
import static app.controls.ControlLayout.setEditMode;

import com.rennezo.alrevel.R;

import app.remote.UiActionRunnable;

public final class ModeButtonControl extends BaseControl {

    /**
     * Fixed at construction. Selects both the event that triggers the action and the icon style
     * drawn in build: 0 gives style 9, 1 gives style 8 and anything else gives style 7.
     */
    public final int mode;
    public Sprite buttonSprite;
    /**
     * Set once the button sprite is found in the shared sprite cache. While it is false, each
     * build call looks the sprite up again and builds nothing if it is still absent.
     */
    public boolean spriteLoaded;

    public ModeButtonControl(float x, float y, int id, int mode) {
        super(x, y, id);
        this.mode = mode;
    }

    @Override
    public void onEvent(int event, int handle, float[] values) {

        switch (mode){
            case 0:
                // Events for other items are ignored, so each control reacts only to touches on
                // its own item.
                if (handle != this.handle) break;

                if (!editMode) {

                    // Mode 0 acts on release (event 1), while the other modes act on press. It
                    // switches the whole layout into edit mode and clears the shared loaded flag,
                    // and only then posts the UI action.
                    if (event == 1) {
                        setEditMode(true);
                        loaded = false;
                        activity.runOnUiThread(new UiActionRunnable(19));
                    }

                } else {
                    // In edit mode no action is posted, and the event goes to the base class
                    // handler unchanged.
                    super.onEvent(event, handle, values);
                }
                break;
            case 1:
                if (handle != this.handle) break;

                if (!editMode) {

                    // Mode 1 acts on press (event 0) and leaves the edit flag alone.
                    if (event == 0) {
                        activity.runOnUiThread(new UiActionRunnable(20));
                    }

                } else {
                    super.onEvent(event, handle, values);
                }

                break;
            default:
                if (handle != this.handle) break;

                if (!editMode) {

                    if (event == 0) {
                        activity.runOnUiThread(new UiActionRunnable(22));
                    }

                } else {
                    super.onEvent(event, handle, values);
                }

                break;
        }
    }

    @Override
    public void build() {

        switch (mode){
            case 0:
                // The assignment inside the condition caches the sprite in buttonSprite and
                // records whether the lookup succeeded.
                if (!spriteLoaded) spriteLoaded = (buttonSprite = dragSelection.sprites.get(R.drawable.arc_control_button)) != null;
                if (spriteLoaded) {
                    // inital sizing
                    handle = editor.createItem(4);
                    // The item is anchored and sized from the control's stored position before any
                    // layer is drawn.
                    editor.setMode(handle, anchor);
                    editor.setSizeAndFlip(position[0], position[1], handle, 3);
                    // The item's offset is half the sprite size, so a 128 by 96 sprite gives an
                    // offset of 64, 48.
                    editor.setPositionAndFlip(buttonSprite.width / 2, buttonSprite.height / 2, handle, 0);
                    // Two layers are drawn: the button face at depth .1 and the icon strip above
                    // it at .2. Across the three modes, only the style passed to setStyle differs.
                    editor.startItem(handle, R.drawable.arc_control_button, 2);
                    editor.setPosition(0, 0, .1f);
                    editor.setFlipScale(1, 1, 3);
                    editor.releaseActive();

                    editor.startItem(handle, R.drawable.arc_control_button_icons, 0);
                    editor.setPosition(0, 0, .2f);
                    editor.setFlipScale(1, 1, 3);
                    editor.setStyle(9);
                    editor.releaseActive();

                    // correct position
                    editor.commitPending();
                    // After the pending items are committed, the laid-out size is read back into
                    // size and updateBounds runs with it. attached is set last, so code that
                    // checks it finds the item fully drawn.
                    editor.getPosition(handle, size);
                    updateBounds();
                    attached = true;
                }
                break;
            case 1:
                if (!spriteLoaded) spriteLoaded = (buttonSprite = dragSelection.sprites.get(R.drawable.arc_control_button)) != null;
                if (spriteLoaded) {
                    // inital sizing
                    handle = editor.createItem(4);
                    editor.setMode(handle, anchor);
                    editor.setSizeAndFlip(position[0], position[1], handle, 3);
                    editor.setPositionAndFlip(buttonSprite.width / 2, buttonSprite.height / 2, handle, 0);
                    editor.startItem(handle, R.drawable.arc_control_button, 2);
                    editor.setPosition(0, 0, .1f);
                    editor.setFlipScale(1, 1, 3);
                    editor.releaseActive();

                    editor.startItem(handle, R.drawable.arc_control_button_icons, 0);
                    editor.setPosition(0, 0, .2f);
                    editor.setFlipScale(1, 1, 3);
                    editor.setStyle(8);
                    editor.releaseActive();

                    // correct position
                    editor.commitPending();
                    editor.getPosition(handle, size);
                    updateBounds();
                    attached = true;
                }
                break;
            default:
                if (!spriteLoaded) spriteLoaded = (buttonSprite = dragSelection.sprites.get(R.drawable.arc_control_button)) != null;
                if (spriteLoaded) {
                    // inital sizing
                    handle = editor.createItem(4);
                    editor.setMode(handle, anchor);
                    editor.setSizeAndFlip(position[0], position[1], handle, 3);
                    editor.setPositionAndFlip(buttonSprite.width / 2, buttonSprite.height / 2, handle, 0);
                    editor.startItem(handle, R.drawable.arc_control_button, 2);
                    editor.setPosition(0, 0, .1f);
                    editor.setFlipScale(1, 1, 3);
                    editor.releaseActive();

                    editor.startItem(handle, R.drawable.arc_control_button_icons, 0);
                    editor.setPosition(0, 0, .2f);
                    editor.setFlipScale(1, 1, 3);
                    editor.setStyle(7);
                    editor.releaseActive();

                    // correct position
                    editor.commitPending();
                    editor.getPosition(handle, size);
                    updateBounds();
                    attached = true;
                }
                break;
        }
    }

}
