package app.controls;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputConnection;
import android.widget.ListView;

import com.rennezo.alrevel.R;

import java.nio.ByteBuffer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.SensorEventBuilder;

import app.layouteditor.LayoutSelectionFragment;
import app.touch.AnalogStickControl;
import app.touch.TouchTarget;

/**
 * Keys and game controls in a session: the soft keyboard's text, hardware keys, and each built-in
 * layout's controls once it is applied on the layout screen and game mode is on, driven by
 * touches on the activity's window and the sensor listener the app registers.
 */
@RunWith(RobolectricTestRunner.class)
public class KeyboardAndGamepadTest extends LiveSession {

	/** The text messages the PC received (type 21: length, then the UTF-8 bytes). */
	String texts() {
		StringBuilder texts = new StringBuilder();
		synchronized (host.inputs) {
			for (byte[] b : host.inputs) {
				if (b[0] == app.relay.DataPacket.TYPE) texts.append(new String(b, 4, b[3])).append('|');
			}
		}
		return texts.toString();
	}

	@Test
	public void softKeyboardTextReachesThePc() throws Exception {
		tap(slot(1));  // the desktop panel's keyboard
		runUntil(() -> activity.keyInput.hasFocus());
		InputConnection keyboard = activity.keyInput.onCreateInputConnection(new EditorInfo());
		keyboard.commitText("hey", 1);
		keyboard.sendKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
		// a word goes as one text message, Enter as key 13 pressed and let go
		runUntil(() -> texts().contains("hey|") && keyStates(13).endsWith("10"));
	}

	@Test
	public void hardwareKeysReachThePcRightAfterConnecting() throws Exception {
		activity.onKeyDown(KeyEvent.KEYCODE_A, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_A));
		runUntil(() -> keyStates('A').equals("01"));
		activity.onKeyUp(KeyEvent.KEYCODE_A, new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_A));
		runUntil(() -> keyStates('A').equals("010"));
	}

	/** Applies a built-in layout on the layout screen and turns game mode on. */
	ControlLayout play(String name) throws Exception {
		LayoutSelectionFragment screen = openLayouts();
		ListView list = screen.view.findViewById(R.id.listView_layout_select);
		for (int i = 0; i < list.getCount(); i++) {
			if (((ControlLayout) list.getItemAtPosition(i)).name.equals(name)) shadowOf(list).performItemClick(i);
		}
		screen.applyButton.performClick();
		ControlLayout layout = gameMode();
		assertEquals(name, layout.name);
		return layout;
	}

	/** The touch target of the layout's first control of a variant, or the one after skip others. */
	TouchTarget control(ControlLayout layout, int variant, int... skip) {
		int skipped = skip.length > 0 ? skip[0] : 0;
		for (Object c : layout.items) {
			if (((BaseControl) c).variant == variant && skipped-- == 0) return (TouchTarget) ControlLayout.editor.sprites.get(((BaseControl) c).handle);
		}
		throw new AssertionError("no control " + variant);
	}

	/** A finger put on a control and moved by (dx, dy) in steps, then lifted. */
	void push(TouchTarget target, float dx, float dy) throws InterruptedException {
		float[] c = center(target.id);
		touch(MotionEvent.ACTION_DOWN, c[0], c[1]);
		for (int i = 1; i <= 4; i++) touch(MotionEvent.ACTION_MOVE, c[0] + i * dx / 4, c[1] + i * dy / 4);
		hold();
		touch(MotionEvent.ACTION_UP, c[0] + dx, c[1] + dy);
	}

	@Test
	public void fpsStickTouchpadAndButtons() throws Exception {
		ControlLayout fps = play("FPS");
		AnalogStickControl stick = (AnalogStickControl) control(fps, 5);
		push(stick, 0, -(stick.innerRadius + stick.outerRadius) / 2);
		runUntil(() -> keyStates('W').equals("010"));
		TouchTarget pad = control(fps, 7);
		push(pad, pad.cellSizes[0] / 3f, 0);
		runUntil(() -> mouse().stream().anyMatch(m -> m.startsWith("4 ") && Integer.parseInt(m.split(" ")[1]) > 0));
		tap(control(fps, 4, 1).id);  // the second button: Space
		runUntil(() -> keyStates(' ').equals("010"));
	}

	/** Whether the first gamepad's button is down (1) or up (0) in each input state received, changes only. */
	String padStates(int bit) {
		StringBuilder s = new StringBuilder();
		for (ByteBuffer b : states()) {
			int extras = b.get(62);
			int pads = 63 + 6 * extras + 2 + b.getShort(63 + 6 * extras) + 1;
			char down = (b.getLong(pads) & (1L << bit)) != 0 ? '1' : '0';
			if (s.length() == 0 || s.charAt(s.length() - 1) != down) s.append(down);
		}
		return s.toString();
	}

	@Test
	public void gamepadButtonPressesTheGamepadsButton() throws Exception {
		tap(control(play("Gamepad"), 4).id);  // A: bit 5 of the first gamepad
		runUntil(() -> padStates(5).equals("010"));
	}

	void tilt(float y) {
		SensorManager sensors = (SensorManager) activity.getSystemService(android.content.Context.SENSOR_SERVICE);
		Sensor accelerometer = sensors.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
		shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder().setSensor(accelerometer)
				.setValues(new float[] {0, y, 9.8f}).build());
	}

	@Test
	public void racingSwitchLatchesAndTiltSteers() throws Exception {
		ControlLayout racing = play("Racing");
		// below the threshold nothing (the gas button's key goes out, Left does not)
		tilt(-1.9f);
		tap(control(racing, 4).id);
		runUntil(() -> keyStates(38).equals("010"));
		assertEquals("0", keyStates(37));
		// past it Left, back level Left is let go
		tilt(-2.5f);
		runUntil(() -> keyStates(37).equals("01"));
		tilt(0);
		runUntil(() -> keyStates(37).equals("010"));
		TouchTarget shift = control(racing, 11);
		push(shift, shift.cellSizes[0], 0);
		runUntil(() -> keyStates(160).equals("01"));
	}

	@Test
	public void arrowsSliderAndSequence() throws Exception {
		ControlLayout arrows = play("Arrows");
		// the knob dragged to the right end, then to the left end, of the left-right slider
		TouchTarget slider = control(arrows, 1);
		float x = slider.position[0] + slider.cellStarts[2], y = slider.position[1] + slider.cellStarts[1] + slider.cellSizes[1] / 2f;
		touch(MotionEvent.ACTION_DOWN, x, y);
		touch(MotionEvent.ACTION_MOVE, x + slider.cellSizes[0], y);
		hold();
		touch(MotionEvent.ACTION_MOVE, x - slider.cellSizes[0], y);
		hold();
		touch(MotionEvent.ACTION_UP, x - slider.cellSizes[0], y);
		runUntil(() -> keyStates(39).equals("010") && keyStates(37).endsWith("010"));
		tap(control(arrows, 15).id);  // Down, Right, 100 ms, Space
		runUntil(() -> keyStates(32).equals("010"));
		assertEquals("010", keyStates(40));
		assertEquals("01010", keyStates(39));  // after the slider's
	}
}
