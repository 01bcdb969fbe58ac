package app.controls;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;


import com.rennezo.alrevel.ARC2;


import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import app.relay.FrameEncoder;
import app.remote.LayoutManager;
import app.remote.MotionHandler;
import app.remote.RemoteSession;

/**
 * On-screen controls of the built-in layouts write the input state the PC is sent: a touch goes
 * through MotionHandler.onMotionInput to the layout and its control, and lands in the shared
 * FrameEncoder.
 */
@RunWith(RobolectricTestRunner.class)
public class ControlsInputTest {
	ARC2 activity;
	LayoutManager layouts;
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

	/** Shows a layout the way the session does and returns its first control of a variant. */
	BaseControl show(String name, int variant) {
		ControlLayout layout = null;
		for (Object l : layouts.layouts) {
			if (((ControlLayout) l).name.equals(name)) layout = (ControlLayout) l;
		}
		assertNotNull(name, layout);
		layouts.setCurrentLayout(layout, true);
		layouts.layoutShown = false;
		activity.editorActive = true;
		for (Object c : layout.items) {
			if (((BaseControl) c).variant == variant) return (BaseControl) c;
		}
		return null;
	}

	@Test
	public void buttonPressSendsItsKeyUntilReleased() {
		ArcControlButton fire = (ArcControlButton) show("FPS", 4);
		motion.onMotionInput(0, fire.handle, new float[8]);
		assertTrue(RemoteSession.sharedState.isKeyDown(1));
		motion.onMotionInput(1, fire.handle, new float[8]);
		assertFalse(RemoteSession.sharedState.isKeyDown(1));
	}

	@Test
	public void theStateIsSentWhileItChangesThenStops() {
		ArcControlButton fire = (ArcControlButton) show("FPS", 4);
		RemoteSession.instance.session.connected = true;
		activity.connected = true;
		motion.onMotionInput(0, fire.handle, new float[8]);
		RemoteSession.instance.lastTickTime = 0;
		motion.sendRemoteState();
		assertTrue(RemoteSession.instance.lastTickTime > 0);
		assertTrue(activity.lastFrame.isKeyDown(1));
		// Unchanged, it is sent again for 120 ticks, then no more
		for (int i = 0; i < 120; i++) motion.sendRemoteState();
		RemoteSession.instance.lastTickTime = 0;
		motion.sendRemoteState();
		assertEquals(0, RemoteSession.instance.lastTickTime);
	}

	@Test
	public void mouseTouchpadTapClicksAndDragMovesThePointer() {
		// Desktop mode: input goes to the Desktop layout the start-up builds, its touchpad first
		MouseMoveControl pad = (MouseMoveControl) layouts.fallbackLayout.items.get(0);
		layouts.layoutShown = true;
		motion.onMotionInput(0, pad.handle, new float[8]);
		assertEquals(1, RemoteSession.sharedState.fastChannels[0].type);
		motion.onMotionInput(2, pad.handle, new float[]{100, -60, 0, 0, 0, 0, 0, 0});
		assertEquals(4, RemoteSession.sharedState.fastChannels[0].type);
		assertTrue(RemoteSession.sharedState.fastChannels[0].sequence > 0);
		assertTrue(RemoteSession.sharedState.fastChannels[0].length < 0);
		motion.onMotionInput(1, pad.handle, new float[8]);
		assertEquals(2, RemoteSession.sharedState.fastChannels[0].type);
	}

	@Test
	public void touchpadDragIsRelativeMoveOfTheDragSign() {
		TouchpadControl2 pad = (TouchpadControl2) show("FPS", 7);
		motion.onMotionInput(0, pad.handle, new float[8]);
		motion.onMotionInput(2, pad.handle, new float[]{200, -150, 0, 0, 0, 0, 0, 0});
		assertEquals(4, RemoteSession.sharedState.fastChannels[0].type);
		assertTrue(RemoteSession.sharedState.fastChannels[0].sequence > 0);
		assertTrue(RemoteSession.sharedState.fastChannels[0].length < 0);
	}

	@Test
	public void touchpadTapPressesThenReleasesTheClick() throws Exception {
		TouchpadControl2 pad = (TouchpadControl2) show("FPS", 7);
		motion.onMotionInput(0, pad.handle, new float[8]);
		motion.onMotionInput(1, pad.handle, new float[8]);
		assertTrue(RemoteSession.sharedState.isKeyDown(1));
		Thread.sleep(200);
		assertFalse(RemoteSession.sharedState.isKeyDown(1));
	}

	@Test
	public void touchpadMoveInsideTheDeadZoneIsSmoothed() {
		TouchpadControl2 pad = (TouchpadControl2) show("FPS", 7);
		motion.onMotionInput(0, pad.handle, new float[8]);
		motion.onMotionInput(2, pad.handle, new float[]{2, 0, 0, 0, 0, 0, 0, 0});
		// Inside the dead zone the step is averaged, not multiplied by the sensitivity (2.5)
		assertTrue(RemoteSession.sharedState.fastChannels[0].sequence <= 2);
	}

	@Test
	public void joystickSectorsPressTheirKeys() {
		Joystick2DControl stick = (Joystick2DControl) show("FPS", 5);
		// Sector values come from the stick widget in values[0] (1..8; 0 centre)
		motion.onMotionInput(0, stick.handle, new float[]{1, 0, 0, 0, 0, 0, 0, 0});
		assertTrue(anyKeyDown('W', 'A', 'S', 'D'));
		motion.onMotionInput(1, stick.handle, new float[8]);
		assertFalse(anyKeyDown('W', 'A', 'S', 'D'));
	}

	@Test
	public void sliderPressesLeftBelowAndRightAboveItsDeadBand() {
		BaseControl slider = show("Arrows", 1);
		motion.onMotionInput(0, slider.handle, new float[]{0.2f, 0, 0, 0, 0, 0, 0, 0});
		assertTrue(RemoteSession.sharedState.isKeyDown(37));
		motion.onMotionInput(2, slider.handle, new float[]{0.5f, 0, 0, 0, 0, 0, 0, 0});
		assertFalse(RemoteSession.sharedState.isKeyDown(37));
		assertFalse(RemoteSession.sharedState.isKeyDown(39));
		motion.onMotionInput(2, slider.handle, new float[]{0.8f, 0, 0, 0, 0, 0, 0, 0});
		assertTrue(RemoteSession.sharedState.isKeyDown(39));
	}

	@Test
	public void tiltPastTheThresholdPressesItsKey() throws Exception {
		show("Racing", 100);
		activity.sensorInputEnabled = true;
		android.hardware.Sensor accelerometer = org.robolectric.shadows.ShadowSensor.newInstance(android.hardware.Sensor.TYPE_ACCELEROMETER);
		ControlLayout.controller.onSensorChanged(org.robolectric.shadows.SensorEventBuilder.newBuilder()
				.setSensor(accelerometer).setValues(new float[]{0, -1.9f, 9.8f}).build());
		assertFalse(RemoteSession.sharedState.isKeyDown(37));
		ControlLayout.controller.onSensorChanged(org.robolectric.shadows.SensorEventBuilder.newBuilder()
				.setSensor(accelerometer).setValues(new float[]{0, -2.5f, 9.8f}).build());
		assertTrue(RemoteSession.sharedState.isKeyDown(37));
		ControlLayout.controller.onSensorChanged(org.robolectric.shadows.SensorEventBuilder.newBuilder()
				.setSensor(accelerometer).setValues(new float[]{0, 0, 9.8f}).build());
		assertFalse(RemoteSession.sharedState.isKeyDown(37));
	}

	@Test
	public void desktopPanelRightButtonAndScrollStrip() {
		// The Desktop layout as the start-up builds it
		ControlLayout desktop = new ControlLayout("Desktop", "none");
		layouts.fallbackLayout = desktop;
		desktop.addControl(0.0f, 0.0f, 6, 1);
		DesktopControlPanel panel = (DesktopControlPanel) desktop.addControl(0.0f, 0.0f, 8, 1);
		layouts.primaryControls = panel;
		panel.registerItem(0);
		panel.registerItem(7);
		panel.registerItem(8);
		layouts.inputHandler = (InputHandler) desktop.addControl(0.03f, 0.0f, 13, 6);
		layouts.inputHandler.setEnabled(false);
		desktop.refresh();
		layouts.layoutShown = true;
		remote.display.DecoderGlobals.viewport.streaming = true;

		int rightButton = (Integer) panel.children.get(panel.itemSlots[8]);
		motion.onMotionInput(0, rightButton, new float[8]);
		assertTrue(RemoteSession.sharedState.isKeyDown(2));
		motion.onMotionInput(1, rightButton, new float[8]);
		assertFalse(RemoteSession.sharedState.isKeyDown(2));

		assertFalse(layouts.inputHandler.active);
		motion.onMotionInput(0, (Integer) panel.children.get(panel.itemSlots[7]), new float[8]);
		assertTrue(layouts.inputHandler.active);
		int strip = layouts.inputHandler.handle;
		motion.onMotionInput(2, strip, new float[]{0.1f, 0, 0, 0, 0, 0, 0, 0});
		assertEquals(16, RemoteSession.sharedState.fastChannels[0].type);
		assertTrue(RemoteSession.sharedState.fastChannels[0].sequence > 0);
		// Near the middle of the strip the wheel rests
		motion.onMotionInput(2, strip, new float[]{0.53f, 0, 0, 0, 0, 0, 0, 0});
		assertEquals(0, RemoteSession.sharedState.fastChannels[0].sequence);
	}

	@Test
	public void hardwareKeysGoToThePcOnlyWhileKeysAreTaken() {
		activity.keysEnabled = false;
		assertFalse(activity.onKeyDown(android.view.KeyEvent.KEYCODE_A, new android.view.KeyEvent(0, android.view.KeyEvent.KEYCODE_A)));
		assertFalse(RemoteSession.sharedState.isKeyDown('A'));
		activity.keysEnabled = true;
		activity.onKeyDown(android.view.KeyEvent.KEYCODE_A, new android.view.KeyEvent(0, android.view.KeyEvent.KEYCODE_A));
		assertTrue(RemoteSession.sharedState.isKeyDown('A'));
		activity.onKeyUp(android.view.KeyEvent.KEYCODE_A, new android.view.KeyEvent(1, android.view.KeyEvent.KEYCODE_A));
		assertFalse(RemoteSession.sharedState.isKeyDown('A'));
	}

	@Test
	public void keepAliveIsForcedAfterASecondOfSilence() {
		show("Blank Layout", 234);
		activity.connected = true;
		RemoteSession.instance.lastTickTime = System.currentTimeMillis() - 1500;
		motion.tick();
		assertEquals(-128, RemoteSession.sharedState.fastChannels[0].type);
	}

	boolean anyKeyDown(int... keys) {
		for (int k : keys) if (RemoteSession.sharedState.isKeyDown(k)) return true;
		return false;
	}
}
