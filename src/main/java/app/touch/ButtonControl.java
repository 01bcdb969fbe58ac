/*
 * Button control whose mode picks its behaviour. Mode 0 is momentary: stateBuf[0] is 1 while
 * pressed and 0 when released. Mode 1 ignores presses and takes its value from fillState, copying
 * it to every child's priority. Other modes toggle: each release flips stateBuf[0] between 0 and 1
 * unless SpriteManager.dirty is set, and fillState sets typeThreeItems priorities from that value.
 * handleDrag returns false in every mode.
 */
package app.touch;

import java.util.ArrayList;

public final class ButtonControl extends TouchTarget {
    public final int mode;

    public ButtonControl(int resId, float[] values, float[] range, int mode) {
        super(resId, values, range);
        this.mode = mode;
    }

    private final void handlePress(boolean pressed, int x, int y, int pointerId) {
    }

    private final void handleValues(float[] vals) {
    }

    @Override
    public final void fillState(float[] vals) {
        switch (this.mode) {
            case 1: {
                float val = vals[0];
                this.stateBuf[0] = val;
                SpriteState.stateLock.acquireUninterruptibly();
                int count = this.allItems.size();
                for (int i = 0; i < count; ++i) {
                    // The cast truncates, so a value of 1.7 gives priority 1 and 0.4 gives 0.
                    this.allItems.get(i).priority = (int) this.stateBuf[0];
                }
                SpriteState.stateLock.release();
                break;
            }
            case 0: {
                break;
            }
            default: {
                float val = vals[0];
                this.stateBuf[0] = val;
                ArrayList<SpriteState> listToUse = this.typeThreeItems;
                int itemCount = listToUse.size();
                SpriteState.stateLock.acquireUninterruptibly();
                for (int i = 0; i < itemCount; ++i) {
                    val = this.stateBuf[0];
                    SpriteState item = listToUse.get(i);
                    // Only an exact 1.0 raises priority; any other value, such as 0.5, sets it to
                    // 0.
                    if (val == 1.0f) {
                        item.priority = 1;
                        continue;
                    }
                    item.priority = 0;
                }
                SpriteState.stateLock.release();
                break;
            }
        }
    }

    @Override
    public final void setPressed(boolean pressed, int x, int y, int pointerId) {
        switch (this.mode) {
            case 1: {
                // Mode 1 does not call the base setPressed, so presses leave its state alone.
                break;
            }
            case 0: {
                float[] vals = this.stateBuf;
                super.setPressed(pressed, x, y, pointerId);
                if (pressed) {
                    vals[0] = 1.0f;
                    break;
                }
                vals[0] = 0.0f;
                break;
            }
            default: {
                super.setPressed(pressed, x, y, pointerId);
                // Presses change nothing; a release flips the value, and while SpriteManager.dirty
                // is true it is left as is.
                if (pressed || SpriteManager.dirty) break;
                if (this.stateBuf[0] == 0.0f) {
                    this.stateBuf[0] = 1.0f;
                    break;
                }
                this.stateBuf[0] = 0.0f;
                break;
            }
        }
    }

    @Override
    public final boolean handleDrag(int startX, int startY, int currentX, int currentY) {
        switch (this.mode) {
            case 1: {
                return false;
            }
            case 0: {
                return false;
            }
            default: {
                return false;
            }
        }
    }
}
