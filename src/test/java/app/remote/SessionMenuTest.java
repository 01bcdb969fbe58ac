package app.remote;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.os.SystemClock;
import android.view.InputDevice;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.rennezo.alrevel.ARC2;
import com.rennezo.alrevel.R;

import java.util.concurrent.Callable;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaCodec;

import app.controls.ControlLayout;
import app.controls.DesktopControlPanel;
import app.layouteditor.AvSettingsScreen;
import app.layouteditor.FavoritesScreen;
import app.layouteditor.GeneralSettingsMenu;
import app.layouteditor.LoginScreen;
import app.layouteditor.PageManager;
import app.layouteditor.PcListFragment;
import app.layouteditor.ScreenType;
import app.touch.RenderView;
import app.touch.TouchTarget;
import stand.AccountServer;
import stand.AndroidKeyStoreProvider;
import stand.DisplaySurface;
import stand.RelayHost;

/**
 * The in-session menu and its commands, in a session with the stand-in host PC, which has two
 * displays, takes multitouch and offers two resolutions.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {DisplaySurface.class, DisplaySurface.Gl.class})
public class SessionMenuTest {
	ActivityController<ARC2> controller;
	ARC2 activity;
	AccountServer server;
	AccountServer.Pc office;
	RelayHost host;

	static void idle(long ms) {
		shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(ms));
	}

	static void runUntil(Callable<Boolean> condition) throws Exception {
		for (int i = 0; i < 200; i++) {
			idle(100);
			if (condition.call()) {
				return;
			}
			Thread.sleep(50);
		}
		throw new AssertionError("timed out");
	}

	@Before
	public void setUp() throws Exception {
		app.controls.LiveSession.addDecoders();
		office = new AccountServer.Pc("Office PC", "ABCDEFGHIJKLMN");
		server = new AccountServer().addUser("demo@example.com", "demo", office).start();
		// no key exchange: the stream key is the bytes of the PC's key text, the IV zero
		host = new RelayHost(office.key.getBytes(), new byte[16]).start();
		host.tokens = server.tokens.keySet();
		host.resolutions = new short[] {1280, 720, 1920, 1080};
		host.displays = 2;
		host.multitouch = true;
		server.relayAddr = host.address();
		// the PC's addresses lead to the stand-in host (a direct connection over UDP)
		office.privateAddr = office.publicAddr = "127.0.0.1:" + host.udpPort();
		app.core.AppHolder.serverUrl = server.baseUrl();
		// a device with picture-in-picture
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).setSystemFeature(PackageManager.FEATURE_PICTURE_IN_PICTURE, true);
		AndroidKeyStoreProvider.install();
		org.robolectric.shadows.ShadowChoreographer.setPaused(true);
		start();
	}

	/** Launches ARC2 (again: a restart) and waits for the login screen. */
	void start() throws Exception {
		controller = Robolectric.buildActivity(ARC2.class).setup();
		activity = controller.get();
		runUntil(() -> PageManager.isPageActive(ScreenType.LOGIN));
		// a first start shows the tutorial as well; the user closes it
		if (PageManager.isPageActive(ScreenType.TUTORIAL)) {
			activity.findViewById(R.id.imageView_tutorial_close_page).performClick();
		}
	}

	@After
	public void tearDown() throws Exception {
		app.controls.LiveSession.endSession(activity, host, server);
	}

	/** Signs in on the login screen: the PC list shows the PC. */
	ListView login() throws Exception {
		LoginScreen login = (LoginScreen) PageManager.findPage(ScreenType.LOGIN);
		login.usernameField.setText("demo@example.com");
		login.passwordField.setText("demo");
		login.loginButton.performClick();
		ListView pcs = activity.pcListLayout.findViewById(R.id.listView_pclist);
		runUntil(() -> PageManager.isPageActive(ScreenType.PCLIST) && pcs.getAdapter() != null && pcs.getAdapter().getCount() == 1);
		idle(1000);
		return pcs;
	}

	/** Signs in and taps the PC in the list: a session with the stand-in host. */
	void startSession() throws Exception {
		shadowOf(login()).performItemClick(0);
		// StreamStarter has sent the session config and shown the default layout, and the host's
		// display (its resolution in use) is shown
		AvSettingsScreen av = (AvSettingsScreen) PageManager.findPage(ScreenType.AVSETTINGS);
		runUntil(() -> received(25) != null && ARC2.layoutManager.currentLayout != null
				&& "1280x720".equals(text(av.view, R.id.textView_avsettings_change_pc_resolution_value)));
		// the PC's first pictures
		host.sendStream();
		runUntil(() -> remote.display.DecoderGlobals.viewport.videoWidth > 0);
		idle(100);
	}

	/** Opens the slide menu and taps its item. */
	void tapMenuItem(int id) throws Exception {
		openMenu();
		activity.findViewById(id).performClick();
		idle(50);
	}

	/**
	 * Touches the desktop panel's item (DesktopControlPanel.registerItem's type) through the
	 * activity's window and holds it until done holds.
	 */
	void touchSlot(int item, Callable<Boolean> done) throws Exception {
		// the panel of the orientation (landscape: the primary one)
		DesktopControlPanel panel = ARC2.layoutManager.primaryControls.visible ? ARC2.layoutManager.primaryControls : ARC2.layoutManager.tertiaryControls;
		touch((Integer) panel.children.get(panel.itemSlots[item]), done);
	}

	/** Touches the overlay sprite of a control's handle through the activity's window and holds it until done holds. */
	void touch(int handle, Callable<Boolean> done) throws Exception {
		// the overlay shows the control (game mode builds its layout once the overlay is back)
		runUntil(() -> ControlLayout.editor.sprites.get(handle) != null && ControlLayout.editor.surface.getVisibility() == View.VISIBLE);
		app.controls.LiveSession.frames(2);
		TouchTarget target = (TouchTarget) ControlLayout.editor.sprites.get(handle);
		RenderView surface = ControlLayout.editor.surface;
		int[] at = new int[2];
		surface.getLocationInWindow(at);
		float x = at[0] + (target.position[0] + target.size[0] / 2f) / surface.renderer.zoom + surface.renderer.scroll[0] - surface.renderer.focus[0];
		float y = at[1] + (target.position[1] + target.size[1] / 2f) / surface.renderer.zoom + surface.renderer.scroll[1] - surface.renderer.focus[1];
		long down = SystemClock.uptimeMillis();
		for (int action : new int[] {MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP}) {
			MotionEvent event = MotionEvent.obtain(down, SystemClock.uptimeMillis(), action, x, y, 0);
			event.setSource(InputDevice.SOURCE_TOUCHSCREEN);
			activity.getWindow().getDecorView().dispatchTouchEvent(event);
			if (action == MotionEvent.ACTION_DOWN) {
				runUntil(done);
			}
		}
		// the overlay's touch thread has taken the release too
		app.controls.LiveSession.frames(2);
		idle(100);
	}

	/**
	 * Opens the slide menu: in desktop mode with the desktop panel's menu slot, in game mode with
	 * the layout's menu button (a flip ToggleControl, mode 1).
	 */
	void openMenu() throws Exception {
		if (ARC2.layoutManager.layoutShown) {
			touchSlot(0, () -> activity.slideMenu.menuShown);
			return;
		}
		// game mode builds its layout again once the overlay is back (UiActionRunnable 9, 50 ms later)
		runUntil(() -> ControlLayout.editor.surface.getVisibility() == View.VISIBLE);
		idle(100);
		for (Object control : ARC2.layoutManager.currentLayout.items) {
			if (control instanceof app.controls.ToggleControl && ((app.controls.ToggleControl) control).mode == 1) {
				touch(((app.controls.ToggleControl) control).handle, () -> activity.slideMenu.menuShown);
				return;
			}
		}
		throw new AssertionError("no menu button");
	}

	static String text(View root, int id) {
		return ((TextView) root.findViewById(id)).getText().toString();
	}

	String text(int id) {
		return text(activity.getWindow().getDecorView(), id);
	}

	/** A message the host PC received whose first byte (the packet type) is type. */
	byte[] received(int type) {
		synchronized (host.inputs) {
			for (int i = host.inputs.size() - 1; i >= 0; i--) {
				byte[] b = host.inputs.get(i);
				if (b.length > 0 && (b[0] & 0xff) == type) {
					return b;
				}
			}
		}
		return null;
	}

	/** The PC's settings screen, from the gear of its row in the PC list and the sheet's Settings. */
	AvSettingsScreen openAvSettings() {
		ListView pcs = activity.pcListLayout.findViewById(R.id.listView_pclist);
		pcs.getAdapter().getView(0, null, pcs).findViewById(R.id.image_pc_list_settings).performClick();
		((PcListFragment) PageManager.findPage(ScreenType.PCLIST)).deviceMenu.settingsButton.performClick();
		assertTrue(PageManager.isPageActive(ScreenType.AVSETTINGS));
		return (AvSettingsScreen) PageManager.findPage(ScreenType.AVSETTINGS);
	}

	@Test
	public void theDesktopPanelsMenuSlotOpensTheMenu() throws Exception {
		startSession();
		openMenu();
		assertEquals("Office PC", text(R.id.textView_slidemenu_pc_name));
		// a tap beside the menu closes it
		activity.findViewById(R.id.overlay).performClick();
		assertFalse(activity.slideMenu.menuShown);
		// and the keys panel under it takes touches again
		assertTrue(activity.findViewById(R.id.button_special_keys_esc).isEnabled());
	}

	@Test
	public void informationShowsThePcTheConnectionTimeAndTheDataUsed() throws Exception {
		startSession();
		tapMenuItem(R.id.menu_item_information);
		assertTrue(PageManager.isPageActive(ScreenType.INFO));
		assertFalse(activity.slideMenu.menuShown);
		assertEquals("Office PC", text(R.id.info_textView_pcname_value));
		assertEquals("demo@example.com", text(R.id.info_textView_username_value));
		// the one-second tick fills in and keeps up to date the connection timer and the data used
		runUntil(() -> text(R.id.info_textView_connectiontime_value).matches("0:00:0[1-9]"));
		assertTrue(text(R.id.info_textView_mobilenetusage_value).matches("\\d+MB"));
	}

	@Test
	public void multitouchItemTurnsMultitouchModeOn() throws Exception {
		startSession();
		// the PC takes multitouch, so the menu offers it
		openMenu();
		View item = activity.findViewById(R.id.menu_item_multitouch_mode);
		assertEquals(activity.getString(R.string.menu_item_multitouch_mode), text(item, R.id.textView_slidemenu_item_label));
		item.performClick();
		idle(50);
		assertFalse(activity.slideMenu.menuShown);
		openMenu();
		item = activity.findViewById(R.id.menu_item_multitouch_mode);
		assertEquals(activity.getString(R.string.menu_item_touchpad_mode), text(item, R.id.textView_slidemenu_item_label));
	}

	@Test
	public void switchModeTogglesBetweenDesktopAndGameMode() throws Exception {
		startSession();
		assertTrue(ARC2.layoutManager.layoutShown);  // a session starts in desktop mode
		tapMenuItem(R.id.menu_item_switch_mode);
		assertFalse(activity.slideMenu.menuShown);
		assertFalse(ARC2.layoutManager.layoutShown);
		assertTrue(activity.keysEnabled);
		tapMenuItem(R.id.menu_item_switch_mode);
		assertTrue(ARC2.layoutManager.layoutShown);
		assertFalse(activity.keysEnabled);
	}

	@Test
	public void layoutsItemOpensTheLayoutSelection() throws Exception {
		startSession();
		tapMenuItem(R.id.menu_item_layouts);
		assertTrue(PageManager.isPageActive(ScreenType.LAYOUT_SELECTION));
		assertFalse(activity.slideMenu.menuShown);
	}

	@Test
	public void disconnectEndsTheSessionAndReturnsToThePcList() throws Exception {
		startSession();
		tapMenuItem(R.id.menu_item_disconnect);
		runUntil(() -> !RemoteSession.instance.isConnected() && !activity.slideMenu.menuShown);
		assertFalse(activity.sessionActive);
		assertFalse(activity.streamStarted);
		assertTrue(PageManager.isPageActive(ScreenType.PCLIST));
	}

	@Test
	public void exitItemAsksAndEndsTheActivity() throws Exception {
		startSession();
		tapMenuItem(R.id.menu_item_exit);
		assertFalse(activity.slideMenu.menuShown);
		AlertDialog exit = (AlertDialog) ShadowDialog.getLatestDialog();
		exit.findViewById(R.id.textView_dialog_exit_app_ok).performClick();
		runUntil(() -> activity.isFinishing());
	}

	/** A built-in mono audio device (Robolectric's builder leaves its channel lists unset). */
	static android.media.AudioDeviceInfo device(int type) {
		android.media.AudioDeviceInfo device = org.robolectric.shadows.AudioDeviceInfoBuilder.newBuilder().setType(type).build();
		Object port = org.robolectric.util.ReflectionHelpers.getField(device, "mPort");
		org.robolectric.util.ReflectionHelpers.setField(android.media.AudioPort.class, port, "mChannelMasks", new int[] {android.media.AudioFormat.CHANNEL_OUT_MONO});
		org.robolectric.util.ReflectionHelpers.setField(android.media.AudioPort.class, port, "mChannelIndexMasks", new int[0]);
		return device;
	}

	@Test
	public void voiceChatSendsTheMicrophonesAudioToThePcWithoutGoingToPictureInPicture() throws Exception {
		// an AAC encoder taking a twentieth of a second of the microphone's PCM per buffer
		ShadowMediaCodec.addEncoder("audio/mp4a-latm", new ShadowMediaCodec.CodecConfig(4410, 1 << 10, (in, out) -> {
			in.position(in.limit());
			out.put(new byte[100]);
		}));
		// a phone's earpiece and speaker, the earpiece in use for calls (Robolectric has none)
		android.media.AudioManager audio = (android.media.AudioManager) activity.getSystemService(android.content.Context.AUDIO_SERVICE);
		android.media.AudioDeviceInfo earpiece = device(android.media.AudioDeviceInfo.TYPE_BUILTIN_EARPIECE);
		shadowOf(audio).setAvailableCommunicationDevices(java.util.Arrays.asList(earpiece, device(android.media.AudioDeviceInfo.TYPE_BUILTIN_SPEAKER)));
		audio.setCommunicationDevice(earpiece);
		startSession();
		// without the record permission the item is greyed out
		openMenu();
		assertFalse(activity.findViewById(R.id.menu_item_voice_chat).isEnabled());
		activity.findViewById(R.id.overlay).performClick();

		shadowOf(activity.getApplication()).grantPermissions("android.permission.RECORD_AUDIO", "android.permission.MODIFY_AUDIO_SETTINGS");
		tapMenuItem(R.id.menu_item_voice_chat);
		assertNotNull(activity.voiceChat);
		// the microphone's AAC frames (ADTS header FF F9 after 16 reserved bytes) reach the PC
		runUntil(() -> {
			synchronized (host.inputs) {
				for (byte[] b : host.inputs) {
					if (b.length > 17 && (b[16] & 0xff) == 0xFF && (b[17] & 0xff) == 0xF9) return true;
				}
			}
			return false;
		});
		tapMenuItem(R.id.menu_item_voice_chat);
		assertEquals(null, activity.voiceChat);
		assertFalse(activity.isInPictureInPictureMode());
	}

	@Test
	public void leavingTheAppDuringAStreamEntersPictureInPicture() throws Exception {
		startSession();
		assertFalse(activity.isInPictureInPictureMode());
		controller.userLeaving();
		assertTrue(activity.isInPictureInPictureMode());
	}

	@Test
	public void theMicrophoneSwitchIsReadBackAfterARestart() throws Exception {
		shadowOf(activity.getApplication()).grantPermissions("android.permission.RECORD_AUDIO", "android.permission.MODIFY_AUDIO_SETTINGS");
		GeneralSettingsMenu general = openGeneralSettings();
		assertFalse(general.captureMicrophoneSwitch.isChecked());
		general.captureMicrophoneSwitch.performClick();
		assertFalse(activity.isInPictureInPictureMode());
		start();
		general = openGeneralSettings();
		assertTrue(general.captureMicrophoneSwitch.isChecked());
		general.captureMicrophoneSwitch.performClick();  // off again for the tests after this one
	}

	/** Signs in and opens the general settings from the user menu of the PC list. */
	GeneralSettingsMenu openGeneralSettings() throws Exception {
		login();
		((PcListFragment) PageManager.findPage(ScreenType.PCLIST)).userMenuLayout.performClick();
		shadowOf((ListView) ShadowDialog.getLatestDialog().findViewById(R.id.listView_usermenu_commands)).performItemClick(2);
		assertTrue(PageManager.isPageActive(ScreenType.GENERAL_SETTINGS));
		return (GeneralSettingsMenu) PageManager.findPage(ScreenType.GENERAL_SETTINGS);
	}

	@Test
	public void theFavouritesSlotListsThePcsGamesAndAppsAndLaunchesOne() throws Exception {
		android.graphics.Bitmap icon = android.graphics.Bitmap.createBitmap(4, 4, android.graphics.Bitmap.Config.ARGB_8888);
		java.io.ByteArrayOutputStream png = new java.io.ByteArrayOutputStream();
		icon.compress(android.graphics.Bitmap.CompressFormat.PNG, 100, png);
		String iconText = java.util.Base64.getEncoder().encodeToString(png.toByteArray());
		office.shortcuts.put(new org.json.JSONObject().put("id", "s1").put("name", "Solitaire").put("path", "C:\\Games\\Solitaire.exe")
				.put("type", "game").put("icon_serialized", iconText));
		office.shortcuts.put(new org.json.JSONObject().put("id", "s2").put("name", "Notepad").put("path", "C:\\Windows\\notepad.exe")
				.put("type", "app").put("icon_serialized", iconText));
		startSession();
		FavoritesScreen favourites = (FavoritesScreen) PageManager.findPage(ScreenType.FAVORITES);
		touchSlot(6, () -> PageManager.isPageActive(ScreenType.FAVORITES));
		runUntil(() -> favourites.listView.getAdapter() != null && favourites.listView.getAdapter().getCount() == 1);
		favourites.appsToggle.performClick();
		assertEquals(1, favourites.listView.getAdapter().getCount());
		favourites.gamesToggle.performClick();

		shadowOf(favourites.listView).performItemClick(0);
		runUntil(() -> received(12) != null);
		byte[] launch = received(12);
		assertEquals("C:\\Games\\Solitaire.exe", new String(launch, 3, launch.length - 3, java.nio.charset.StandardCharsets.UTF_8));
		assertFalse(PageManager.isPageActive(ScreenType.FAVORITES));
		assertTrue(org.robolectric.shadows.ShadowToast.getTextOfLatestToast().endsWith(" Solitaire"));
	}

	@Test
	public void theMonitorSlotSwitchesThePcsDisplay() throws Exception {
		startSession();
		touchSlot(5, () -> received(22) != null);
		assertEquals("[22, 0, 0]", java.util.Arrays.toString(received(22)));
	}

	@Test
	@Config(qualifiers = "w800dp-h400dp-land-xxhdpi")  // a 2400x1200 phone
	public void aPcResolutionPickedIsSentToThePcWhichThenUsesIt() throws Exception {
		startSession();
		AvSettingsScreen av = openAvSettings();
		assertTrue(av.pcResolutionLayout.isEnabled());
		av.pcResolutionLayout.performClick();
		AlertDialog picker = (AlertDialog) ShadowDialog.getLatestDialog();
		shadowOf((ListView) picker.findViewById(R.id.listView_pcresolutions)).performItemClick(1);
		runUntil(() -> received(17) != null);
		// type 17, a 4-byte body: width 1920 and height 1080, little-endian
		assertEquals("[17, 4, 0, -128, 7, 56, 4]", java.util.Arrays.toString(received(17)));
		assertFalse(picker.isShowing());
		// the PC reports the resolution it now uses
		runUntil(() -> "1920x1080".equals(text(av.view, R.id.textView_avsettings_change_pc_resolution_value)));
	}

	@Test
	public void thePcsDisplayOffSwitchSendsTheNewSettingsToThePc() throws Exception {
		startSession();
		byte[] before = received(25);
		int count = host.inputs.size();
		AvSettingsScreen av = openAvSettings();
		assertFalse(av.displaySwitch.isChecked());
		av.displaySwitch.performClick();
		assertTrue(AppHolder.settings.getBoolean(3));
		// SendCommandTask 1 restarts the stream: the PC gets the session config again with the change
		// (byte 23 is the one setting 3, display off, goes into)
		runUntil(() -> host.inputs.size() > count && received(25)[23] != before[23]);
	}

	@Test
	public void theUserMenuSheetLocksThePcAndSendsCtrlAltDel() throws Exception {
		startSession();
		openMenu();
		activity.slideMenu.userMenuLayout.performClick();
		android.app.Dialog sheet = ShadowDialog.getLatestDialog();
		assertTrue(sheet instanceof app.sheet.MenuDialog && sheet.isShowing());
		ListView commands = sheet.findViewById(R.id.listView_usermenu_commands);
		shadowOf(commands).performItemClick(3);  // lock PC
		assertFalse(sheet.isShowing());
		runUntil(() -> received(20) != null);
		assertEquals("[20, 1, 0, 0]", java.util.Arrays.toString(received(20)));

		activity.slideMenu.userMenuLayout.performClick();
		sheet = ShadowDialog.getLatestDialog();
		shadowOf((ListView) sheet.findViewById(R.id.listView_usermenu_commands)).performItemClick(4);  // Ctrl+Alt+Del
		runUntil(() -> received(20)[3] == 3);
	}

	@Test
	public void commandsWhileNotConnectedReachNothing() throws Exception {
		startSession();
		tapMenuItem(R.id.menu_item_disconnect);
		runUntil(() -> !RemoteSession.instance.isConnected());
		// what the client sent before the close may still be on its way to the host
		int count;
		do {
			count = host.inputs.size();
			Thread.sleep(300);
			idle(100);
		} while (count != host.inputs.size());
		app.relay.StringMessage launch = new app.relay.StringMessage();
		launch.type = 12;
		launch.text = "C:\\Games\\Solitaire.exe";
		assertEquals(-1, RemoteSession.instance.session.send(launch));
		// the AV settings' PC switches and resolution row are inert while disconnected
		AvSettingsScreen av = openAvSettings();
		assertFalse(av.pcResolutionLayout.isEnabled());
		av.displaySwitch.performClick();
		Thread.sleep(300);
		idle(100);
		assertEquals(count, host.inputs.size());
		assertFalse(activity.sessionActive);
	}
}
