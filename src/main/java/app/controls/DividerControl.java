package app.controls;

import com.rennezo.alrevel.ARC2;

import app.relay.FrameEncoder;
import app.relay.PacketHeader;
import app.touch.SpriteManager;

/**
 * The Desktop layout's touch table (addControl variant 14, "touch_table"): a full-screen slot
 * target that, while in multitouch mode (the slide menu's multitouch item, UiActionTask 10, sets
 * LayoutManager.alternateMode), passes each finger to the
 * PC as one of the frame's extra channels: flags = finger slot, type 1 down / 4 move / 2 up,
 * sequence and length = position scaled to 0..32767 of the screen. Outside multitouch mode it
 * stays hidden and the touchpad below it gets the touches.
 */
public final class DividerControl extends BaseControl {
	public DividerControl() {
		super(0.0f, 0.0f, 0);
		variant = 14;
	}

	@Override
	public final void build() {
		SpriteManager editor = ControlLayout.editor;
		handle = editor.createItem(10);
		editor.setMode(handle, anchor);
		editor.setPositionAndFlip(1.0f, 1.0f, handle, 3);
		editor.setOrder(handle, order);
		editor.commitPending();
		editor.getPosition(handle, size);
		attached = true;
		setVisible(multitouch());
	}

	/** values: finger slot, x and y in surface pixels (SlotControl.stateBuf). */
	@Override
	public final void onEvent(int action, int target, float[] values) {
		super.onEvent(action, target, values);
		if (ControlLayout.editMode || target != handle || !multitouch() || values == null) {
			return;
		}
		FrameEncoder frame = ControlLayout.frameLock;
		synchronized (frame) {
			if (frame.channelCount >= frame.extraChannels.length) {
				return;
			}
			PacketHeader touch = frame.extraChannels[frame.channelCount++];
			touch.flags = (byte) values[0];
			touch.type = (byte) (action == 0 ? 1 : action == 1 ? 2 : 4);
			touch.sequence = scaled(values[1], ControlLayout.activity.getWindow().getDecorView().getWidth());
			touch.length = scaled(values[2], ControlLayout.activity.getWindow().getDecorView().getHeight());
			frame.hasChannels = true;
		}
	}

	static short scaled(float pixels, int extent) {
		if (extent <= 0) {
			return 0;
		}
		return (short) Math.max(0, Math.min(32767, pixels * 32767.0f / extent));
	}

	static boolean multitouch() {
		return ARC2.layoutManager != null && ARC2.layoutManager.alternateMode;
	}
}
