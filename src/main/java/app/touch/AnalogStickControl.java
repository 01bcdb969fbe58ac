/*
 * Touch control with two behaviours chosen by mode. Mode 0 is an analog stick: setPressed records
 * where the press began, handleDrag turns the finger's offset from that point into a scaled
 * two-axis value in stateBuf, and release zeroes it. Other modes act as an eight-way pad.
 * handleDrag turns the finger's direction from the cell center into a sector from 1 to 8, or 0
 * outside the ring. It rotates and shows the second child as an indicator and reports only
 * changes. arrange derives the ring radii from the laid-out cell, and sprite fields change under
 * SpriteState.stateLock.
 */
package app.touch;

import java.util.concurrent.Semaphore;

public final class AnalogStickControl extends TouchTarget {
    public final int mode;
    public final Object state;
    public float innerRadius;
    public float outerRadius;

    public AnalogStickControl(int itemId, int mode) {
        super(itemId, new float[] { 0.0f, 0.0f, 0.0f, 0.0f },
                       new float[] { 1.0f, 1.0f, 1.0f, 0.0f });
        this.mode = mode;
        // Mode 1 keeps a single float for the current sector; every other mode keeps an int pair
        // for the press offset.
        switch (mode) {
            case 1:
                this.innerRadius = 0.0f;
                this.outerRadius = 0.0f;
                this.state = new float[] { 0.0f };
                this.selected = true;
                break;
            default:
                this.state = new int[] { 0, 0 };
                this.innerRadius = 0.0f;
                this.outerRadius = 0.0f;
                this.selected = true;
                break;
        }
    }

    private final void applyRange(float[] out) {
    }

    private final void applyDeadZone(float[] out) {
    }

    @Override
    public void addChild(SpriteState child) {
        switch (this.mode) {
            case 1: {
                super.addChild(child);
                // In mode 1 the second child added starts hidden; handleDrag later shows, hides
                // and rotates that item as the direction indicator.
                if (this.allItems.size() == 2) {
                    child.visible = false;
                }
                break;
            }
            default: {
                super.addChild(child);
                break;
            }
        }
    }

    @Override
    public final void fillState(float[] out) {
        switch (this.mode) {
            case 1: {
                break;
            }
            default: {
                break;
            }
        }
    }

    @Override
    public final boolean handleDrag(int x, int y, int button, int viewIndex) {
        switch (this.mode) {
            default: {
                // Direction stick: picks one of eight sectors around the center
                float[] positions = (float[]) this.state;
                int pos = this.position[0];
                int cellSize = this.cellSizes[0];
                // cx and cy are center minus touch, so cx < 0 means the touch lies at a larger x
                // than the cell center.
                float cx = cellSize / 2 + pos - x;
                float cy = this.cellSizes[1] / 2 + this.position[1] - y;
                float dist = (float) Math.sqrt((double) (cy * cy + cx * cx));
                Semaphore stateLock = SpriteState.stateLock;
                stateLock.acquireUninterruptibly();
                float inner = this.innerRadius;
                boolean anyTouched = false;

                if (dist > inner && dist < this.outerRadius) {
                    // asin of cy/dist gives an angle in [-π/2, π/2]. Bounds at ±π/8 and ±3π/8 cut
                    // it into five bands, and the sign of cx splits the middle three into two
                    // sides, giving eight sectors. An angle exactly on a bound matches no branch
                    // and keeps the previous sector. Example: center (100, 100) and touch (150,
                    // 100) give cx -50, cy 0 and angle 0, so sector 3 with indicator angle π/2, if
                    // 50 lies inside the ring.
                    float angle = (float) Math.asin((double) (cy / dist));
                    if (cx < 0) {
                        if (angle < -1.1780972450961724) {
                            positions[0] = 5.0f;
                            this.allItems.get(1).angle = (float) Math.PI;
                        } else if (angle > -1.1780972450961724 && angle < -0.39269908169872414) {
                            positions[0] = 4.0f;
                            this.allItems.get(1).angle = 2.3561945f;
                        } else if (angle > -0.39269908169872414 && angle < 0.39269908169872414) {
                            positions[0] = 3.0f;
                            this.allItems.get(1).angle = 1.5707964f;
                        } else if (angle > 0.39269908169872414 && angle < 1.1780972450961724) {
                            positions[0] = 2.0f;
                            this.allItems.get(1).angle = 0.7853982f;
                        } else if (angle > 1.1780972450961724) {
                            positions[0] = 1.0f;
                            this.allItems.get(1).angle = 0.0f;
                        }
                    } else {
                        if (angle < -1.1780972450961724) {
                            positions[0] = 5.0f;
                            this.allItems.get(1).angle = (float) Math.PI;
                        } else if (angle > -1.1780972450961724 && angle < -0.39269908169872414) {
                            positions[0] = 6.0f;
                            this.allItems.get(1).angle = -2.3561945f;
                        } else if (angle > -0.39269908169872414 && angle < 0.39269908169872414) {
                            positions[0] = 7.0f;
                            this.allItems.get(1).angle = -1.5707964f;
                        } else if (angle > 0.39269908169872414 && angle < 1.1780972450961724) {
                            positions[0] = 8.0f;
                            this.allItems.get(1).angle = -0.7853982f;
                        } else if (angle > 1.1780972450961724) {
                            positions[0] = 1.0f;
                            this.allItems.get(1).angle = 0.0f;
                        }
                    }
                    this.allItems.get(1).visible = true;
                } else {
                    this.allItems.get(1).visible = false;
                    positions[0] = 0.0f;
                }
                stateLock.release();
                this.allItems.get(1).locked = false;
                float cur = this.stateBuf[0];
                // Only a changed sector returns true, so repeated moves within one sector report
                // nothing new.
                if (cur != positions[0]) {
                    this.stateBuf[0] = positions[0];
                    anyTouched = true;
                }
                return anyTouched;
            }
            case 0: {
                // Analog stick: offset from the press origin, scaled in three zones
                int[] coords = (int[]) this.state;
                // Since the press stored touch minus center, xOff and yOff reduce to the finger's
                // displacement from where the press began.
                float xOff = (x - coords[0]) - (this.cellSizes[0] / 2 + this.position[0]);
                float yOff = (y - coords[1]) - (this.cellSizes[1] / 2 + this.position[1]);
                float dist = (float) Math.sqrt((double) (yOff * yOff + xOff * xOff));
                float inner = this.innerRadius;
                // Inside the dead zone stateBuf is zeroed.
                if (!(dist <= inner)) {
                    float outer = this.outerRadius;
                    // diffX and diffY form a vector of length dist2 along the drag direction, so
                    // dividing by dist2 gives the unit direction; dist2 is 0 at the inner radius
                    // and 1 at the outer.
                    float diffX = (xOff - inner * xOff / dist) / (outer - inner);
                    float diffY = (yOff - inner * yOff / dist) / (outer - inner);
                    float dist2 = (dist - inner) / (outer - inner);
                    this.stateBuf[0] = 0.0f;
                    this.stateBuf[1] = 0.0f;
                    // The zones add slope 1 up to 0.5, slope 2 from 0.5 to 0.8 and slope 8 from
                    // 0.9 to 1.0. Between 0.8 and 0.9 the value stays at 1.1, and beyond the outer
                    // radius it caps at 1.9. Example: dist2 0.7 gives 0.5 + 2 × 0.2 = 0.9 along
                    // the direction.
                    if (dist2 > 0.0f) {
                        float step = Math.min(dist2, 0.5f) - 0.0f;
                        this.stateBuf[0] = diffX * step / dist2 + 0.0f;
                        this.stateBuf[1] = step * diffY / dist2 + 0.0f;
                    }
                    if (dist2 > 0.5f) {
                        float step = Math.min(dist2, 0.8f) - 0.5f;
                        this.stateBuf[0] = diffX * 2.0f * step / dist2 + this.stateBuf[0];
                        this.stateBuf[1] = 2.0f * diffY * step / dist2 + this.stateBuf[1];
                    }
                    if (dist2 > 0.9f) {
                        float step = Math.min(dist2, 1.0f) - 0.9f;
                        this.stateBuf[0] = diffX * 8.0f * step / dist2 + this.stateBuf[0];
                        this.stateBuf[1] = diffY * 8.0f * step / dist2 + this.stateBuf[1];
                    }
                } else {
                    this.stateBuf[0] = 0.0f;
                    this.stateBuf[1] = 0.0f;
                }
                // Mode 0 reports a change on every drag.
                return true;
            }
        }
    }

    @Override
    public final void setPressed(boolean isPressed, int touchX, int touchY, int viewIndex) {
        int[] origin;
        switch (this.mode) {
            default: {
                super.setPressed(isPressed, touchX, touchY, viewIndex);
                SpriteState.stateLock.acquireUninterruptibly();
                // Pressing raises the first child's priority; release also clears the sector and
                // hides the indicator.
                if (isPressed) {
                    this.allItems.get(0).priority = 1;
                } else {
                    this.stateBuf[0] = 0.0f;
                    this.allItems.get(0).priority = 0;
                    this.allItems.get(1).visible = false;
                }
                SpriteState.stateLock.release();
                break;
            }
            case 0: {
                origin = (int[]) this.state;
                super.setPressed(isPressed, touchX, touchY, viewIndex);
                SpriteState.stateLock.acquireUninterruptibly();
                if (isPressed) {
                    // The stored offset is the touch position relative to the cell center, which
                    // handleDrag subtracts back out.
                    origin[0] = touchX - (this.cellSizes[0] / 2 + this.position[0]);
                    origin[1] = touchY - (this.cellSizes[1] / 2 + this.position[1]);
                } else {
                    this.stateBuf[0] = 0.0f;
                    this.stateBuf[1] = 0.0f;
                    origin[0] = 0;
                    origin[1] = 0;
                }
                SpriteState.stateLock.release();
                break;
            }
        }
    }

    @Override
    public final void arrange(int targetWidth, int targetHeight) {
        switch (this.mode) {
            default: {
                super.arrange(targetWidth, targetHeight);
                // Direction modes use the cell's third start and size as radii directly; mode 0
                // halves them.
                this.innerRadius = this.cellStarts[2];
                this.outerRadius = this.cellSizes[2];
                break;
            }
            case 0: {
                super.arrange(targetWidth, targetHeight);
                this.innerRadius = this.cellStarts[2] / 2;
                this.outerRadius = this.cellSizes[2] / 2;
                break;
            }
        }
    }

    @Override
    public void setEnabled(boolean enabled) {
        switch (this.mode) {
            case 1: {
                SpriteState.stateLock.acquireUninterruptibly();
                this.enabled = enabled;
                int size = this.allItems.size();
                for (int i = 0; i < size; ++i) {
                    // The indicator at index 1 is skipped, so its visibility stays as handleDrag
                    // or addChild last set it.
                    if (i == 1) continue;
                    this.allItems.get(i).visible = enabled;
                }
                SpriteState.stateLock.release();
                break;
            }
            default: {
                super.setEnabled(enabled);
                break;
            }
        }
    }
}
