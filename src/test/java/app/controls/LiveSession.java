package app.controls;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.os.SystemClock;
import android.view.InputDevice;
import android.view.MotionEvent;
import android.widget.ListView;

import com.rennezo.alrevel.ARC2;
import com.rennezo.alrevel.R;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Config;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowViewRootImpl;
import org.robolectric.shadows.MediaCodecInfoBuilder;
import org.robolectric.shadows.ShadowMediaCodec;
import org.robolectric.shadows.ShadowMediaCodecList;

import app.layouteditor.LayoutSelectionFragment;
import app.layouteditor.LoginScreen;
import app.layouteditor.PageManager;
import app.layouteditor.ScreenType;
import app.remote.RemoteSession;
import app.touch.TouchTarget;
import stand.AccountServer;
import stand.DisplaySurface;
import stand.RelayHost;

/**
 * A session as a user starts it: ARC2 launched, the tutorial closed, a login on LOGIN's fields
 * against the stand-in account server, the PC tapped in the list (a direct connection to the
 * stand-in host). Touches go to the activity's window; what reaches the PC is read from the host.
 */
@Config(shadows = {DisplaySurface.class, DisplaySurface.Gl.class})
public abstract class LiveSession {
	public ARC2 activity;
	public AccountServer server;
	public AccountServer.Pc office = new AccountServer.Pc("Office PC", "ABCDEFGHIJKLMN");
	public RelayHost host;

	@Before
	public void startSession() throws Exception {
		addDecoders();
		server = new AccountServer().addUser("demo@example.com", "demo", office).start();
		// no key exchange: the stream key is the bytes of the PC's key text, the IV zero
		host = new RelayHost(office.key.getBytes(), new byte[16]).start();
		host.tokens = server.tokens.keySet();
		server.relayAddr = host.address();
		office.privateAddr = office.publicAddr = "127.0.0.1:" + host.udpPort();
		app.core.AppHolder.serverUrl = server.baseUrl();
		// the device's accelerometer
		android.hardware.SensorManager sensors = (android.hardware.SensorManager) org.robolectric.RuntimeEnvironment.getApplication().getSystemService(android.content.Context.SENSOR_SERVICE);
		shadowOf(sensors).addSensor(org.robolectric.shadows.ShadowSensor.newInstance(android.hardware.Sensor.TYPE_ACCELEROMETER));
		stand.AndroidKeyStoreProvider.install();
		org.robolectric.shadows.ShadowChoreographer.setPaused(true);
		start();
	}

	/** The device's H.264 and AAC decoders (Robolectric's codecs), as the stream needs them. */
	public static void addDecoders() {
		ShadowMediaCodec.addDecoder("video/avc", new ShadowMediaCodec.CodecConfig(1 << 20, 1 << 10, (in, out) -> {
			in.position(in.limit());
			out.put(new byte[16]);  // a decoded picture
		}));
		// the device lists its H.264 decoder (the stream's size is checked against it)
		android.media.MediaCodecInfo.CodecProfileLevel level = new android.media.MediaCodecInfo.CodecProfileLevel();
		level.profile = android.media.MediaCodecInfo.CodecProfileLevel.AVCProfileHigh;
		level.level = android.media.MediaCodecInfo.CodecProfileLevel.AVCLevel51;
		ShadowMediaCodecList.addCodec(MediaCodecInfoBuilder.newBuilder().setName("c2.stand.avc.decoder")
				.setCapabilities(MediaCodecInfoBuilder.CodecCapabilitiesBuilder.newBuilder()
						.setMediaFormat(android.media.MediaFormat.createVideoFormat("video/avc", 1920, 1080))
						.setProfileLevels(new android.media.MediaCodecInfo.CodecProfileLevel[] {level})
						.setColorFormats(new int[] {android.media.MediaCodecInfo.CodecCapabilities.COLOR_FormatSurface}).build())
				.build());
		ShadowMediaCodec.addDecoder("audio/mp4a-latm", new ShadowMediaCodec.CodecConfig(1 << 16, 1 << 12, (in, out) -> {
			in.position(in.limit());
			out.put(new byte[256]);
		}));
	}

	/** Launches ARC2 and connects to the PC from the list. */
	public void start() throws Exception {
		activity = Robolectric.buildActivity(ARC2.class).setup().get();
		runUntil(() -> activity.initialized && activity.getWindow().getDecorView().isAttachedToWindow() && PageManager.isPageActive(ScreenType.LOGIN));
		// the window has the input focus, as on a device
		((ShadowViewRootImpl) Shadow.extract(activity.getWindow().getDecorView().getViewRootImpl())).callWindowFocusChanged(true);
		if (PageManager.isPageActive(ScreenType.TUTORIAL)) activity.findViewById(R.id.imageView_tutorial_close_page).performClick();
		LoginScreen login = (LoginScreen) PageManager.findPage(ScreenType.LOGIN);
		login.usernameField.setText("demo@example.com");
		login.passwordField.setText("demo");
		login.loginButton.performClick();
		ListView pcs = activity.pcListLayout.findViewById(R.id.listView_pclist);
		runUntil(() -> PageManager.isPageActive(ScreenType.PCLIST) && pcs.getAdapter() != null && pcs.getAdapter().getCount() == 1);
		idle(1000);  // taps within a second of the clock's start are ignored
		shadowOf(pcs).performItemClick(0);
		// the session shows and has read the PC's layouts
		runUntil(() -> !PageManager.isPageActive(ScreenType.PCLIST) && ARC2.layoutManager.currentLayout != null);
		// the PC's first pictures
		host.sendStream();
		runUntil(() -> remote.display.DecoderGlobals.viewport.videoWidth > 0);
		idle(500);
	}

	@After
	public void endSession() throws Exception {
		endSession(activity, host, server);
	}

	/** Ends the stream and the connection, then closes the stand-ins. */
	public static void endSession(ARC2 activity, RelayHost host, AccountServer server) throws Exception {
		// the stream ends with the session: no decoder is left to the later tests in this JVM
		if (remote.display.CanvasHolder.streamView.decoder != null) {
			activity.setSessionState(false, true);
		}
		RemoteSession.instance.disconnect();
		host.close();
		closeAccount(server);
	}

	/**
	 * Closes the account session's socket, then the stand-in server, so the close reaches no later
	 * test, and points the app back at the code's addresses.
	 */
	public static void closeAccount(AccountServer server) throws Exception {
		app.relay.RelayClient signalling = RemoteSession.instance.session.session;
		signalling.disconnect();
		if (signalling.socket != null && signalling.socket.thread != null) signalling.socket.thread.join(3000);
		server.close();
		app.core.AppHolder.serverUrl = null;
	}

	public static void idle(long ms) {
		shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(ms));
	}

	/** Runs frames until done holds (10 s at most). */
	public static void runUntil(BooleanSupplier done) throws Exception {
		for (long end = System.currentTimeMillis() + 10000; System.currentTimeMillis() < end && !done.getAsBoolean(); ) {
			idle(50);
			Thread.sleep(20);
		}
		assertTrue("timed out", done.getAsBoolean());
	}

	/** A touch event of one or more fingers (x, y pairs) sent to the activity's window, then a frame. */
	public void touch(int action, float... xy) {
		int count = xy.length / 2;
		MotionEvent.PointerProperties[] ids = new MotionEvent.PointerProperties[count];
		MotionEvent.PointerCoords[] at = new MotionEvent.PointerCoords[count];
		for (int i = 0; i < count; i++) {
			ids[i] = new MotionEvent.PointerProperties();
			ids[i].id = i;
			ids[i].toolType = MotionEvent.TOOL_TYPE_FINGER;
			at[i] = new MotionEvent.PointerCoords();
			at[i].x = xy[2 * i];
			at[i].y = xy[2 * i + 1];
		}
		long now = SystemClock.uptimeMillis();
		MotionEvent event = MotionEvent.obtain(now, now, action, count, ids, at, 0, 0, 1, 1, 0, 0, InputDevice.SOURCE_TOUCHSCREEN, 0);
		activity.getWindow().getDecorView().dispatchTouchEvent(event);
		// frames until the overlay's touch thread has taken the event, then the state it left is
		// there for a while (the PC is sent the state at the display's rate)
		app.touch.TouchDispatcher touches = ControlLayout.editor.slotTable;
		boolean taken = false;
		for (int wait = 0; wait < 50 && !taken; wait++) {
			frames(1);
			taken = true;
			for (int i = 0; i < 16; i++) {
				taken &= touches.targets[i] == ControlLayout.editor.slots[i] && touches.lastPos[2 * i] == touches.touchPos[2 * i]
						&& touches.lastPos[2 * i + 1] == touches.touchPos[2 * i + 1];
			}
		}
		sleep(40);
	}

	static void sleep(long ms) {
		try {
			Thread.sleep(ms);
		} catch (InterruptedException e) {
			throw new AssertionError(e);
		}
	}

	/** Runs n frames, each one until the overlay's touch thread has gone through it. */
	public static void frames(int n) {
		app.touch.TouchDispatcher touches = ControlLayout.editor.slotTable;
		for (int i = 0; i < n; i++) {
			int frame = touches.frameCounter;
			idle(16);
			for (int wait = 0; wait < 50 && touches.frameCounter == frame; wait++) sleep(2);
		}
	}

	/** The middle of a control's touch area, from the sprite the layout built for its handle. */
	public float[] center(int handle) {
		TouchTarget target = (TouchTarget) ControlLayout.editor.sprites.get(handle);
		for (int i = 0; i < target.cellSizes.length; i += 2) {
			if (target.cellSizes[i] > 0) {
				return new float[] {target.position[0] + target.cellStarts[i] + target.cellSizes[i] / 2f,
						target.position[1] + target.cellStarts[i + 1] + target.cellSizes[i + 1] / 2f};
			}
		}
		throw new AssertionError("no touch area for handle " + handle);
	}

	/** Frames for a tenth of a second, as long as a finger rests in a tap. */
	public static void hold() {
		for (long end = System.currentTimeMillis() + 100; System.currentTimeMillis() < end; ) frames(1);
	}

	public void tap(int handle) throws InterruptedException {
		float[] c = center(handle);
		touch(MotionEvent.ACTION_DOWN, c[0], c[1]);
		hold();
		touch(MotionEvent.ACTION_UP, c[0], c[1]);
	}

	/** The handle of a desktop panel slot in the panel shown (the panels differ by orientation). */
	public int slot(int item) {
		app.remote.LayoutManager layouts = ARC2.layoutManager;
		for (DesktopControlPanel panel : new DesktopControlPanel[] {layouts.primaryControls, layouts.secondaryControls, layouts.tertiaryControls}) {
			if (panel.visible && panel.itemSlots[item] >= 0) return (Integer) panel.children.get(panel.itemSlots[item]);
		}
		throw new AssertionError("no slot " + item);
	}

	/** The layout screen, from the slide menu's Layouts item (the desktop panel's menu slot opens the menu). */
	public LayoutSelectionFragment openLayouts() throws Exception {
		tap(slot(0));
		runUntil(() -> activity.slideMenu.menuShown);
		activity.findViewById(R.id.menu_item_layouts).performClick();
		idle(100);
		return (LayoutSelectionFragment) PageManager.findPage(ScreenType.LAYOUT_SELECTION);
	}

	/** Game mode, with the desktop panel's slot: the current layout is built for it. */
	public ControlLayout gameMode() throws Exception {
		tap(slot(3));
		runUntil(() -> !ARC2.layoutManager.layoutShown && ControlLayout.editor.surface.getVisibility() == android.view.View.VISIBLE);
		idle(100);  // the layout is built again once the overlay is back
		frames(2);
		return ARC2.layoutManager.currentLayout;
	}

	/** The input states the PC received (messages are its other records), in order. */
	public List<ByteBuffer> states() {
		List<ByteBuffer> states = new ArrayList<>();
		synchronized (host.inputs) {
			for (byte[] b : host.inputs) {
				if (b.length > 62 && b[0] == 0) states.add(ByteBuffer.wrap(b));
			}
		}
		return states;
	}

	/** Whether key is down (1) or up (0) in each input state received, changes only. */
	public String keyStates(int key) {
		StringBuilder s = new StringBuilder();
		for (ByteBuffer b : states()) {
			char down = (b.getLong(8 + key / 64 * 8) & (1L << (key % 64))) != 0 ? '1' : '0';
			if (s.length() == 0 || s.charAt(s.length() - 1) != down) s.append(down);
		}
		return s.toString();
	}

	/** The mouse channel of each input state received (type, then sequence and length), changes only. */
	public List<String> mouse() {
		List<String> moves = new ArrayList<>();
		for (ByteBuffer b : states()) {
			String m = b.get(56) + " " + b.getShort(58) + " " + b.getShort(60);
			if (moves.isEmpty() || !moves.get(moves.size() - 1).equals(m)) moves.add(m);
		}
		return moves;
	}
}
