package app.remote;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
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
import org.robolectric.shadows.ShadowMediaCodec;

import app.layouteditor.LoginScreen;
import app.layouteditor.PageManager;
import app.layouteditor.ScreenType;
import stand.AccountServer;
import stand.AndroidKeyStoreProvider;
import stand.RelayHost;

/** The in-session menu and its commands, in a session with the stand-in host PC. */
@RunWith(RobolectricTestRunner.class)
public class SessionMenuTest {
	ARC2 activity;
	AccountServer server;
	AccountServer.Pc office;
	RelayHost host;

	static void runUntil(Callable<Boolean> condition) throws Exception {
		for (int i = 0; i < 200; i++) {
			shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(100));
			if (condition.call()) {
				return;
			}
			Thread.sleep(50);
		}
		throw new AssertionError("timed out");
	}

	@Before
	public void setUp() throws Exception {
		ShadowMediaCodec.addDecoder("video/avc", new ShadowMediaCodec.CodecConfig(1 << 20, 1 << 10, (in, out) -> in.position(in.limit())));
		ShadowMediaCodec.addDecoder("audio/mp4a-latm", new ShadowMediaCodec.CodecConfig(1 << 16, 1 << 12, (in, out) -> {
			in.position(in.limit());
			out.put(new byte[256]);
		}));
		office = new AccountServer.Pc("Office PC", "ABCDEFGHIJKLMN");
		server = new AccountServer().addUser("demo@example.com", "demo", office).start();
		// no key exchange: the stream key is the bytes of the PC's key text, the IV zero
		host = new RelayHost(office.key.getBytes(), new byte[16]).start();
		host.tokens = server.tokens.keySet();
		server.relayAddr = host.address();
		// the PC's addresses lead to the stand-in host (a direct connection over UDP)
		office.privateAddr = office.publicAddr = "127.0.0.1:" + host.udpPort();
		app.core.AppHolder.serverUrl = server.baseUrl();
		AndroidKeyStoreProvider.install();
		org.robolectric.shadows.ShadowChoreographer.setPaused(true);
		activity = Robolectric.buildActivity(ARC2.class).setup().get();
		PrefsStore.appInstance = activity;
	}

	@After
	public void tearDown() throws Exception {
		RemoteSession.instance.disconnect();
		host.close();
		// the account session's socket closes before the server does, so its close reaches no later test
		app.relay.RelayClient signalling = app.remote.RemoteSession.instance.session.session;
		signalling.disconnect();
		if (signalling.socket != null && signalling.socket.thread != null) signalling.socket.thread.join(3000);
		server.close();
		app.core.AppHolder.serverUrl = null;
	}

	/** Signs in on the login screen and taps the PC in the list: a session with the stand-in host. */
	void startSession() throws Exception {
		runUntil(() -> PageManager.isPageActive(ScreenType.LOGIN));
		LoginScreen login = (LoginScreen) PageManager.findPage(ScreenType.LOGIN);
		login.usernameField.setText("demo@example.com");
		login.passwordField.setText("demo");
		login.loginButton.performClick();
		ListView pcs = activity.pcListLayout.findViewById(R.id.listView_pclist);
		runUntil(() -> PageManager.isPageActive(ScreenType.PCLIST) && pcs.getAdapter() != null && pcs.getAdapter().getCount() == 1);
		shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(1000));
		ARC2.settings.needsRefresh = false;
		shadowOf(pcs).performItemClick(0);
		// StreamStarter has sent the session config and finished setting the session up
		runUntil(() -> activity.streamStarted && received(25) != null && ARC2.settings.needsRefresh);
		shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(100));
	}

	/** Opens the slide menu and taps its item. */
	void tapMenuItem(int id) {
		activity.showMenu(false);
		activity.findViewById(id).performClick();
		shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(50));
	}

	String text(int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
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
		RemoteSession.instance.session.timestamp -= 65_000;
		runUntil(() -> text(R.id.info_textView_connectiontime_value).startsWith("0:01:0"));
		assertTrue(text(R.id.info_textView_mobilenetusage_value).matches("\\d+MB"));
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

	/** A built-in mono audio device (Robolectric's builder leaves its channel lists unset). */
	static android.media.AudioDeviceInfo device(int type) {
		android.media.AudioDeviceInfo device = org.robolectric.shadows.AudioDeviceInfoBuilder.newBuilder().setType(type).build();
		Object port = org.robolectric.util.ReflectionHelpers.getField(device, "mPort");
		org.robolectric.util.ReflectionHelpers.setField(android.media.AudioPort.class, port, "mChannelMasks", new int[] {android.media.AudioFormat.CHANNEL_OUT_MONO});
		org.robolectric.util.ReflectionHelpers.setField(android.media.AudioPort.class, port, "mChannelIndexMasks", new int[0]);
		return device;
	}

	@Test
	public void voiceChatAsksForTheMicrophoneThenSendsItsAudioToThePc() throws Exception {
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
		// without the record permission the item is greyed out and its handler asks for it
		activity.showMenu(false);
		assertFalse(activity.findViewById(R.id.menu_item_voice_chat).isEnabled());
		activity.onMenuItemSelected(R.id.menu_item_voice_chat);
		assertEquals("android.permission.RECORD_AUDIO", shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);
		assertEquals(null, activity.voiceChat);
		activity.setMenuVisible(false);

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
	}

	@Test
	public void aFavouriteTappedIsLaunchedOnThePc() throws Exception {
		android.graphics.Bitmap icon = android.graphics.Bitmap.createBitmap(4, 4, android.graphics.Bitmap.Config.ARGB_8888);
		java.io.ByteArrayOutputStream png = new java.io.ByteArrayOutputStream();
		icon.compress(android.graphics.Bitmap.CompressFormat.PNG, 100, png);
		String iconText = java.util.Base64.getEncoder().encodeToString(png.toByteArray());
		office.shortcuts.put(new org.json.JSONObject().put("id", "s1").put("name", "Solitaire").put("path", "C:\\Games\\Solitaire.exe")
				.put("type", "game").put("icon_serialized", iconText));
		office.shortcuts.put(new org.json.JSONObject().put("id", "s2").put("name", "Notepad").put("path", "C:\\Windows\\notepad.exe")
				.put("type", "app").put("icon_serialized", iconText));
		startSession();
		// the desktop panel's favourites item runs UiActionTask2 8
		activity.runOnUiThread(new UiActionTask2(activity, 8));
		app.layouteditor.FavoritesScreen favourites = (app.layouteditor.FavoritesScreen) PageManager.findPage(ScreenType.FAVORITES);
		runUntil(() -> favourites.listView.getAdapter() != null && favourites.listView.getAdapter().getCount() == 1);
		assertTrue(PageManager.isPageActive(ScreenType.FAVORITES));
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
	public void thePcsDisplayOffSwitchSendsTheNewSettingsToThePc() throws Exception {
		startSession();
		byte[] before = received(25);
		int count = host.inputs.size();
		PageManager.pausePage(ScreenType.AVSETTINGS);
		app.layouteditor.AvSettingsScreen av = (app.layouteditor.AvSettingsScreen) PageManager.findPage(ScreenType.AVSETTINGS);
		assertFalse(av.displaySwitch.isChecked());
		av.displaySwitch.performClick();
		assertTrue(AppHolder.settings.getBoolean(3));
		// SendCommandTask 1 restarts the stream: the PC gets the session config again with the change
		// (byte 23 is the one setting 3, display off, goes into)
		runUntil(() -> host.inputs.size() > count && received(25)[23] != before[23]);
	}

	@Test
	@org.robolectric.annotation.Config(qualifiers = "w800dp-h400dp-land-xxhdpi")  // a 2400x1200 phone
	public void aPcResolutionPickedIsSentToThePc() throws Exception {
		startSession();
		// the resolutions the PC offers, width/height pairs
		java.util.Collections.addAll(RemoteSession.instance.serverIds, (short) 1920, (short) 1080, (short) 1280, (short) 720);
		PageManager.pausePage(ScreenType.AVSETTINGS);
		app.layouteditor.AvSettingsScreen av = (app.layouteditor.AvSettingsScreen) PageManager.findPage(ScreenType.AVSETTINGS);
		assertTrue(av.pcResolutionLayout.isEnabled());
		av.pcResolutionLayout.performClick();
		android.app.AlertDialog picker = (android.app.AlertDialog) org.robolectric.shadows.ShadowDialog.getLatestDialog();
		ListView list = picker.findViewById(R.id.listView_pcresolutions);
		shadowOf(list).performItemClick(1);
		runUntil(() -> received(17) != null);
		// type 17, a 4-byte body: width 1280 and height 720, little-endian
		assertEquals("[17, 4, 0, 0, 5, -48, 2]", java.util.Arrays.toString(received(17)));
		assertFalse(picker.isShowing());
	}

	@Test
	public void theUserMenuSheetLocksThePcAndSendsCtrlAltDel() throws Exception {
		startSession();
		activity.showMenu(false);
		activity.slideMenu.userMenuLayout.performClick();
		android.app.Dialog sheet = org.robolectric.shadows.ShadowDialog.getLatestDialog();
		assertTrue(sheet instanceof app.sheet.MenuDialog && sheet.isShowing());
		ListView commands = sheet.findViewById(R.id.listView_usermenu_commands);
		shadowOf(commands).performItemClick(3);  // lock PC
		assertFalse(sheet.isShowing());
		runUntil(() -> received(20) != null);
		assertEquals("[20, 1, 0, 0]", java.util.Arrays.toString(received(20)));

		activity.slideMenu.userMenuLayout.performClick();
		sheet = org.robolectric.shadows.ShadowDialog.getLatestDialog();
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
			shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(100));
		} while (count != host.inputs.size());
		app.relay.StringMessage launch = new app.relay.StringMessage();
		launch.type = 12;
		launch.text = "C:\\Games\\Solitaire.exe";
		RemoteSession.instance.sendCommand(launch);
		assertEquals(-1, RemoteSession.instance.session.send(launch));
		// the AV settings' PC switches and resolution row are inert while disconnected
		PageManager.pausePage(ScreenType.AVSETTINGS);
		app.layouteditor.AvSettingsScreen av = (app.layouteditor.AvSettingsScreen) PageManager.findPage(ScreenType.AVSETTINGS);
		assertFalse(av.pcResolutionLayout.isEnabled());
		av.displaySwitch.performClick();
		Thread.sleep(300);
		shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(100));
		assertEquals(count, host.inputs.size());
		assertFalse(activity.sessionActive);
	}
}
