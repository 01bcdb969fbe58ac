/*
 * Holds the touch controls and sprites drawn on a RenderView, and the calls that build and edit
 * them. createItem builds a control in pending, setters edit it without locking while it is still
 * pending, and commitPending moves it into sprites under TouchTarget.lock. Sprite state is built
 * the same way: startItem opens activeState, the single-state setters fill it, and releaseActive
 * attaches it to its control and adds it to the renderer's list under SpriteState.stateLock. Where
 * both locks are held, TouchTarget.lock is taken first.
 */
package app.touch;

import android.content.res.Resources;
import android.graphics.BitmapFactory;
import android.util.SparseArray;
import android.view.View;

import app.remote.MotionHandler;

public final class SpriteManager {

	public static final Object lock = new Object();;
	public static volatile boolean running = false;
	/** Edit mode: touches drag controls instead of pressing them (set by the dispatcher). */
	public static volatile boolean dirty = false;
	/** While set, new touches are ignored; releases still pass. */
	public static volatile boolean touchSuspended = false;
	/** GL facts written by the renderer when its surface is created (for crash reports). */
	public volatile boolean surfaceCreated = false;
	public volatile String glVersion, glVendor, glRenderer, glExtensions, glslVersion;

	public volatile RenderView surface = null;
	public volatile FadeOverlayView fadeView = null;
	/**
	 * Per-pointer touch bookkeeping; flushSlots and resetCounter reset its arrays and its counter.
	 */
	public final TouchDispatcher slotTable = new TouchDispatcher(this);
	/**
	 * Committed controls keyed by id, read and written under TouchTarget.lock.
	 */
	public final SparseArray sprites = new SparseArray();
	public final BitmapFactory.Options decodeOptions = new BitmapFactory.Options();

	public Thread thread = null;
	public MotionHandler helper = null;
	/**
	 * The control that each of up to 16 pointer slots is pressing; flushSlots releases and clears
	 * them.
	 */
	public final TouchTarget[] slots = new TouchTarget[16];
	/**
	 * Control built by createItem and not yet committed. Only one can exist at a time, so
	 * createItem returns -1 while this is set.
	 */
	public TouchTarget pending = null;
	/**
	 * Sprite state opened by startItem and closed by releaseActive; activeId names the control it
	 * will attach to and is -1 when none is open.
	 */
	public SpriteState activeState = null;
	public int activeId = -1;
	/**
	 * Next id handed out by createItem. It only increases, so ids are not reused.
	 */
	public int nextId = 0;
	public boolean released = false;
	public boolean ready = false;
	public Resources resources;
	public String label = null;
	public String title = null;
	public String subtitle = null;
	public String tag = null;
	public String text = null;
	public boolean enabled = false;

	/**
	 * Mode i picks the flip pair: 0 none, 1 first only, 2 second only, 3 both, and any other value
	 * clears both. For example, i 2 gives {false, true}.
	 */
	public final void setFlipScale(float y, float y1, int i) {
		if(activeState != null) {
			if(i == 0)
				activeState.flip = (new boolean[] {
						false, false
					});
			else
			if(i == 1)
				activeState.flip = (new boolean[] {
						true, false
					});
			else
			if(i == 2)
				activeState.flip = (new boolean[] {
						false, true
					});
			else
			if(i == 3)
				activeState.flip = (new boolean[] {
						true, true
					});
			else
				activeState.flip = (new boolean[] {
						false, false
					});
			activeState.scale[0] = y;
			activeState.scale[1] = y1;
		}
	}

	public final void setSurfaceVisibility(int i) {
		if(surface != null)
			surface.setVisibility(i);
	}

	public final void setOffsets(int i, int j, int k, int l) {
		if(surface != null) {
			// Offsets are stored negated. The reload flag plus a surfaceChanged call with the
			// current size make the renderer lay out again.
			surface.renderer.focus[0] = -i;
			surface.renderer.focus[1] = -j;
			surface.renderer.pivot[0] = k;
			surface.renderer.pivot[1] = l;
			surface.renderer.reloadRequested = true;
			surface.surfaceChanged(surface.getHolder(), -2, surface.getWidth(), surface.getHeight());
		}
	}

	/**
	 * Does nothing unless the id is committed and a surface exists. The target is read from the
	 * surface's widgets, then its bounds, scale and arrangement are worked out from the surface
	 * size. Its children are laid out with stateLock nested inside TouchTarget.lock.
	 */
	public final void refreshSprite(int i) {
		if(sprites.get(i) == null)
			return;
		if(surface == null)
			return;
		RenderView renderview = surface;
		TouchTarget.lock.acquireUninterruptibly();
		TouchTarget touchtarget = (TouchTarget)renderview.widgets.get(i);
		RenderView.resolveBounds(touchtarget, renderview.getWidth(), renderview.getHeight());
		RenderView.scaleLayout(touchtarget);
		touchtarget.arrange(renderview.getWidth(), renderview.getHeight());
		SpriteState.stateLock.acquireUninterruptibly();
		RenderView.layoutChildren(touchtarget);
		SpriteState.stateLock.release();
		TouchTarget.lock.release();
		return;
	}

	public final void commitPending() {
		// Publishing into sprites is the only step that needs the lock. pending is cleared
		// afterwards so createItem can build another control.
		if(pending == null)
			return;
		TouchTarget.lock.acquireUninterruptibly();
		sprites.put(pending.id, pending);
		TouchTarget.lock.release();
		pending = null;
	}

	public final void releaseActive() {
		if(activeId == -1)
			return;
		// The state goes to the pending control if the ids match, otherwise to the committed one;
		// an unknown id attaches it to no control.
		if(pending != null && pending.id == activeId)
			pending.addChild(activeState);
		else {
			TouchTarget.lock.acquireUninterruptibly();
			TouchTarget touchtarget = (TouchTarget)sprites.get(activeId);
			if(touchtarget != null)
				touchtarget.addChild(activeState);
			TouchTarget.lock.release();
		}
		SpriteState.stateLock.acquireUninterruptibly();
		if(activeState != null) {
			// With no surface the method returns and keeps activeState and activeId, so startItem
			// keeps returning early until a call made with a surface clears them.
			if(surface == null) {
				SpriteState.stateLock.release();
				return;
			}
			surface.renderer.sprites.add(activeState);
		}
		activeState = null;
		activeId = -1;
		SpriteState.stateLock.release();
		return;
	}

	public final int createItem(int i) {
		// Type i chooses the control class, and each accepted case returns the current nextId and
		// then increments it. Example: with nextId 4, createItem(6) builds AnalogStickControl(4,
		// 1), returns 4 and leaves nextId at 5. A pending control or an unknown type gives -1
		// without using an id.
		if(pending == null)
			switch(i) {
			case 0:
				pending = new ButtonControl(nextId, new float[] {
						0.0F, 0.0F
					}, new float[] {
						0.0F, 0.0F
					}, 1);
				return nextId++;

			case 1:
				pending = new GestureControl(nextId);
				return nextId++;

			case 2:
				pending = new SliderWidget(nextId, true, false);
				return nextId++;

			case 3:
				pending = new SliderWidget(nextId, false, false);
				return nextId++;

			case 4:
				pending = new ButtonControl(nextId, new float[] {
						0.0F, 0.0F
					}, new float[] {
						1.0F, 1.0F
					}, 0);
				return nextId++;

			case 5:
				pending = new ButtonControl(nextId, new float[] {
						0.0F, 0.0F
					}, new float[] {
						1.0F, 1.0F
					}, 2);
				return nextId++;

			case 6:
				pending = new AnalogStickControl(nextId, 1);
				return nextId++;

			case 7:
				pending = new SliderWidget(nextId, true, true);
				return nextId++;

			case 8:
				pending = new SliderWidget(nextId, false, true);
				return nextId++;

			case 9:
				pending = new AnalogStickControl(nextId, 0);
				return nextId++;

			case 10:
				pending = new SlotControl(nextId);
				return nextId++;
			}
		return -1;
	}

	public final void startItem(int i, int j, int k) {
		// Only one state can be open. A second start, or an id of -1 as returned by a failed
		// createItem, is ignored.
		if(activeState != null)
			return;
		if(i == -1) {
			return;
		} else {
			activeState = new SpriteState();
			activeId = i;
			activeState.type = k;
			// Texture j is looked up under Texture.lock; if it is absent, the state keeps a null
			// texture.
			Texture.lock.acquireUninterruptibly();
			if((Texture)surface.renderer.textureIds.get(j) != null)
				activeState.texture = (Texture)surface.renderer.textureIds.get(j);
			Texture.lock.release();
			if(pending != null && pending.id == activeId) {
				pending.allItems.size();
				return;
			}
			TouchTarget.lock.acquireUninterruptibly();
			TouchTarget touchtarget = (TouchTarget)sprites.get(i);
			if(touchtarget != null)
				touchtarget.allItems.size();
			TouchTarget.lock.release();
			return;
		}
	}

	/**
	 * Fills af with the control's position. An axis whose flag is set (2 for x, 3 for y) is copied
	 * as stored; otherwise it is divided by the surface size, so 540 on a 1080-wide surface gives
	 * 0.5. An unknown id leaves af untouched.
	 */
	public final void getPosition(int i, float af[]) {
		if(af != null && af.length < 2)
			return;
		if(surface == null) {
			return;
		} else {
			int j = surface.getWidth();
			int k = surface.getHeight();
			TouchTarget.lock.acquireUninterruptibly();
			TouchTarget touchtarget = (TouchTarget)sprites.get(i);
			if(touchtarget != null) {
				if(touchtarget.flags[2])
					af[0] = touchtarget.scale[0];
				else
					af[0] = touchtarget.scale[0] / (float)j;
				if(touchtarget.flags[3])
					af[1] = touchtarget.scale[1];
				else
					af[1] = touchtarget.scale[1] / (float)k;
			}
			TouchTarget.lock.release();
			return;
		}
	}

	public final void resetCounter() {
		// Zeroes the dispatcher's idle frame count.
		slotTable.idleFrames = 0;
	}

	public final void refreshSurface() {
		if(surface == null) {
			return;
		} else {
			// surfaceChanged is replayed only once both dimensions are non-zero.
			if(surface.getWidth() == 0 || surface.getHeight() == 0)
				return;
			surface.surfaceChanged(surface.getHolder(), -2, surface.getWidth(), surface.getHeight());
			return;
		}
	}

	public final void clearAll() {
		int i;
		int size;
		if(surface == null) {
			return;
		} else {
			// flushSlots takes TouchTarget.lock itself, so it must run before this method takes
			// that lock.
			flushSlots();
			TouchTarget.lock.acquireUninterruptibly();
			SpriteState.stateLock.acquireUninterruptibly();
			size = sprites.size();
			i = 0;
		}
		// The count is fixed before the loop and entry 0 is removed on each pass, so the controls
		// are cleared in turn. Each one's sprites leave the renderer list and its three item lists
		// are emptied before the entry is dropped.
		do {
			if(i >= size) {
				SpriteState.stateLock.release();
				TouchTarget.lock.release();
				return;
			}
			if((TouchTarget)sprites.valueAt(0) == null) {
				SpriteState.stateLock.release();
				TouchTarget.lock.release();
				return;
			}
			surface.renderer.sprites.removeAll(((TouchTarget)sprites.valueAt(0)).allItems);
			((TouchTarget)sprites.valueAt(0)).typeTwoItems.removeAll(((TouchTarget)sprites.valueAt(0)).typeTwoItems);
			((TouchTarget)sprites.valueAt(0)).typeThreeItems.removeAll(((TouchTarget)sprites.valueAt(0)).typeThreeItems);
			((TouchTarget)sprites.valueAt(0)).allItems.removeAll(((TouchTarget)sprites.valueAt(0)).allItems);
			sprites.removeAt(0);
			i++;
		} while(true);
	}

	public final void clearSprite(int i) {
		TouchTarget.lock.acquireUninterruptibly();
		SpriteState.stateLock.acquireUninterruptibly();
		TouchTarget touchtarget = (TouchTarget)sprites.get(i);
		RenderView renderview = surface;
		// Unlike clearAll, this keeps the entry in sprites with empty item lists. Without a
		// surface, only the lists are emptied.
		if(sprites.get(i) != null) {
			if(renderview != null)
				renderview.renderer.sprites.removeAll(touchtarget.allItems);
			touchtarget.typeTwoItems.removeAll(touchtarget.typeTwoItems);
			touchtarget.typeThreeItems.removeAll(touchtarget.typeThreeItems);
			touchtarget.allItems.removeAll(touchtarget.allItems);
		}
		SpriteState.stateLock.release();
		TouchTarget.lock.release();
	}

	public final void recycleBitmaps() {
		Texture.lock.acquireUninterruptibly();
		if(surface == null) {
			Texture.lock.release();
			return;
		}
		int size = surface.renderer.textureIds.size();
		int i = 0;
		// On each pass the bitmap of entry 0 is recycled, the texture is queued in deleteQueue for
		// the renderer, and the entry is removed, against a count read up front. The volatile
		// surface is checked again on each pass before it is used.
		do {
			if(i >= size) {
				Texture.lock.release();
				return;
			}
			if(surface == null) {
				Texture.lock.release();
				return;
			}
			Texture texture = (Texture)surface.renderer.textureIds.valueAt(0);
			if(texture.bitmap != null)
				texture.bitmap.recycle();
			surface.renderer.deleteQueue.add(texture);
			surface.renderer.textureIds.removeAt(0);
			i++;
		} while(true);
	}

	public final void requestRedraw() {
		if(surface != null)
			surface.requestRender();
	}

	public final void flushSlots() {
		TouchTarget.lock.acquireUninterruptibly();
		// Each occupied slot gets a release at its last touch position. Slot i uses touchPos and
		// lastPos entries 2i and 2i+1, so slot 3 uses 6 and 7. Positions then reset to 0 and last
		// positions to -1.
		for(int i = 0; i < 16; i++)
			if(slots[i] != null) {
				int j = i * 2;
				slots[i].setPressed(false, slotTable.touchPos[j], slotTable.touchPos[j + 1], i);
				slotTable.touchPos[j] = 0;
				slotTable.touchPos[j + 1] = 0;
				slotTable.lastPos[j] = -1;
				slotTable.lastPos[j + 1] = -1;
				slots[i] = null;
			}

		TouchTarget.lock.release();
		return;
	}

	public final void setOpacity(float f3) {
		// Clamps to [0, 1], so 1.7 becomes 1.0 and -0.2 becomes 0.0, before setting the renderer's
		// clear alpha.
		float f = f3;
		if(f3 < 0.0F)
			f = 0.0F;
		f3 = f;
		if(f > 1.0F)
			f3 = 1.0F;
		if(surface != null && surface.renderer != null)
			surface.renderer.clearAlpha = f3;
	}

	public final void setPoints(int i, float af[], float af1[]) {
		int j = 0;
		if(pending != null && i == pending.id) {
			// af sets the column widths and af1 the row heights, so af1 must be at least as long
			// as af.
			for(; j < af.length; j++) {
				pending.columnWidths[j] = af[j];
				pending.rowHeights[j] = af1[j];
			}

			return;
		}
		TouchTarget.lock.acquireUninterruptibly();
		TouchTarget touchtarget = (TouchTarget)sprites.get(i);
		if(touchtarget != null) {
			for(int k = 0; k < af.length; k++) {
				touchtarget.columnWidths[k] = af[k];
				touchtarget.rowHeights[k] = af1[k];
			}

		}
		TouchTarget.lock.release();
		return;
	}

	public final void setTranslation(float f, float f1, int i) {
		TouchTarget.lock.acquireUninterruptibly();
		TouchTarget touchtarget = (TouchTarget)sprites.get(i);
		// f and f1 go in as the first and third coordinates, with 0 between them; unknown ids are
		// ignored.
		if(touchtarget != null)
			touchtarget.setOffsetPoint(f, 0.0F, f1);
		TouchTarget.lock.release();
		return;
	}

	public final void setOrder(int i, int j) {
		// A pending control only stores the order. A committed one also copies it into each item's
		// layer.
		if(pending != null && i == pending.id) {
			pending.index = j;
			return;
		}
		TouchTarget.lock.acquireUninterruptibly();
		if(sprites.get(i) != null) {
			TouchTarget touchtarget = (TouchTarget)sprites.get(i);
			touchtarget.index = j;
			SpriteState.stateLock.acquireUninterruptibly();
			for(i = 0; i < touchtarget.allItems.size(); i++)
				((SpriteState)touchtarget.allItems.get(i)).layer = j;

			SpriteState.stateLock.release();
		}
		TouchTarget.lock.release();
		return;
	}

	public final void setScaleFactor(int i, float f) {
		int j = 0;
		TouchTarget.lock.acquireUninterruptibly();
		TouchTarget touchtarget = (TouchTarget)sprites.get(i);
		if(touchtarget != null) {
			touchtarget.zOrder = f;
			SpriteState.stateLock.acquireUninterruptibly();
			// zOrder and each item's zoom take the same factor; parameter i is reused as the loop
			// counter after the lookup.
			for(i = j; i < touchtarget.allItems.size(); i++)
				((SpriteState)touchtarget.allItems.get(i)).zoom = f;

			SpriteState.stateLock.release();
		}
		TouchTarget.lock.release();
	}

	public final void setMode(int i, int j) {
		if(pending != null && i == pending.id) {
			pending.layoutMode = j;
			return;
		}
		TouchTarget.lock.acquireUninterruptibly();
		TouchTarget touchtarget = (TouchTarget)sprites.get(i);
		if(touchtarget != null)
			touchtarget.layoutMode = j;
		TouchTarget.lock.release();
	}

	/**
	 * Sets origin, and flags 0 and 1 from mode j as in setFlipScale (0 none, 1 first, 2 second, 3
	 * both). Unlike setFlipScale, any other j leaves the flags as they were.
	 */
	public final void setSizeAndFlip(float f, float f1, int i, int j) {
		if(pending != null && i == pending.id) {
			pending.origin[0] = f;
			pending.origin[1] = f1;
			if(j == 0) {
				pending.flags[0] = false;
				pending.flags[1] = false;
			} else
			if(j == 1) {
				pending.flags[0] = true;
				pending.flags[1] = false;
			} else
			if(j == 2) {
				pending.flags[0] = false;
				pending.flags[1] = true;
			} else
			if(j == 3) {
				pending.flags[0] = true;
				pending.flags[1] = true;
			}
			return;
		}
		TouchTarget.lock.acquireUninterruptibly();
		TouchTarget touchtarget = (TouchTarget)sprites.get(i);
		if(touchtarget != null) {
			touchtarget.origin[0] = f;
			touchtarget.origin[1] = f1;
			if(j == 0) {
				touchtarget.flags[0] = false;
				touchtarget.flags[1] = false;
			} else
			if(j == 1) {
				touchtarget.flags[0] = true;
				touchtarget.flags[1] = false;
			} else
			if(j == 2) {
				touchtarget.flags[0] = false;
				touchtarget.flags[1] = true;
			} else
			if(j == 3) {
				touchtarget.flags[0] = true;
				touchtarget.flags[1] = true;
			}
		}
		TouchTarget.lock.release();
		return;
	}

	/**
	 * Same pattern for scale with flags 2 and 3, the flags getPosition reads to decide whether a
	 * coordinate is divided by the surface size.
	 */
	public final void setPositionAndFlip(float f, float f1, int i, int j) {
		if(pending != null && i == pending.id) {
			pending.scale[0] = f;
			pending.scale[1] = f1;
			if(j == 0) {
				pending.flags[2] = false;
				pending.flags[3] = false;
			} else
			if(j == 1) {
				pending.flags[2] = true;
				pending.flags[3] = false;
			} else
			if(j == 2) {
				pending.flags[2] = false;
				pending.flags[3] = true;
			} else
			if(j == 3) {
				pending.flags[2] = true;
				pending.flags[3] = true;
			}
			return;
		}
		TouchTarget.lock.acquireUninterruptibly();
		TouchTarget touchtarget = (TouchTarget)sprites.get(i);
		if(touchtarget != null) {
			touchtarget.scale[0] = f;
			touchtarget.scale[1] = f1;
			if(j == 0) {
				touchtarget.flags[2] = false;
				touchtarget.flags[3] = false;
			} else
			if(j == 1) {
				touchtarget.flags[2] = true;
				touchtarget.flags[3] = false;
			} else
			if(j == 2) {
				touchtarget.flags[2] = false;
				touchtarget.flags[3] = true;
			} else
			if(j == 3) {
				touchtarget.flags[2] = true;
				touchtarget.flags[3] = true;
			}
		}
		TouchTarget.lock.release();
		return;
	}

	public final void setMatrix(int i, float af[]) {
		// Arrays longer than 8 are rejected, so a pending control's stateBuf gets at most 8
		// values. A committed control goes through fillState, and then a render is requested.
		if(af == null)
			return;
		if(af.length > 8)
			return;
		if(pending != null && i == pending.id) {
			for(i = 0; i < af.length; i++)
				pending.stateBuf[i] = af[i];

			return;
		}
		TouchTarget.lock.acquireUninterruptibly();
		TouchTarget touchtarget = (TouchTarget)sprites.get(i);
		if(touchtarget != null)
			touchtarget.fillState(af);
		TouchTarget.lock.release();
		if(surface != null)
			surface.requestRender();
		return;
	}

	public final void setActive(int i, boolean flag) {
		// Enables or disables a committed control, then asks for a render so the change is drawn.
		TouchTarget.lock.acquireUninterruptibly();
		TouchTarget touchtarget = (TouchTarget)sprites.get(i);
		if(touchtarget != null)
			touchtarget.setEnabled(flag);
		TouchTarget.lock.release();
		if(surface != null)
			surface.requestRender();
	}

	public final void setFadeVisible(int i, boolean flag) {
		// i is View.VISIBLE or View.GONE, and flag chooses the fade over an instant change; other
		// values of i do nothing.
		if(fadeView == null) {
			return;
		} else {
			if(i == 0) {
				if(flag)
					fadeView.animateVisibility(0);
				else
					fadeView.setVisibility(View.VISIBLE);
			} else
			if(i == 8)
				if(flag)
					fadeView.animateVisibility(8);
				else
					fadeView.setVisibility(View.GONE);
			return;
		}
	}

	public final void setStyle(int i) {
		if(activeState != null)
			activeState.style = i;
	}

	public final void setPivotY(float f) {
		if(activeState != null) {
			// The first pivot coordinate is fixed at 0.5; only the second comes from the caller.
			activeState.pivot[0] = 0.5F;
			activeState.pivot[1] = f;
		}
	}

	public final void setPosition(float f, float f1, float f2) {
		if(activeState != null) {
			activeState.position[0] = f;
			activeState.position[1] = f1;
			activeState.depth = f2;
		}
	}
}
