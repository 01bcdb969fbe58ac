/*
 * Implements an on-screen button that turns touch events into key or gamepad input and draws
 * itself as a two-layer sprite. Property strings configure it: "OnPress" fills keyCodes, "icon"
 * picks the icon frame and "color" chooses the skin and its horizontal offset. build creates the
 * sprite item once the skin's sprite is found and then marks the button attached. After that,
 * property changes redraw it in place through drawIcon. onEvent reads keyCodes up to the first -1,
 * sending gamepad codes to the session's input mask and all others, translated by toVirtualKey, to
 * the shared key state.
 */
package app.controls;

import com.rennezo.alrevel.R;

import java.util.concurrent.Semaphore;

import app.remote.RemoteSession;
import app.remote.KeyMapper;
import app.remote.PrefsStore;
import app.touch.TouchTarget;
import app.touch.SpriteManager;

public final class ArcControlButton extends BaseControl {
    /**
     * Key list read from index 0 up to the first -1 or the end of the array; parseKeyNames fills
     * this same array in place, and nothing here replaces it.
     */
    public int[] keyCodes;
    /**
     * Drawable id of the button face; drawIcon draws it as the lower layer, and build looks up its
     * sprite to get the size.
     */
    public int skinId;
    /**
     * Sprite found for skinId on the first successful build; its width and height size the item.
     */
    public Sprite spriteInfo;
    /**
     * Once true, build skips the lookup, so spriteInfo keeps the sprite of the skin that was
     * current at that first build.
     */
    public boolean spriteLoaded;

    public ArcControlButton(float x, float y, int anchor) {
        super(x, y, anchor);
    }

    // Maps some character codes to Windows virtual-key codes; all other codes pass through unchanged.
    public static int toVirtualKey(int keyCode) {
        switch (keyCode) {
            case 0x27: return 0xDE;
            case 0x2C: return 0xBC;
            case 0x2D: return 0xBD;
            case 0x2E: return 0xBE;
            case 0x2F: return 0xBF;
            case 0x3B: return 0xBA;
            case 0x3D: return 0xBB;
            case 0x3E: return 0xE2;
            case 0x443: return 0x5B;
            case 0x60: return 0xC0;
            case 0x5B: return 0xDB;
            case 0x5C: return 0xDC;
            case 0x5D: return 0xDD;
            default: return keyCode;
        }
    }

    @Override
    public final void setProperty(String key, String value) {
        super.setProperty(key, value);
        if (key.equals("OnPress")) {
            // The parsed codes replace the contents of the existing keyCodes array.
            KeyMapper.parseKeyNames(value, this.keyCodes);
        } else if (key.equals("icon")) {
            this.icon = Integer.parseInt(value);
            // Before build there is no drawn item to update, so the new icon is only stored and
            // build draws it later; once attached, the item is cleared, both layers redrawn,
            // refreshed and a redraw requested.
            if (this.attached) {
                SpriteManager sprites = ControlLayout.editor;
                sprites.clearSprite(this.handle);
                drawIcon();
                sprites.refreshSprite(this.handle);
                sprites.requestRedraw();
            }
        } else if (key.equals("color")) {
                    // The checks are independent but the names are distinct, so at most one
                    // matches; an unknown colour name leaves the skin unchanged.
                    if (value.equals("blue")) {
                        setColor(0);
                    }
                    if (value.equals("red")) {
                        setColor(1);
                    }
                    if (value.equals("green")) {
                        setColor(2);
                    }
                    if (value.equals("yellow")) {
                        setColor(3);
                    }
                    if (value.equals("gray")) {
                        setColor(4);
                    }
                }
            }

    @Override
    public final void onEvent(int action, int handle, float[] values) {
        int i;
        // Local alias of the same array as this.keyCodes, so both index the same entries.
        int[] keys = this.keyCodes;
        super.onEvent(action, handle, values);
        // The base class has already seen every event; the key logic runs only outside edit mode
        // and only for events on this button's own sprite handle.
        if (!ControlLayout.editMode && handle == this.handle) {
            // Action 0 passes true to the key-state calls and action 1 passes false, so each
            // listed code is held for exactly the span between them. Example: keyCodes {0x2C, -1,
            // ...} on action 0 sets virtual key 0xBC to true and stops at index 1.
            if (action == 0) {
                if (PrefsStore.featureEnabled) {
                    ControlLayout.activity.getWindow().getDecorView().performHapticFeedback(1);
                }
                int i3 = 0;
                // The condition both bounds-checks and loads the code into i, so the loop ends at
                // the array end or at the -1 terminator, whichever comes first.
                while (i3 < keys.length && (i = keys[i3]) != -1) {
                    if (KeyMapper.isGamepadButton(i)) {
                        RemoteSession.instance.updateInputMask(this.keyCodes[i3], true);
                    } else {
                        ControlLayout.frameLock.setKeyState(toVirtualKey(this.keyCodes[i3]), true);
                    }
                    i3++;
                }
            }
            // Mirrors the press loop with false; on reaching -1 it returns from the whole method.
            if (action == 1) {
                if (PrefsStore.featureEnabled) {
                    ControlLayout.activity.getWindow().getDecorView().performHapticFeedback(8);
                }
                for (int i4 = 0; i4 < keys.length; i4++) {
                    int i5 = keys[i4];
                    if (i5 == -1) {
                        return;
                    }
                    if (KeyMapper.isGamepadButton(i5)) {
                        RemoteSession.instance.updateInputMask(this.keyCodes[i4], false);
                    } else {
                        ControlLayout.frameLock.setKeyState(toVirtualKey(this.keyCodes[i4]), false);
                    }
                }
            }
        }
    }

    /**
     * Does nothing while the editor is null. Colour 4 selects the plain skin with no translation
     * and resets the touch entry's offset point; every other value selects the red skin and shifts
     * it by angle: 0 gives 0.55, 2 gives 0.293, 3 gives 0.1388, and 1 or anything else gives 0.
     * The skin is redrawn only when it actually changes.
     */
    public final void setColor(int color) {
        SpriteManager sprites = ControlLayout.editor;
        if (sprites != null) {
            if (color == 4) {
                if (this.skinId != R.drawable.arc_control_button) {
                    this.skinId = R.drawable.arc_control_button;
                    sprites.clearSprite(this.handle);
                    drawIcon();
                    // The sprites map is read and its entry updated while holding the shared
                    // TouchTarget semaphore; acquireUninterruptibly means an interrupt cannot cut
                    // the wait short.
                    Semaphore lock = TouchTarget.lock;
                    lock.acquireUninterruptibly();
                    TouchTarget entry = (TouchTarget) sprites.sprites.get(this.handle);
                    if (entry != null) {
                        entry.setOffsetPoint(-1.0f, -1.0f, -1.0f);
                    }
                    lock.release();
                    sprites.refreshSprite(this.handle);
                    sprites.requestRedraw();
                }
                return;
            }
            // Unlike the gray branch, the code below runs even when the skin is unchanged, so the
            // translation is reapplied on every call.
            if (this.skinId != R.drawable.arc_control_button_red) {
                this.skinId = R.drawable.arc_control_button_red;
                sprites.clearSprite(this.handle);
                drawIcon();
                sprites.refreshSprite(this.handle);
            }
            // Reset first so that colours without their own branch, such as red (1), end with an
            // offset of 0.
            this.angle = 0.0f;
            if (color == 0) {
                this.angle = 0.55f;
            }
            if (color == 2) {
                this.angle = 0.293f;
            }
            if (color == 3) {
                this.angle = 0.1388f;
            }
            sprites.setTranslation(this.angle, 0.0f, this.handle);
            sprites.requestRedraw();
        }
    }

    @Override
    public final void build() {
        // If the skin's sprite is missing, build returns without creating an item, attached stays
        // false, and a later build call retries the lookup.
        if (!this.spriteLoaded) {
            Sprite sprite = (Sprite) ControlLayout.dragSelection.allItems.get(this.skinId);
            this.spriteInfo = sprite;
            this.spriteLoaded = sprite != null;
        }
        if (!this.spriteLoaded) {
            return;
        }
        SpriteManager sprites = ControlLayout.editor;
        // The item is created, anchored and placed at position, sized to the sprite's native size,
        // drawn and committed, and then its position is read back into size.
        int createItem = sprites.createItem(4);
        this.handle = createItem;
        sprites.setMode(createItem, this.anchor);
        sprites.setSizeAndFlip(this.position[0], this.position[1], this.handle, 3);
        sprites.setPositionAndFlip(this.spriteInfo.width, this.spriteInfo.height, this.handle, 0);
        drawIcon();
        sprites.commitPending();
        sprites.getPosition(this.handle, this.size);
        // Replaces the native size with the scaled one, e.g. a 64×64 sprite at scale 1.5 becomes
        // 96×96.
        sprites.setPositionAndFlip(this.spriteInfo.width * this.scale, this.spriteInfo.height * this.scale, this.handle, 0);
        // Restores an offset chosen by setColor before build; the plain skin and a zero angle need
        // no translation.
        if (this.skinId != R.drawable.arc_control_button && this.angle > 0.0f) {
            sprites.setTranslation(this.angle, 0.0f, this.handle);
        }
        updateBounds();
        // Set last, so setProperty("icon") redraws only once the item has been fully built.
        this.attached = true;
    }

    @Override
    public final void onLayout() {
        // Needs keyCodes to hold at least two entries, because index 1 is read whenever index 0 is
        // not -1.
        int[] keyCodes = this.keyCodes;
        // Only a single-key button gets an automatic icon; an empty list or a list of two or more
        // keys keeps the current icon.
        if (keyCodes[0] != -1 && keyCodes[1] == -1) {
            this.icon = KeyMapper.toKeyCode(keyCodes[0]);
            // The icon number is turned into a decimal string so it goes through setProperty,
            // which parses it back and redraws if attached.
            StringBuilder sb = new StringBuilder();
            sb.append("");
            sb.append(this.icon);
            setProperty("icon", new String(sb.toString()));
        }
    }

    /**
     * Draws two layers into the item: the skin at depth 0.1, then the icon sheet at depth 0.2 with
     * the icon as its style. Each startItem is closed by releaseActive before the next one opens.
     */
    public final void drawIcon() {
        SpriteManager sprites = ControlLayout.editor;
        sprites.startItem(this.handle, this.skinId, 2);
        sprites.setPosition(0.0f, 0.0f, 0.1f);
        sprites.setFlipScale(1.0f, 1.0f, 3);
        sprites.releaseActive();
        sprites.startItem(this.handle, R.drawable.arc_control_button_icons, 0);
        sprites.setPosition(0.0f, 0.0f, 0.2f);
        sprites.setFlipScale(1.0f, 1.0f, 3);
        int i = this.icon;
        // An icon of -1 means none is set, and it is drawn as style 0.
        if (i == -1) {
            i = 0;
        }
        sprites.setStyle(i);
        sprites.releaseActive();
    }
}
