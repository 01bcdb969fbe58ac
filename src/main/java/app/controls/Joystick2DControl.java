/*
 * Turns an on-screen eight-way directional pad into key or gamepad-button presses. setProperty
 * fills the four direction key arrays from the "OnUp", "OnDown", "OnLeft" and "OnRight" property
 * strings through KeyMapper. build registers a sprite item with the pad image and a highlight
 * layer and keeps its handle; onEvent only reacts to events carrying that handle outside edit
 * mode. On each such event every mapped key of all four directions is released first, then, unless
 * the event is a release, the keys of the reported direction are pressed. Each key goes to the
 * remote session's input mask when KeyMapper classes it as a gamepad button, otherwise to a bit of
 * the shared frame encoder.
 */
package app.controls;

import com.rennezo.alrevel.R;

import app.remote.KeyMapper;
import app.remote.PrefsStore;
import app.remote.RemoteSession;
import app.touch.SpriteManager;

public final class Joystick2DControl extends BaseControl {
    /**
     * Pad image looked up lazily by build; its width and height size the sprite item.
     */
    public Sprite dpadIcon;
    /**
     * Set once the icon lookup succeeds, so later build calls skip the lookup.
     */
    public boolean iconReady;
    /**
     * The four direction arrays hold key codes filled by KeyMapper; -1 marks an unused slot, and
     * the press loops stop at the first -1.
     */
    public int[] upKeys;
    public int[] downKeys;
    public int[] leftKeys;
    public int[] rightKeys;

    public Joystick2DControl(float f, float f2, int i) {
        super(f, f2, i);
    }

    @Override
    public final void setProperty(String key, String value) {
        // The base class sees every property first; each direction check below runs independently,
        // so a key name matches at most one array.
        super.setProperty(key, value);
        if (key.equals("OnUp")) KeyMapper.parseKeyNames(value, this.upKeys);
        if (key.equals("OnDown")) KeyMapper.parseKeyNames(value, this.downKeys);
        if (key.equals("OnLeft")) KeyMapper.parseKeyNames(value, this.leftKeys);
        if (key.equals("OnRight")) KeyMapper.parseKeyNames(value, this.rightKeys);
    }

    @Override
    public final void onEvent(int i, int i2, float[] fArr) {
        // The release loop indexes all four arrays with the length of the up array, so the four
        // arrays must be at least that long.
        int[] iArr4 = this.rightKeys;
        int[] iArr3 = this.leftKeys;
        int[] iArr2 = this.downKeys;
        int[] iArr = this.upKeys;
        super.onEvent(i, i2, fArr);
        if (!ControlLayout.editMode && i2 == this.handle) {
            // Only event type 1 counts as a release; any other type, including a move, re-applies
            // the current direction.
            boolean pressed = i != 1;
            // The event reports the direction 1-based in fArr[0], so subtracting one gives 0 to 7;
            // for example 2.0 gives 1, which presses both up and right, while 0.0 gives -1, which
            // matches no branch and leaves every key up.
            int direction = ((int) fArr[0]) - 1;
            if (PrefsStore.featureEnabled) {
                // Haptic feedback differs between press and release and only fires when the
                // preference flag is on.
                ControlLayout.activity.getWindow().getDecorView().performHapticFeedback(pressed ? 1 : 8);
            }
            // Release every mapped key before pressing the ones of the new direction
            for (int i3 = 0; i3 < iArr.length; i3++) {
                // Unlike the press loops, this loop checks every slot instead of stopping at the
                // first -1.
                if (iArr[i3] != -1) {
                    // Gamepad buttons are cleared in the session's input mask; all other codes are
                    // cleared as a frame-encoder bit.
                    if (KeyMapper.isGamepadButton(iArr[i3])) {
                        RemoteSession.instance.updateInputMask(iArr[i3], false);
                    } else {
                        ControlLayout.frameLock.setBit(iArr[i3], false);
                    }
                }
                if (iArr2[i3] != -1) {
                    if (KeyMapper.isGamepadButton(iArr2[i3])) {
                        RemoteSession.instance.updateInputMask(iArr2[i3], false);
                    } else {
                        ControlLayout.frameLock.setBit(iArr2[i3], false);
                    }
                }
                if (iArr3[i3] != -1) {
                    if (KeyMapper.isGamepadButton(iArr3[i3])) {
                        RemoteSession.instance.updateInputMask(iArr3[i3], false);
                    } else {
                        ControlLayout.frameLock.setBit(iArr3[i3], false);
                    }
                }
                if (iArr4[i3] != -1) {
                    if (KeyMapper.isGamepadButton(iArr4[i3])) {
                        RemoteSession.instance.updateInputMask(iArr4[i3], false);
                    } else {
                        ControlLayout.frameLock.setBit(iArr4[i3], false);
                    }
                }
            }
            // On release nothing more happens, so all mapped keys stay up.
            if (pressed) {
                // Directions run clockwise from up (0); diagonals press two key sets
                if (direction == 0 || direction == 1 || direction == 7) {
                    // Up is held for straight up (0) and for the two upper diagonals, up-right (1)
                    // and up-left (7).
                    for (int i4 = 0; i4 < iArr.length && iArr[i4] != -1; i4++) {
                        if (KeyMapper.isGamepadButton(iArr[i4])) {
                            RemoteSession.instance.updateInputMask(iArr[i4], true);
                        } else {
                            ControlLayout.frameLock.setBit(iArr[i4], true);
                        }
                    }
                }
                // Right is held for up-right (1), right (2) and down-right (3); direction 3, for
                // example, presses both right and down.
                if (direction == 1 || direction == 2 || direction == 3) {
                    for (int i5 = 0; i5 < iArr4.length && iArr4[i5] != -1; i5++) {
                        if (KeyMapper.isGamepadButton(iArr4[i5])) {
                            RemoteSession.instance.updateInputMask(iArr4[i5], true);
                        } else {
                            ControlLayout.frameLock.setBit(iArr4[i5], true);
                        }
                    }
                }
                // Down is held for down-right (3), down (4) and down-left (5).
                if (direction == 3 || direction == 4 || direction == 5) {
                    for (int i6 = 0; i6 < iArr2.length && iArr2[i6] != -1; i6++) {
                        if (KeyMapper.isGamepadButton(iArr2[i6])) {
                            RemoteSession.instance.updateInputMask(iArr2[i6], true);
                        } else {
                            ControlLayout.frameLock.setBit(iArr2[i6], true);
                        }
                    }
                }
                // Left is held for down-left (5), left (6) and up-left (7).
                if (direction == 5 || direction == 6 || direction == 7) {
                    int i7 = 0;
                    while (i7 < iArr3.length && iArr3[i7] != -1) {
                        if (KeyMapper.isGamepadButton(iArr3[i7])) {
                            RemoteSession.instance.updateInputMask(iArr3[i7], true);
                        } else {
                            ControlLayout.frameLock.setBit(iArr3[i7], true);
                        }
                        i7++;
                    }
                }
            }
        }
    }

    @Override
    public final void build() {
        // If the sprite is not in the map yet, nothing is built and attached stays unchanged, so a
        // later build call can retry.
        if (!this.iconReady) {
            this.iconReady = (this.dpadIcon = (Sprite) ControlLayout.dragSelection.spriteMap.get(R.drawable.arc_control_joystic_2d)) != null;
        }
        if (this.iconReady) {
            SpriteManager spriteManager = ControlLayout.editor;
            this.handle = spriteManager.createItem(6);
            spriteManager.setSizeAndFlip(this.position[0], this.position[1], this.handle, 3);
            // The item first gets the unscaled icon size.
            spriteManager.setPositionAndFlip(this.dpadIcon.width, this.dpadIcon.height, this.handle, 0);
            spriteManager.setPoints(this.handle, new float[]{0.0f, 0.0f, 0.15f, 0.0f}, new float[]{1.0f, 1.0f, 1.0f, 1.0f});
            spriteManager.setMode(this.handle, this.anchor);
            // Two layers are added, the pad image at depth 0.1 and the press highlight at 0.2;
            // each is started, placed and released before the next one starts.
            spriteManager.startItem(this.handle, R.drawable.arc_control_joystic_2d, 2);
            spriteManager.setPosition(0.0f, 0.0f, 0.1f);
            spriteManager.setFlipScale(1.0f, 1.0f, 3);
            spriteManager.releaseActive();
            spriteManager.startItem(this.handle, R.drawable.arc_control_joystic_2d_onclick_highlight, 0);
            spriteManager.setPosition(0.0f, 0.0f, 0.2f);
            spriteManager.setFlipScale(1.0f, 1.0f, 3);
            spriteManager.releaseActive();
            // Pending changes are committed before the bounds are read back.
            spriteManager.commitPending();
            // The bounds are read while the item still has the unscaled icon size, before it is
            // resized by the control's scale factor.
            spriteManager.getPosition(this.handle, this.bounds);
            spriteManager.setPositionAndFlip(this.dpadIcon.width * this.scale, this.dpadIcon.height * this.scale, this.handle, 0);
            updateBounds();
            this.attached = true;
        }
    }
}
