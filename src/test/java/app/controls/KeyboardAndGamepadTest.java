package app.controls;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.hardware.Sensor;
import android.view.KeyEvent;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputConnection;

import com.rennezo.alrevel.ARC2;

import androidx.fragment.app.e_2;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowSensor;

import stand.RelayHost;

import app.relay.DataPacket;
import app.relay.Listener;
import app.relay.PacketQueue;
import app.relay.RelayClient2;
import app.relay.SecureTransport;
import app.remote.LayoutManager;
import app.remote.MotionHandler;
import app.remote.RemoteSession;
import app.remote.UiActionTask;

/**
 * The soft keyboard, gamepad buttons, switches, sequence buttons, the magnetic-field control, the
 * analog touchpad, the touch table and the desktop touchpad's hold-to-drag and two-finger scroll,
 * each driven through the listener the program registers, landing in the input state sent to the
 * PC.
 */
@RunWith(RobolectricTestRunner.class)
public class KeyboardAndGamepadTest {
	static final byte[] KEY = "0123456789abcdef".getBytes();
	static final byte[] IV = "fedcba9876543210".getBytes();
	ARC2 activity;
	LayoutManager layouts;
	RelayHost host;
	RelayClient2 transport;
	MotionHandler motion;

	@Before
	public void setUp() throws Exception {
		stand.AndroidKeyStoreProvider.install();
		org.robolectric.shadows.ShadowChoreographer.setPaused(true);
		// The start-up (b.java kind 14) builds the layouts, controls, cursor and MotionHandler
		activity = Robolectric.buildActivity(ARC2.class).setup().get();
		org.robolectric.Shadows.shadowOf(android.os.Looper.getMainLooper()).idle();
		RemoteSession.instance.session = new app.relay.RelayClient3();
		layouts = ARC2.layoutManager;
		// A session start (StreamStarter) copies the built-in layouts into the ones shown
		layouts.layouts.addAll(layouts.pendingLayouts);
		activity.inputEnabled = true;
		motion = activity.motionHandler;
	}

	@After
	public void tearDown() throws Exception {
		if (transport != null) transport.close();
		if (host != null) host.close();
	}

	static void waitFor(java.util.function.BooleanSupplier done) throws InterruptedException {
		for (int i = 0; i < 300 && !done.getAsBoolean(); i++) Thread.sleep(10);
	}

	ControlLayout layout(String name) {
		for (Object l : layouts.layouts) {
			if (((ControlLayout) l).name.equals(name)) return (ControlLayout) l;
		}
		return null;
	}

	/** Shows a layout the way the session does and returns its first control of a variant. */
	BaseControl show(String name, int variant) {
		ControlLayout layout = layout(name);
		assertNotNull(name, layout);
		layouts.setCurrentLayout(layout, true);
		layouts.layoutShown = false;
		activity.editorActive = true;
		for (Object c : layout.items) {
			if (((BaseControl) c).variant == variant) return (BaseControl) c;
		}
		return null;
	}

	void idle(long ms) {
		org.robolectric.Shadows.shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(ms));
	}

	@Test
	public void softKeyboardTextReachesThePc() throws Exception {
		// A stream transport to the stand-in host PC, which records what it receives
		host = new RelayHost(KEY, IV).start();
		host.tokens.add("t-1");
		transport = new RelayClient2();
		transport.callback = new Listener(RemoteSession.instance.session);
		transport.hostFragment = new e_2(transport, new PacketQueue());
		transport.applyConfig("token", "t-1");
		transport.applyConfig("clientId", "client-1");
		transport.applyConfig("private_ip", "127.0.0.1");
		transport.updateCipher(16, KEY, IV);
		new SecureTransport(transport);
		assertEquals(0, transport.startSession());
		transport.connect("relay", "127.0.0.1:1", host.address());
		RemoteSession.instance.session.transport = transport;

		// The start-up runs on past the splash to its first page (the login field takes the focus);
		// the window has the input focus, as in a session
		waitFor(() -> {
			idle(10);
			return activity.getCurrentFocus() != null;
		});
		((org.robolectric.shadows.ShadowViewRootImpl) org.robolectric.shadow.api.Shadow.extract(
				activity.getWindow().getDecorView().getViewRootImpl())).callWindowFocusChanged(true);
		// The desktop panel's keyboard slot runs UiActionTask 0: the hidden field is shown and focused
		new UiActionTask(activity, 0).run();
		idle(50);
		assertTrue(activity.keyInput.hasFocus());
		InputConnection ic = activity.keyInput.onCreateInputConnection(new EditorInfo());
		// One character goes out as a text message with its UTF-8 bytes, a word as one message
		ic.commitText("a", 1);
		idle(50);
		ic.commitText("hey", 1);
		idle(50);
		// Enter and delete go out as key codes 13 and 8, pressed then released in the input state
		ic.sendKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
		ic.sendKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DEL));
		idle(50);
		// The host gets the two text messages and, among the input states, the keys down then up
		waitFor(() -> texts().size() >= 2 && keyStates(13).endsWith("10") && keyStates(8).endsWith("10"));
		assertEquals(2, texts().size());
		byte[] a = texts().get(0);
		assertEquals(1, a[3]);
		assertEquals('a', a[4]);
		byte[] word = texts().get(1);
		assertEquals(3, word[3]);
		assertEquals("hey", new String(word, 4, 3));
		assertTrue(keyStates(13).endsWith("10"));
		assertTrue(keyStates(8).endsWith("10"));
	}

	java.util.List<byte[]> texts() {
		java.util.List<byte[]> texts = new java.util.ArrayList<>();
		synchronized (host.inputs) {
			// (a message the host has not yet acknowledged may come again)
			for (byte[] b : host.inputs) {
				if (b[0] == DataPacket.TYPE && (texts.isEmpty() || !java.util.Arrays.equals(b, texts.get(texts.size() - 1)))) texts.add(b);
			}
		}
		return texts;
	}

	/** Whether key is down (1) or up (0) in each input state the host received, changes only. */
	String keyStates(int key) {
		StringBuilder states = new StringBuilder();
		synchronized (host.inputs) {
			for (byte[] b : host.inputs) {
				if (b[0] == DataPacket.TYPE) continue;
				char down = (java.nio.ByteBuffer.wrap(b).getLong(8 + key / 64 * 8) & (1L << (key % 64))) != 0 ? '1' : '0';
				if (states.length() == 0 || states.charAt(states.length() - 1) != down) states.append(down);
			}
		}
		return states.toString();
	}

	@Test
	public void gamepadButtonSetsTheGamepadState() {
		// The Gamepad layout's first button is GAMEPAD A
		ArcControlButton a = (ArcControlButton) show("Gamepad", 4);
		motion.onMotionInput(0, a.handle, new float[8]);
		// GAMEPAD A (4101) is button bit 5 of the first gamepad; the keyboard state is untouched
		assertTrue(RemoteSession.channelStates[0].isKeyDown(5));
		motion.onMotionInput(1, a.handle, new float[8]);
		assertFalse(RemoteSession.channelStates[0].isKeyDown(5));
	}

	@Test
	public void switchLatchesItsKeyUntilFlippedBack() {
		// The Racing layout's switch holds Shift; values[0] is the knob position the widget reports
		ToggleControl shift = (ToggleControl) show("Racing", 11);
		motion.onMotionInput(0, shift.handle, new float[8]);
		motion.onMotionInput(1, shift.handle, new float[]{1, 0, 0, 0, 0, 0, 0, 0});
		assertTrue(RemoteSession.sharedState.isKeyDown(160));
		assertEquals(1, activity.activeSwitches);
		motion.onMotionInput(1, shift.handle, new float[8]);
		assertFalse(RemoteSession.sharedState.isKeyDown(160));
		assertEquals(0, activity.activeSwitches);
	}

	@Test
	public void sequenceButtonPlaysItsKeysInTurn() throws Exception {
		// The Arrows layout's sequence button plays Down, Right, waits 100 ms, then Space
		IconButton sequence = (IconButton) show("Arrows", 15);
		motion.onMotionInput(0, sequence.handle, new float[8]);
		StringBuilder order = new StringBuilder();
		while (sequence.blinkThread.isAlive()) {
			for (int key : new int[]{40, 39, 32}) {
				String name = key == 40 ? "D" : key == 39 ? "R" : "S";
				if (RemoteSession.sharedState.isKeyDown(key) && order.indexOf(name) < 0) order.append(name);
			}
			Thread.sleep(2);
		}
		assertEquals("DRS", order.toString());
		assertFalse(RemoteSession.sharedState.isKeyDown(32));
	}

	@Test
	public void magneticFieldAboveItsThresholdPressesTheKey() {
		ControlLayout blank = layout("Blank Layout");
		MagnetoControl magneto = (MagnetoControl) blank.addControl(0.5f, 0.5f, 101, 0);
		magneto.setProperty("OnPress", "Space");
		show("Blank Layout", 101);
		// Any axis above 150 presses the key, all at or below it release it
		Sensor field = ShadowSensor.newInstance(Sensor.TYPE_MAGNETIC_FIELD);
		ControlLayout.controller.onSensorChanged(SensorEventBuilder.newBuilder().setSensor(field).setValues(new float[]{0, 149, 40}).build());
		assertFalse(RemoteSession.sharedState.isKeyDown(32));
		ControlLayout.controller.onSensorChanged(SensorEventBuilder.newBuilder().setSensor(field).setValues(new float[]{0, 151, 40}).build());
		assertTrue(RemoteSession.sharedState.isKeyDown(32));
		ControlLayout.controller.onSensorChanged(SensorEventBuilder.newBuilder().setSensor(field).setValues(new float[]{0, 150, 40}).build());
		assertFalse(RemoteSession.sharedState.isKeyDown(32));
	}

	@Test
	public void analogTouchpadMovesAndTaps() throws Exception {
		// Added to a layout as the layout editor adds it (sensitivity 10, click LButton)
		ControlLayout blank = layout("Blank Layout");
		blank.addControl(0.5f, 0.5f, 12, 0);
		TouchpadControl pad = (TouchpadControl) show("Blank Layout", 12);
		// A drag moves by the step times the sensitivity; its travel (5 or more) is no tap
		motion.onMotionInput(0, pad.handle, new float[8]);
		motion.onMotionInput(2, pad.handle, new float[]{1.0f, -0.8f, 0, 0, 0, 0, 0, 0});
		assertEquals(4, RemoteSession.sharedState.fastChannels[0].type);
		assertEquals(10, RemoteSession.sharedState.fastChannels[0].sequence);
		assertEquals(-8, RemoteSession.sharedState.fastChannels[0].length);
		motion.onMotionInput(1, pad.handle, new float[8]);
		assertFalse(RemoteSession.sharedState.isKeyDown(1));
		// A short tap clicks, and the click is let go 30 ms later
		motion.onMotionInput(0, pad.handle, new float[8]);
		motion.onMotionInput(1, pad.handle, new float[8]);
		assertTrue(RemoteSession.sharedState.isKeyDown(1));
		Thread.sleep(200);
		assertFalse(RemoteSession.sharedState.isKeyDown(1));
	}

	@Test
	public void touchTableSendsEachFingerOnlyInMultitouchMode() {
		// The Desktop layout's touch table (variant 14), as the start-up builds it
		DividerControl table = null;
		for (Object c : layouts.fallbackLayout.items) {
			if (c instanceof DividerControl) table = (DividerControl) c;
		}
		assertNotNull(table);
		layouts.layoutShown = true;
		layouts.fallbackLayout.refresh();
		idle(50);
		int width = activity.getWindow().getDecorView().getWidth();
		// In touchpad mode the table passes nothing on
		motion.onMotionInput(0, table.handle, new float[]{1, width / 2f, 10, 0, 0, 0, 0, 0});
		assertEquals(0, RemoteSession.sharedState.channelCount);
		// The slide menu's multitouch item switches the mode
		activity.showMenu(false);
		activity.onMenuItemSelected(com.rennezo.alrevel.R.id.menu_item_multitouch_mode);
		idle(50);
		assertTrue(layouts.alternateMode);
		motion.onMotionInput(0, table.handle, new float[]{1, width / 2f, 10, 0, 0, 0, 0, 0});
		assertEquals(1, RemoteSession.sharedState.channelCount);
		assertEquals(1, RemoteSession.sharedState.extraChannels[0].flags);
		assertEquals(1, RemoteSession.sharedState.extraChannels[0].type);
		assertEquals(16383, RemoteSession.sharedState.extraChannels[0].sequence, 1);
		// and the desktop touchpad goes below the table
		assertEquals(-2, ((MouseMoveControl) layouts.fallbackLayout.items.get(0)).order);
	}

	@Test
	public void desktopTouchpadHoldTurnsIntoADrag() throws Exception {
		MouseMoveControl pad = (MouseMoveControl) layouts.fallbackLayout.items.get(0);
		layouts.layoutShown = true;
		assertTrue(pad.holdToDrag);
		// A clear move (over 4 dp a step, 20 px in all) before 540 ms cancels the hold
		motion.onMotionInput(0, pad.handle, new float[8]);
		motion.onMotionInput(2, pad.handle, new float[]{15, 0, 0, 0, 0, 0, 0, 0});
		motion.onMotionInput(2, pad.handle, new float[]{15, 0, 0, 0, 0, 0, 0, 0});
		Thread.sleep(600);
		motion.onMotionInput(2, pad.handle, new float[]{1, 0, 0, 0, 0, 0, 0, 0});
		assertFalse(pad.dragging);
		motion.onMotionInput(1, pad.handle, new float[8]);
		// Held still past 540 ms, the press (button down) turns into a drag
		motion.onMotionInput(0, pad.handle, new float[8]);
		assertEquals(1, RemoteSession.sharedState.fastChannels[0].type);
		Thread.sleep(600);
		motion.onMotionInput(2, pad.handle, new float[]{1, 0, 0, 0, 0, 0, 0, 0});
		assertTrue(pad.dragging);
		// the first drag shows its tip
		idle(50);
		motion.onMotionInput(1, pad.handle, new float[8]);
		assertEquals(2, RemoteSession.sharedState.fastChannels[0].type);
		assertFalse(pad.dragging);
	}

	@Test
	public void twoFingerDragScrollsTheView() {
		MouseMoveControl pad = (MouseMoveControl) layouts.fallbackLayout.items.get(0);
		layouts.layoutShown = true;
		int[] pan = remote.display.CanvasHolder.streamView.panOffset;
		int x = pan[0], y = pan[1];
		// The touchpad widget reports a two-finger gesture as kind 1 in values[7]
		motion.onMotionInput(0, pad.handle, new float[]{0, 0, 0, 0, 0, 0, 0, 1});
		motion.onMotionInput(2, pad.handle, new float[]{5, -3, 0, 0, 0, 0, 0, 1});
		// The view moves opposite to the fingers at twice their distance; no click is sent
		assertEquals(x - 10, pan[0]);
		assertEquals(y + 6, pan[1]);
		assertEquals(-120, RemoteSession.sharedState.fastChannels[0].type);
	}
}
