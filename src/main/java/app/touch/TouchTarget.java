/*
 * Base for a rectangular touch region that owns SpriteState children and pushes its own state into
 * them. Hit testing combines a position with pairs of cell offsets and sizes; the dispatcher
 * chooses among hits by index and distance, then calls setPressed, while subclasses supply
 * fillState and handleDrag. Changes to the children's bounds, priority and visibility are made
 * under SpriteState.stateLock, and the class-wide lock is the one the dispatcher takes around its
 * slot and position updates. arrange refills stateBuf and re-anchors position inside a container
 * according to layoutMode.
 */
package app.touch;

import java.util.ArrayList;
import java.util.concurrent.Semaphore;

abstract public class TouchTarget {
    public boolean selected = false;
    public boolean enabled = true;
    public boolean pressed;
    public final float[] origin = {0.0f, 0.0f};
    public final float[] scale = {1.0f, 1.0f};
    public final boolean[] flags = {true, true, true, true};
    /**
     * position and size use the same scene coordinates as the dispatcher's touchPos; id is the
     * value the dispatcher reports to the helper.
     */
    public final int id, position[] = {0, 0}, size[] = {0, 0};
    /**
     * basePoint and offsetPoint start at -1 on every axis and are copied into each child's
     * minBounds and maxBounds; stateBuf is refilled by arrange and copied out by the dispatcher.
     */
    public final float[] columnWidths, rowHeights, stateBuf = new float[8], basePoint= {-1.0f,-1.0f,-1.0f}, offsetPoint = {-1.0f,-1.0f,-1.0f};
    /**
     * index orders overlapping targets, since the dispatcher prefers the higher index on a press,
     * and addChild copies it into each child's layer.
     */
    public int index, layoutMode;
    public float zOrder = -1.0f;
    /**
     * hitTest steps through cellStarts in pairs and reads cellSizes at the same indices, so
     * columnWidths needs an even length and rowHeights at least as many entries.
     */
    public final int[] cellStarts, cellSizes;
    public final ArrayList<SpriteState> typeTwoItems = new ArrayList<SpriteState>();
    public final ArrayList<SpriteState> typeThreeItems = new ArrayList<SpriteState>();
    public final ArrayList<SpriteState> allItems = new ArrayList<SpriteState>();
    /**
     * A single permit shared by every instance, so it acts as one mutex between the UI thread and
     * the dispatcher's worker.
     */
    public static final Semaphore lock = new Semaphore(1);

    public TouchTarget(final int id, final float[] columnWidths, final float[] rowHeights) {
        index = 0;
        this.id = id;
        this.columnWidths = columnWidths;
        this.rowHeights = rowHeights;
        cellStarts = new int[columnWidths.length];
        cellSizes = new int[rowHeights.length];
    }

    public abstract void fillState(float[] aState);

    public abstract boolean handleDrag(final int startX, final int startY, final int endX, final int endY);

    /**
     * Files the child under type 2 or type 3 as well as allItems, then copies the current zOrder,
     * index, basePoint and offsetPoint into it; setBasePoint and setOffsetPoint later keep
     * allItems in step.
     */
    public void addChild(final SpriteState state) {
        allItems.add(state);
        if (state.type == 2) {
            typeTwoItems.add(state);
        } else if (state.type == 3) {
            typeThreeItems.add(state);
        }
        state.zoom = zOrder;
        state.layer = index;
        state.minBounds[0] = basePoint[0];
        state.minBounds[1] = basePoint[1];
        state.minBounds[2] = basePoint[2];
        state.maxBounds[0] = offsetPoint[0];
        state.maxBounds[1] = offsetPoint[1];
        state.maxBounds[2] = offsetPoint[2];
    }

    public boolean hitTest(final int targetX, final int targetY) {
        // A pressed target reports no hit, so a second pointer cannot take it.
        if (!enabled || pressed) {
            return false;
        }
        boolean hit = false;
        for (int i = 0; i < cellStarts.length; i += 2) {
            if (!hit) {
                // Edges are excluded: with position (10,20), cell start (0,0) and cell size
                // (40,30), x must be 11 to 49 and y 21 to 49.
                hit = (targetX > position[0] + cellStarts[i] && targetY > position[1] + cellStarts[i + 1] &&
                        targetX < position[0] + cellStarts[i] + cellSizes[i] &&
                        targetY < position[1] + cellStarts[i + 1] + cellSizes[i + 1]);
            }
        }
        return hit;
    }

    public final void setBasePoint(final float x, final float y, final float z) {
        basePoint[0] = x;
        basePoint[1] = y;
        basePoint[2] = z;
        SpriteState.stateLock.acquireUninterruptibly();
        for (int i = 0, listSize = allItems.size(); i < listSize; ++i) {
            final SpriteState item = (SpriteState) allItems.get(i);
            item.minBounds[0] = basePoint[0];
            item.minBounds[1] = basePoint[1];
            item.minBounds[2] = basePoint[2];
        }
        SpriteState.stateLock.release();
    }

    public final void setOffsetPoint(final float x, final float y, final float z) {
        offsetPoint[0] = x;
        offsetPoint[1] = y;
        offsetPoint[2] = z;
        SpriteState.stateLock.acquireUninterruptibly();
        for (int i = 0, listSize = allItems.size(); i < listSize; ++i) {
            final SpriteState item = (SpriteState) allItems.get(i);
            item.maxBounds[0] = offsetPoint[0];
            item.maxBounds[1] = offsetPoint[1];
            item.maxBounds[2] = offsetPoint[2];
        }
        SpriteState.stateLock.release();
    }

    /**
     * Pressing sets each type 2 child's priority to 1; releasing sets them to 0 and flips each
     * type 3 child, so one at 0 reads 1 after a release and 0 after the next.
     */
    public void setPressed(final boolean state, final int x, final int y, final int id) {
        pressed = state;
        final int idListSize = typeTwoItems.size();
        final int inputListSize = typeThreeItems.size();
        SpriteState.stateLock.acquireUninterruptibly();
        if (state) {
            for (int i = 0; i < idListSize; ++i) {
                ((SpriteState) typeTwoItems.get(i)).priority = 1;
            }
        } else {
            for (int i = 0; i < idListSize; ++i) {
                ((SpriteState) typeTwoItems.get(i)).priority = 0;
            }
            for (int i = 0; i < inputListSize; ++i) {
                final SpriteState inputItem = (SpriteState) typeThreeItems.get(i);
                if (inputItem.priority == 0) {
                    inputItem.priority = 1;
                } else {
                    inputItem.priority = 0;
                }
            }
        }
        SpriteState.stateLock.release();
    }

    /**
     * Each child's visibility follows enabled, and a disabled target fails hitTest.
     */
    public void setEnabled(final boolean state) {
        SpriteState.stateLock.acquireUninterruptibly();
        enabled = state;
        for (int i = 0, listSize = allItems.size(); i < listSize; ++i) {
            ((SpriteState) allItems.get(i)).visible = state;
        }
        SpriteState.stateLock.release();
    }

    /**
     * Treats position as an offset from an edge or the centre; other modes leave it alone. With a
     * 1080x1920 container, position (20,30) and size (100,50), mode 2 gives (960,1840) and mode 4
     * gives (510,965). position is overwritten, so a second call undoes modes 1 to 3 and shifts
     * modes 4 to 6 again.
     */
    public void arrange(final int containerWidth, final int containerHeight) {
        fillState(stateBuf);
        switch (layoutMode) {
            case 1: {
                position[1] = containerHeight - position[1] - size[1];
                break;
            }
            case 2: {
                position[0] = containerWidth - position[0] - size[0];
                position[1] = containerHeight - position[1] - size[1];
                break;
            }
            case 3: {
                position[0] = containerWidth - position[0] - size[0];
                break;
            }
            case 4: {
                position[0] = containerWidth / 2 + position[0] - size[0] / 2;
                position[1] = containerHeight / 2 + position[1] - size[1] / 2;
                break;
            }
            case 5: {
                position[1] = containerHeight / 2 + position[1] - size[1] / 2;
                break;
            }
            case 6: {
                position[0] = containerWidth - position[0] - size[0];
                position[1] = containerHeight / 2 + position[1] - size[1] / 2;
                break;
            }
        }
    }
}
