/*
 * Implements a horizontal bar of up to twelve command items, each a child sprite placed side by
 * side over a shared background. registerItem must run for each wanted item type before build,
 * which lays out the children in registration order and stores their handles in children, parallel
 * to itemTypes. onEvent maps a touched child back to its item type through itemSlots and runs that
 * type's command, mostly by posting tasks to the activity's UI thread. It also fills a type-16
 * packet header from press or release timing. The visible and dirty flags and anchor decide which
 * sprites are active and which edge the bar uses.
 */
package app.controls;

import com.rennezo.alrevel.ARC2;
import com.rennezo.alrevel.R;

import java.util.ArrayList;

import app.relay.Packet;
import app.relay.PacketHeader;
import app.remote.AppHolder;
import app.remote.RemoteSession;
import app.remote.LayoutManager;
import app.remote.UiActionRunnable;
import app.remote.UiActionTask;
import app.remote.UiActionTask2;
import app.touch.RendererHolder;
import app.touch.SpriteManager;
import app.touch.SpriteState;
import remote.display.CanvasHolder;
import remote.display.DecoderGlobals;
import remote.display.StreamView;
import remote.display.ViewportState;

public final class DesktopControlPanel extends BaseControl {
    public Sprite backgroundSprite;
    /**
     * Child sprite handles; entry i belongs to itemTypes entry i, and build clears and refills it.
     */
    public ArrayList children;
    public Sprite clickSprite;
    /**
     * Set by refreshItems while visible; slideIn and slideOut act only while it is true. Clearing
     * it forces the next refreshItems to reactivate every sprite.
     */
    public boolean dirty;
    /**
     * Indexed by item type and gives the drawable id for that item's icon.
     */
    public int[] itemIcons;
    /**
     * Share of the bar width per item, 1 / item count; e.g. 4 items give 0.25 with x offsets 0,
     * 0.25, 0.5 and 0.75 from position[0].
     */
    public float itemWidth;
    public ArrayList itemTypes;
    /**
     * Indexed by item type (0 to 11) and holds that type's index in children and itemTypes;
     * registerItem writes it.
     */
    public int[] itemSlots;
    public Sprite menuIconSprite;
    /**
     * Set true by slideIn and false by slideOut; build uses it as the first matrix value of the
     * type-11 item.
     */
    public boolean muted;
    public int slotCounter;
    public boolean spritesLoaded;
    public long releaseTime;
    /**
     * A value of -1 means no timing is active; when both are set, pressStartTime takes precedence
     * over releaseTime.
     */
    public long pressStartTime;
    /**
     * Counts zero-step events once 700 ms have passed; values 0 to 4 each add one, and at 5 a
     * non-zero step is written and the count resets. After the first 700 ms, one event in six
     * carries a step.
     */
    public int holdCount;
    public boolean visible;

    public DesktopControlPanel(float x, float y, int anchor) {
        super(x, y, anchor);
    }

    /**
     * Acts only when attached and when children and itemTypes have the same length. Each type-10
     * item gets bounds[0] set to 1 if the viewport is enabled and 0 otherwise, and bounds is
     * passed as its matrix.
     */
    @Override
    public final void reset() {
        ArrayList arrayList = this.children;
        if (this.attached && arrayList.size() == this.itemTypes.size()) {
            SpriteManager sprites = ControlLayout.editor;
            for (int i = 0; i < this.itemTypes.size(); i++) {
                if (((Integer) this.itemTypes.get(i)).intValue() == 10) {
                    this.bounds[0] = DecoderGlobals.viewport.enabled ? 1.0f : 0.0f;
                    sprites.setMatrix(((Integer) arrayList.get(i)).intValue(), this.bounds);
                }
            }
        }
    }

    /**
     * Each call first updates the header from the timers and then scans the children for the
     * touched handle. A match for action 0 or 1 runs the command of the slot it sits in, then
     * clears dirty and refreshes, so the bar is reactivated. Slots 8 and 5 return early without
     * refreshing when the stream is not running.
     */
    @Override
    public final void onEvent(int action, int handle, float[] values) {
        PacketHeader packetHeader;
        ArrayList arrayList = this.children;
        ARC2 activity = ControlLayout.activity;
        // While held, the step grows as 2^(held seconds / 3), with the hold time capped at 16 s.
        if (this.pressStartTime != -1 || this.releaseTime != -1) {
            if (this.pressStartTime != -1) {
                long currentTimeMillis = System.currentTimeMillis() - this.pressStartTime;
                if (currentTimeMillis > 16000) {
                    currentTimeMillis = 16000;
                }
                if (currentTimeMillis < 700) {
                    // Every branch writes frameLock.headers[0] with type 16 and length 0; only the
                    // sequence value changes.
                    packetHeader = ControlLayout.frameLock.headers[0];
                    packetHeader.type = (short) 16;
                    packetHeader.sequence = (short) 0;
                    packetHeader.length = (short) 0;
                } else if (this.holdCount > 4) {
                    packetHeader = ControlLayout.frameLock.headers[0];
                    packetHeader.type = (short) 16;
                    // Integer division makes the step change every 3 s: held 7,500 ms gives 7500 /
                    // 3 / 1000 = 2 and 2^2 = 4; at the 16,000 ms cap it gives 5 and 32.
                    packetHeader.sequence = (short) Math.pow(2.0d, (currentTimeMillis / 3) / 1000);
                    ControlLayout.frameLock.headers[0].length = (short) 0;
                    this.holdCount = 0;
                } else {
                    packetHeader = ControlLayout.frameLock.headers[0];
                    packetHeader.type = (short) 16;
                    packetHeader.sequence = (short) 0;
                    packetHeader.length = (short) 0;
                    this.holdCount++;
                }
            } else if (this.releaseTime != -1) {
                long currentTimeMillis = System.currentTimeMillis() - this.releaseTime;
                if (currentTimeMillis > 16000) {
                    currentTimeMillis = 16000;
                }
                if (currentTimeMillis < 700) {
                    packetHeader = ControlLayout.frameLock.headers[0];
                    packetHeader.type = (short) 16;
                    packetHeader.sequence = (short) 0;
                    packetHeader.length = (short) 0;
                } else if (this.holdCount > 4) {
                    packetHeader = ControlLayout.frameLock.headers[0];
                    packetHeader.type = (short) 16;
                    // Same timing as the press branch but negated, so the cap gives -32.
                    packetHeader.sequence = (short) -Math.pow(2.0d, (currentTimeMillis / 3) / 1000);
                    ControlLayout.frameLock.headers[0].length = (short) 0;
                    this.holdCount = 0;
                } else {
                    packetHeader = ControlLayout.frameLock.headers[0];
                    packetHeader.type = (short) 16;
                    packetHeader.sequence = (short) 0;
                    packetHeader.length = (short) 0;
                    this.holdCount++;
                }
            }
        }
        for (int i2 = 0; i2 < arrayList.size(); i2++) {
            if ((action == 0 || action == 1) && handle == ((Integer)arrayList.get(i2)).intValue()) {
                if (i2 == this.itemSlots[8]) {
                    if (!DecoderGlobals.viewport.streaming) {
                        return;
                    }
                    // action != 1 passes true on press (0) and false on release (1).
                    ControlLayout.frameLock.setKeyState(2, action != 1);
                } else if (i2 == this.itemSlots[7]) {
                    if (action == 0) {
                        LayoutManager remoteLayout = ARC2.layoutManager;
                        // Toggles the layout's input handler only on press, and only when a layout
                        // exists, is shown and the activity is not busy.
                        if (remoteLayout != null && remoteLayout.layoutShown && !activity.busy) {
                            BaseControl controlHandler = remoteLayout.inputHandler;
                            controlHandler.setVisible(!controlHandler.active);
                        }
                    }
                } else if (i2 == this.itemSlots[5] && activity.displayCount > 1 && action == 0) {
                    ViewportState viewportState = DecoderGlobals.viewport;
                    if (!viewportState.streaming) {
                        return;
                    }
                    if (!viewportState.decodingStarted) {
                        viewportState.decodingStarted = true;
                        RemoteSession.instance.sendCommand(new Packet(22));
                        ARC2.layoutManager.fallbackLayout.clearState();
                        activity.runOnUiThread(new UiActionTask2(activity, 7));
                        StreamView streamView = CanvasHolder.streamView;
                        streamView.stopDecoding();
                        activity.pageIndex = 0;
                        streamView.startDecoding();
                    }
                } else if (i2 == this.itemSlots[6] && action == 0) {
                    activity.runOnUiThread(new UiActionTask2(activity, 8));
                } else if (i2 == this.itemSlots[3] && action == 0) {
                    activity.runOnUiThread(new UiActionTask2(activity, 9));
                    // The UI task is posted for later, while the menu handler runs right away on
                    // the current thread.
                    activity.onMenuItemSelected(R.id.menu_item_switch_mode);
                } else if (i2 == this.itemSlots[0]) {
                    // Slot 0 uses both actions: press posts runnable 23 and release flushes the
                    // editor's slots.
                    if (action == 0) {
                        activity.runOnUiThread(new UiActionRunnable(23));
                    }
                    if (action == 1) {
                        SpriteManager sprites = ControlLayout.editor;
                        sprites.flushSlots();
                    }
                } else if (i2 == this.itemSlots[1] && action == 0) {
                    activity.runOnUiThread(new UiActionTask(activity, 0));
                } else if (i2 == this.itemSlots[2] && action == 0) {
                    activity.runOnUiThread(new UiActionTask2(activity, 10));
                } else if (i2 == this.itemSlots[4] && action == 1) {
                    // Release sets optionEnabled true when values[0] is 0 or less and false when
                    // it is positive, stores it under settings key 57, then refreshes the
                    // controls.
                    activity.optionEnabled = values[0] > 0.0f ? false : true;
                    AppHolder.settings.setBoolean(57, activity.optionEnabled);
                    activity.refreshControls();
                } else if (i2 == this.itemSlots[9] && action == 1) {
                    activity.runOnUiThread(new UiActionRunnable(24));
                } else if (i2 == this.itemSlots[10] && action == 1) {
                    // Only an exact 1.0 selects runnable 25; any other value selects 26.
                    if (values[0] == 1.0f) {
                        activity.runOnUiThread(new UiActionRunnable(25));
                    } else {
                        activity.runOnUiThread(new UiActionRunnable(26));
                    }
                } else if (i2 == this.itemSlots[11] && action == 1) {
                    // A positive value calls slideIn and anything else calls slideOut.
                    if (values[0] > 0.0f) {
                        slideIn();
                    } else {
                        slideOut();
                    }
                }
                this.dirty = false;
                refreshItems();
            }
        }
    }

    @Override
    public final void build() {
        // The first call resolves four sprites, and all must exist; the separator is only checked,
        // not kept. Without them build returns unattached and retries on the next call.
        ArrayList arrayList = this.children;
        ArrayList arrayList2 = this.itemTypes;
        if (!this.spritesLoaded) {
            this.backgroundSprite = (Sprite) ControlLayout.dragSelection.allItems.get(R.drawable.arc_desktop_control_background);
            this.clickSprite = (Sprite) ControlLayout.dragSelection.allItems.get(R.drawable.arc_desktop_control_background_click);
            this.menuIconSprite = (Sprite) ControlLayout.dragSelection.allItems.get(R.drawable.arc_desktop_control_icon_menu);
            Sprite sprite = (Sprite) ControlLayout.dragSelection.allItems.get(R.drawable.arc_desktop_control_separator);
            boolean loaded = this.backgroundSprite != null && this.clickSprite != null && this.menuIconSprite != null && sprite != null;
            this.spritesLoaded = loaded;
        }
        if (!this.spritesLoaded) {
            return;
        }
        SpriteManager sprites = ControlLayout.editor;
        // The background item spans the full width (1.0) and is as tall as the background sprite
        // times its scale.
        int createItem = sprites.createItem(0);
        this.handle = createItem;
        sprites.setMode(createItem, this.anchor);
        sprites.setPositionAndFlip(1.0f, this.backgroundSprite.height * this.backgroundSprite.scale, this.handle, 1);
        drawBackground();
        sprites.commitPending();
        // Cleared so a rebuild does not add a second set of handles; after the loop, index i again
        // matches itemTypes.
        arrayList.clear();
        this.itemWidth = 1.0f / (float)arrayList2.size();
        float offsetX = 0.0f;
        for (int i = 0; i < arrayList2.size(); i++) {
            int iconId = this.itemIcons[((Integer)arrayList2.get(i)).intValue()];
            int icFlag = 0;
            // Types 4, 10 and 11 get item kind 5 and icon flag 3; all other types get kind 4 and
            // flag 0.
            if (((Integer) arrayList2.get(i)).intValue() == 4 || ((Integer) arrayList2.get(i)).intValue() == 10 || ((Integer) arrayList2.get(i)).intValue() == 11) {
                icFlag = 1;
            }
            SpriteManager renderer = RendererHolder.renderer;
            int item = renderer.createItem(icFlag == 0 ? 4:5);
            renderer.setMode(item, this.anchor);
            renderer.setSizeAndFlip(this.position[0] + offsetX, this.position[1], item, 3);
            renderer.setPositionAndFlip(this.itemWidth, this.clickSprite.height * this.clickSprite.scale, item, 1);
            renderer.setOrder(item, 1);
            if (icFlag != 0) {
                renderer.startItem(item, iconId, 3);
            } else {
                renderer.startItem(item, iconId, 0);
            }
            renderer.setPivotY(0.0f);
            renderer.setPosition(0.5f, 0.0f, 0.2f);
            renderer.setFlipScale(this.menuIconSprite.width * this.menuIconSprite.scale, this.menuIconSprite.height * this.menuIconSprite.scale, 0);
            renderer.releaseActive();
            renderer.commitPending();

            arrayList.add(Integer.valueOf(item));
            // The item just added sits at index i, so its starting matrix shows the inverse of
            // optionEnabled for type 4 and muted for type 11.
            if (((Integer) this.itemTypes.get(i)).intValue() == 4) {
                this.bounds[0] = ControlLayout.activity.optionEnabled ? 0.0f : 1.0f;
                sprites.setMatrix(((Integer) arrayList.get(i)).intValue(), this.bounds);
            }
            if (((Integer) this.itemTypes.get(i)).intValue() == 11) {
                this.bounds[0] = !this.muted ? 0.0f : 1.0f;
                sprites.setMatrix(((Integer) arrayList.get(i)).intValue(), this.bounds);
            }
            offsetX += this.itemWidth;
        }
        // With dirty false, refreshItems activates every sprite if visible; attached is set last
        // so reset and the slide methods act only on a finished bar.
        this.dirty = false;
        refreshItems();
        this.attached = true;
    }

    /**
     * Does nothing while the editor is null. Otherwise it switches the background and every child
     * to shown, records the flag, and, when not editing, tries slideIn, which itself needs dirty,
     * attached and a non-zero anchor.
     */
    @Override
    public final void setVisible(boolean shown) {
        ArrayList arrayList = this.children;
        SpriteManager sprites = ControlLayout.editor;
        if (sprites != null) {
            sprites.setActive(this.handle, shown);
            for (int i = 0; i < arrayList.size(); i++) {
                ControlLayout.editor.setActive(((Integer) arrayList.get(i)).intValue(), shown);
            }
            this.visible = shown;
            if (!ControlLayout.activity.editing) {
                slideIn();
            }
        }
    }

    /**
     * Types of 12 or more are ignored; the slot is the registration order. Example: registering 3,
     * 7, 0 gives itemSlots[3] = 0, [7] = 1, [0] = 2 and itemTypes [3, 7, 0]. A type registered
     * twice adds two items, and its slot points to the later one.
     */
    public final void registerItem(int n) {
        if (n < 12) {
            this.itemSlots[n] = this.slotCounter;
            this.itemTypes.add(Integer.valueOf(n));
            this.slotCounter++;
        }
    }

    /**
     * Draws the background at the panel's position with depth 1.0; it reads anchor, so the slide
     * methods call it again after changing anchor.
     */
    public final void drawBackground() {
        ControlLayout.editor.startItem(this.handle, R.drawable.arc_desktop_control_background, 0);
        SpriteManager sprites = ControlLayout.editor;
        sprites.setPosition(this.position[0], this.position[1], 1.0f);
        ControlLayout.editor.setFlipScale(1.0f, 1.0f, 3);
        // Anchors 0 and 3 turn the background by π (the float nearest to it), flipping it.
        if (this.anchor == 0 || this.anchor == 3) {
            SpriteState spriteState = ControlLayout.editor.activeState;
            if (spriteState != null) {
                spriteState.angle = 3.14159274f;
            }
        }
        ControlLayout.editor.releaseActive();
    }

    /**
     * Returns the background sprite's height times its scale, truncated, e.g. 48 × 1.5 gives 72;
     * before build it returns 0.
     */
    public final int getWidth() {
        if (this.attached) {
            return (int) (this.backgroundSprite.height * this.backgroundSprite.scale);
        }
        return 0;
    }

    /**
     * Hides the background and all children and clears dirty, so the next refreshItems while
     * visible reactivates them all.
     */
    public final void clearItems() {
        ArrayList arrayList = this.children;
        for (int i = 0; i < arrayList.size(); i++) {
            ControlLayout.editor.setActive(((Integer) arrayList.get(i)).intValue(), false);
        }
        ControlLayout.editor.setActive(this.handle, false);
        this.dirty = false;
    }

    /**
     * Acts only when dirty, attached, editing and not already at anchor 1. It moves the background
     * and every child to anchor 1, redraws the background without the rotation, and refreshes the
     * surface.
     */
    public final void slideOut() {
        ArrayList arrayList = this.children;
        if (!this.dirty) {
            return;
        }
        if (!this.attached) {
            return;
        }
        if (!ControlLayout.activity.editing) {
            return;
        }
        if (this.anchor == 1) {
            return;
        }
        this.anchor = 1;
        SpriteManager sprites = ControlLayout.editor;
        sprites.setMode(this.handle, 1);
        sprites.clearSprite(this.handle);
        drawBackground();
        int size = arrayList.size();
        for (int i = 0; i < size; i++) {
            sprites.setMode(((Integer)arrayList.get(i)).intValue(), 1);
        }
        sprites.refreshSurface();
        this.muted = false;
    }

    /**
     * Same steps as slideOut but moving to anchor 0, and without the editing check. Anchor 0 makes
     * drawBackground rotate the background by π.
     */
    public final void slideIn() {
        ArrayList arrayList = this.children;
        if (!this.dirty) {
            return;
        }
        if (!this.attached) {
            return;
        }
        if (this.anchor == 0) {
            return;
        }
        this.anchor = 0;
        SpriteManager sprites = ControlLayout.editor;
        sprites.setMode(this.handle, 0);
        sprites.clearSprite(this.handle);
        drawBackground();
        int size = arrayList.size();
        for (int i = 0; i < size; i++) {
            sprites.setMode(((Integer)arrayList.get(i)).intValue(), 0);
        }
        sprites.refreshSurface();
        this.muted = true;
    }

    public final void refreshItems() {
        ArrayList arrayList = this.children;
        // While visible, sprites are reactivated only if dirty was false, then dirty is set and
        // the activity refreshes its controls. While hidden, everything is deactivated and dirty
        // is left unchanged.
        if (this.visible) {
            if (!this.dirty) {
                for (int i = 0; i < arrayList.size(); i++) {
                    ControlLayout.editor.setActive(((Integer)arrayList.get(i)).intValue(), true);
                }
                ControlLayout.editor.setActive(this.handle, true);
            }
            this.dirty = true;
            ControlLayout.activity.refreshControls();
            return;
        }
        for (int i = 0; i < arrayList.size(); i++) {
            ControlLayout.editor.setActive(((Integer)arrayList.get(i)).intValue(), false);
        }
        ControlLayout.editor.setActive(this.handle, false);
    }
}
