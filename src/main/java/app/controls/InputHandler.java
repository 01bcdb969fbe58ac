package app.controls;

import com.rennezo.alrevel.R;

import app.relay.PacketHeader;
import app.touch.SpriteManager;

/**
 * The Desktop layout's scroll strip (addControl variant 13): a vertical slider at the screen edge
 * whose knob springs back to the middle. Holding the knob above the middle scrolls the PC's wheel
 * up, below it down, faster the further it is moved. The panel's scroll icon shows and hides it.
 */
public final class InputHandler extends BaseControl {
	/** Wheel steps sent per tick at the end of the strip. */
	static final float MAX_STEP = 10.0f;
	/** Knob distance from the middle (0..0.5) that still counts as resting. */
	static final float DEAD_ZONE = 0.05f;

	public Sprite bitmap;
	public boolean bitmapReady;

	public InputHandler(float x, float y, int anchorMode) {
		super(x, y, anchorMode);
		variant = 13;
	}

	@Override
	public final void build() {
		if (!bitmapReady) {
			bitmap = ControlLayout.dragSelection.sprites.get(R.drawable.arc_control_slider_vertical);
			bitmapReady = bitmap != null && ControlLayout.dragSelection.sprites.get(R.drawable.arc_control_slider_pointer) != null;
		}
		if (!bitmapReady) {
			return;
		}
		SpriteManager editor = ControlLayout.editor;
		handle = editor.createItem(8);
		editor.setMode(handle, anchor);
		editor.setSizeAndFlip(position[0], position[1], handle, 3);
		editor.setPositionAndFlip(bitmap.width * scale, bitmap.height * scale, handle, 0);
		editor.setPoints(handle, new float[]{-0.1f, 0.05251f, 0.0f, 0.0f}, new float[]{1.2f, 0.8949f, 0.0f, 0.29f});
		editor.setMatrix(handle, new float[]{0.5f});
		editor.startItem(handle, R.drawable.arc_control_slider_pointer, 1);
		editor.setPivotY(0.5f);
		editor.setPosition(0.5f, 0.0f, 0.2f);
		editor.setFlipScale(0.7195f, 0.2694f, 3);
		editor.releaseActive();
		editor.startItem(handle, R.drawable.arc_control_slider_vertical, 2);
		editor.setPosition(0.0f, 0.0f, 0.1f);
		editor.setFlipScale(1, 1, 3);
		editor.releaseActive();
		editor.commitPending();
		editor.getPosition(handle, size);
		updateBounds();
		attached = true;
		setVisible(active);
	}

	/**
	 * values[0] is the knob position, 0 at the top and 1 at the bottom. The wheel channel carries
	 * type 16 with the steps in sequence, positive for up.
	 */
	@Override
	public final void onEvent(int action, int target, float[] values) {
		super.onEvent(action, target, values);
		if (ControlLayout.editMode || target != handle) {
			return;
		}
		PacketHeader wheel = ControlLayout.frameLock.fastChannels[0];
		wheel.type = 16;
		wheel.length = 0;
		wheel.sequence = action == 1 ? 0 : wheelSteps(values[0]);
	}

	/** Steps for a knob position: 0 inside the dead zone around the middle. */
	public static short wheelSteps(float knob) {
		float offset = 0.5f - knob;
		if (Math.abs(offset) <= DEAD_ZONE) {
			return 0;
		}
		return (short) Math.round(Math.signum(offset) * MAX_STEP * (Math.abs(offset) - DEAD_ZONE) / (0.5f - DEAD_ZONE));
	}

	/** Shows or hides the strip (LayoutManager.resetState hides it). */
	public final void setEnabled(boolean shown) {
		if (attached) {
			setVisible(shown);
		} else {
			active = shown;
		}
	}
}
