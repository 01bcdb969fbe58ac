package app.layouteditor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.rennezo.alrevel.ARC2;
import com.rennezo.alrevel.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaCodec;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.concurrent.Callable;

import app.controls.ControlLayout;
import app.relay.SessionInfo;
import app.remote.AppHolder;
import app.remote.PrefsStore;
import app.remote.RemoteSession;
import stand.AccountServer;
import stand.AndroidKeyStoreProvider;
import stand.RelayHost;

/**
 * The AV settings and general settings screens: each change made on the screen is saved, read
 * back by a new activity (a restart) and used where the program uses it.
 */
@RunWith(RobolectricTestRunner.class)
public class SettingsScreensTest {
	private AccountServer server;
	private RelayHost host;
	private ARC2 activity;

	@Before
	public void startServers() throws Exception {
		ShadowMediaCodec.addDecoder("video/avc", new ShadowMediaCodec.CodecConfig(1 << 20, 1 << 10, (in, out) -> in.position(in.limit())));
		ShadowMediaCodec.addDecoder("audio/mp4a-latm", new ShadowMediaCodec.CodecConfig(1 << 16, 1 << 12, (in, out) -> in.position(in.limit())));
		AccountServer.Pc office = new AccountServer.Pc("Office PC", "ABCDEFGHIJKLMN");
		server = new AccountServer().addUser("demo@example.com", "demo", office).start();
		host = new RelayHost(office.key.getBytes(), new byte[16]).start();
		host.tokens = server.tokens.keySet();
		server.relayAddr = host.address();
		office.privateAddr = office.publicAddr = "127.0.0.1:" + host.udpPort();
		app.core.AppHolder.serverUrl = server.baseUrl();
	}

	@After
	public void stopServers() throws Exception {
		RemoteSession.instance.disconnect();
		host.close();
		app.controls.LiveSession.closeAccount(server);
	}

	private static void idle(long ms) {
		shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(ms));
	}

	private static void runUntil(Callable<Boolean> condition) throws Exception {
		for (int i = 0; i < 200; i++) {
			idle(100);
			if (condition.call()) {
				return;
			}
			Thread.sleep(50);
		}
		throw new AssertionError("timed out");
	}

	/** Starts the app (again: a restart) on Wi-Fi and signs in on the LOGIN screen, which shows the PC list. */
	private ARC2 start() throws Exception {
		AndroidKeyStoreProvider.install();
		org.robolectric.shadows.ShadowChoreographer.setPaused(true);
		activity = Robolectric.buildActivity(ARC2.class).setup().get();
		shadowOf(activity.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(
				NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
		runUntil(() -> PageManager.isPageActive(ScreenType.LOGIN));
		LoginScreen login = (LoginScreen) PageManager.findPage(ScreenType.LOGIN);
		login.usernameField.setText("demo@example.com");
		login.passwordField.setText("demo");
		login.loginButton.performClick();
		runUntil(() -> PageManager.isPageActive(ScreenType.PCLIST) && pcList().pcListView.getAdapter() != null);
		return activity;
	}

	private static PcListFragment pcList() {
		return (PcListFragment) PageManager.findPage(ScreenType.PCLIST);
	}

	/** Opens the AV settings of the PC from its context sheet on the PC list. */
	private static AvSettingsScreen openAvSettings() {
		ListView list = pcList().pcListView;
		list.getOnItemLongClickListener().onItemLongClick(list, list.getAdapter().getView(0, null, list), 0, 0);
		PcListFragment pcList = pcList();
		pcList.deviceMenu.settingsButton.performClick();
		assertTrue(PageManager.isPageActive(ScreenType.AVSETTINGS));
		return (AvSettingsScreen) PageManager.findPage(ScreenType.AVSETTINGS);
	}

	private static String text(View root, int id) {
		return ((TextView) root.findViewById(id)).getText().toString();
	}

	private static AlertDialog latestDialog() {
		return (AlertDialog) ShadowDialog.getLatestDialog();
	}

	/** Picks the row of the frame-rate list with this label. */
	private static void pickRate(String label) {
		ListView rates = (ListView) latestDialog().findViewById(R.id.listView_framerates);
		for (int i = 0; i < rates.getAdapter().getCount(); i++) {
			if (label.equals(((app.dialog.StringIntPair) rates.getAdapter().getItem(i)).first)) {
				shadowOf(rates).performItemClick(i);
				return;
			}
		}
		throw new AssertionError(label);
	}

	/** The session config (type 25) the host PC received. */
	private ByteBuffer sessionConfig() throws Exception {
		ByteBuffer[] config = new ByteBuffer[1];
		runUntil(() -> {
			synchronized (host.inputs) {
				for (byte[] input : host.inputs) {
					if (input[0] == 25) {
						config[0] = ByteBuffer.wrap(input).order(ByteOrder.LITTLE_ENDIAN);
					}
				}
			}
			return config[0] != null;
		});
		return config[0];
	}

	@Test
	public void avSettingsAreKeptAcrossARestartAndReachTheHost() throws Exception {
		start();
		AvSettingsScreen av = openAvSettings();
		av.wifiSizeLayout.performClick();
		latestDialog().findViewById(R.id.layout_resolution_list_480p).performClick();
		av.mobileSizeLayout.performClick();
		latestDialog().findViewById(R.id.layout_resolution_list_1080p).performClick();
		av.wifiFramerateLayout.performClick();
		pickRate("24 fps");
		av.mobileFramerateLayout.performClick();
		pickRate("25 fps");
		// a drag of the Wi-Fi bitrate bar to 4.0 Mbps, as the bar reports it
		av.onProgressChanged(av.wifiBitrateBar, 40, true);
		av.onStopTrackingTouch(av.wifiBitrateBar);
		av.forceConanSwitch.performClick();
		av.forceCompatSwitch.performClick();
		av.backButton.performClick();
		assertFalse(PageManager.isPageActive(ScreenType.AVSETTINGS));

		start();
		av = openAvSettings();
		assertEquals("480p", text(av.view, R.id.textView_video_size_wifi_value));
		assertEquals("1080p", text(av.view, R.id.textView_video_size_mobile_value));
		assertEquals("24", text(av.view, R.id.textView_video_framerate_wifi_value));
		assertEquals("25", text(av.view, R.id.textView_video_framerate_mobile_value));
		assertEquals("4.0 Mbps", text(av.view, R.id.textView_avsettings_max_wifi_bitrate_value));
		assertTrue(av.forceConanSwitch.isChecked());
		assertTrue(av.forceCompatSwitch.isChecked());
		av.backButton.performClick();

		// connecting to that PC (over Wi-Fi, through the relay the force switch asks for)
		idle(1000);
		shadowOf(pcList().pcListView).performItemClick(0);
		ByteBuffer config = sessionConfig();
		assertEquals(720, config.getShort(8));
		assertEquals(480, config.getShort(10));
		assertEquals(24, config.getShort(12));
		assertEquals(40, config.get(14));
		assertEquals(8, config.getInt(30) & 8);
		// the switches' settings live as long as the JVM: off again for the later tests
		av.forceConanSwitch.performClick();
		av.forceCompatSwitch.performClick();
		assertFalse(av.forceConanSwitch.isChecked() || av.forceCompatSwitch.isChecked());
	}

	@Test
	public void frameRatePickerIsLimitedByTheAccount() throws Exception {
		start();
		AvSettingsScreen av = openAvSettings();
		av.wifiFramerateLayout.performClick();
		ListView rates = (ListView) latestDialog().findViewById(R.id.listView_framerates);
		// the free plan allows 30 fps: 240 and 144 are not offered, faster rates are greyed
		assertEquals("120 fps", ((app.dialog.StringIntPair) rates.getAdapter().getItem(0)).first);
		View fast = rates.getAdapter().getView(1, null, rates);
		View allowed = rates.getAdapter().getView(3, null, rates);
		assertEquals("60 fps", text(fast, R.id.textView_framerates_item));
		assertFalse(fast.findViewById(R.id.textView_framerates_item).isEnabled());
		assertEquals("30 fps", text(allowed, R.id.textView_framerates_item));
		assertTrue(allowed.findViewById(R.id.textView_framerates_item).isEnabled());
		// the saved 60 fps is marked at the limit
		assertEquals(View.VISIBLE, allowed.findViewById(R.id.imageView_framerates_item).getVisibility());
	}

	/** Opens the general settings from the user menu of the PC list. */
	private static GeneralSettingsMenu openGeneralSettings() {
		idle(300);
		pcList().userMenuLayout.performClick();
		ListView commands = (ListView) ShadowDialog.getLatestDialog().findViewById(R.id.listView_usermenu_commands);
		shadowOf(commands).performItemClick(2);
		assertTrue(PageManager.isPageActive(ScreenType.GENERAL_SETTINGS));
		return (GeneralSettingsMenu) PageManager.findPage(ScreenType.GENERAL_SETTINGS);
	}

	@Test
	public void generalSettingsSwitchesAndSensitivityAreKeptAcrossARestart() throws Exception {
		start();
		GeneralSettingsMenu general = openGeneralSettings();
		androidx.appcompat.widget.SwitchCompat[] switches = {general.showTipsSwitch, general.hideNavbarSwitch,
				general.joyconMultiplayerSwitch, general.hapticFeedbackSwitch, general.forceHorizontalSwitch,
				general.p2pEcSwitch, general.autoShowKeyboardSwitch};
		boolean[] before = new boolean[switches.length];
		for (int i = 0; i < switches.length; i++) {
			before[i] = switches[i].isChecked();
			switches[i].performClick();
		}
		// a drag of the desktop sensitivity bar to the middle, as the bar reports it
		general.onProgressChanged(general.desktopSensitivitySeekBar, 50, true);
		general.onStopTrackingTouch(general.desktopSensitivitySeekBar);
		assertEquals(2.25f, ControlLayout.scale, 0.001f);
		general.backButton.performClick();

		start();
		general = openGeneralSettings();
		switches = new androidx.appcompat.widget.SwitchCompat[] {general.showTipsSwitch, general.hideNavbarSwitch,
				general.joyconMultiplayerSwitch, general.hapticFeedbackSwitch, general.forceHorizontalSwitch,
				general.p2pEcSwitch, general.autoShowKeyboardSwitch};
		for (int i = 0; i < switches.length; i++) {
			assertEquals("switch " + i, !before[i], switches[i].isChecked());
		}
		assertEquals(50, general.desktopSensitivitySeekBar.getProgress());
		assertEquals("2.2", general.desktopSensitivityValue.getText().toString());
	}

	@Test
	public void languagePickChangesTheTextsAndIsKept() throws Exception {
		start();
		GeneralSettingsMenu general = openGeneralSettings();
		assertEquals("None", text(general.view, R.id.textView_customport_value));
		general.languageLayout.performClick();
		ListView languages = (ListView) latestDialog().findViewById(R.id.listView_languagemenu_commands);
		shadowOf(languages).performItemClick(1);
		assertEquals("es", AppHolder.settings.getString(11));
		// the label names the language in the device's language
		String spanish = new java.util.Locale("es").getDisplayName();
		assertEquals(spanish.substring(0, 1).toUpperCase() + spanish.substring(1), text(general.view, R.id.textView_language_value));
		// texts set when a screen is shown come in the new language at once
		general.backButton.performClick();
		general = openGeneralSettings();
		assertEquals("Ninguno", text(general.view, R.id.textView_customport_value));

		// after a restart every screen is built in it
		start();
		general = openGeneralSettings();
		assertEquals("Ajustes generales", text(general.view, R.id.textView_menu_header_title));
		assertEquals("es", PrefsStore.defaultLanguage);

		// back to English (the first entry), which the later tests read
		general.languageLayout.performClick();
		shadowOf((ListView) latestDialog().findViewById(R.id.listView_languagemenu_commands)).performItemClick(0);
		assertEquals("en", AppHolder.settings.getString(11));
	}

	@Test
	public void preferredRelayIsStoredByHostAndShownByName() throws Exception {
		start();
		GeneralSettingsMenu general = openGeneralSettings();
		assertEquals("Auto", text(general.view, R.id.textView_preferredrelay_value));
		ArrayList<SessionInfo> relays = new ArrayList<>();
		RemoteSession.instance.session.collectServers(relays);
		general.preferredRelayLayout.performClick();
		ListView list = (ListView) latestDialog().findViewById(R.id.listView_preferredrelay_commands);
		shadowOf(list).performItemClick(1);

		assertEquals(host.address(), AppHolder.settings.getString(33));
		assertEquals(host.address(), RemoteSession.instance.session.session.preferredRelay);
		assertEquals(relays.get(0).sessionToken, text(general.view, R.id.textView_preferredrelay_value));

		start();
		general = openGeneralSettings();
		assertEquals(relays.get(0).sessionToken, text(general.view, R.id.textView_preferredrelay_value));
	}

	@Test
	public void multiplayerWarningShowsOnlyDuringASession() throws Exception {
		start();
		GeneralSettingsMenu general = openGeneralSettings();
		general.joyconMultiplayerSwitch.performClick();
		assertEquals(null, ShadowToast.getTextOfLatestToast());
		general.backButton.performClick();

		// connected to the PC (directly, over Wi-Fi)
		idle(1000);
		shadowOf(pcList().pcListView).performItemClick(0);
		runUntil(() -> RemoteSession.instance.isConnected());
		general = openGeneralSettings();
		general.joyconMultiplayerSwitch.performClick();
		assertEquals(activity.getString(R.string.settings_next_connection), ShadowToast.getTextOfLatestToast());
	}
}
