package app.relay;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static app.controls.LiveSession.runUntil;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.media.MediaCodecInfo;
import android.media.MediaFormat;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.MediaCodecInfoBuilder;
import org.robolectric.shadows.ShadowMediaCodec;
import org.robolectric.shadows.ShadowMediaCodecList;

import com.rennezo.alrevel.ARC2;
import com.rennezo.alrevel.R;

import app.dialog.RestartConnectionDialog;
import app.layouteditor.AvSettingsScreen;
import app.layouteditor.GeneralSettingsMenu;
import app.layouteditor.LoginScreen;
import app.layouteditor.PageManager;
import app.layouteditor.PcListFragment;
import app.layouteditor.ScreenType;
import app.remote.PrefsStore;
import app.remote.RemoteSession;
import remote.display.CanvasHolder;
import stand.AccountServer;
import stand.DisplaySurface;
import stand.RelayHost;

/** Connecting to a PC after a login, from the list or by its ID: through the stand-in relay and host PC. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {DisplaySurface.class, DisplaySurface.Gl.class})
public class ConnectFromListTest {
	final List<byte[]> videoInput = Collections.synchronizedList(new ArrayList<>());
	AccountServer server;
	AccountServer.Pc office;
	RelayHost host;
	ARC2 activity;

	@Before
	public void start() throws Exception {
		ShadowMediaCodec.addDecoder("video/avc", new ShadowMediaCodec.CodecConfig(1 << 20, 1 << 10, (in, out) -> {
			byte[] b = new byte[in.remaining()];
			in.get(b);
			videoInput.add(b);
			out.put(new byte[16]);  // a decoded picture
		}));
		// the device lists its H.264 decoder (the stream's size is checked against it)
		ShadowMediaCodecList.addCodec(MediaCodecInfoBuilder.newBuilder().setName("c2.stand.avc.decoder")
				.setCapabilities(MediaCodecInfoBuilder.CodecCapabilitiesBuilder.newBuilder()
						.setMediaFormat(MediaFormat.createVideoFormat("video/avc", 1920, 1080))
						.setProfileLevels(new MediaCodecInfo.CodecProfileLevel[] {avcHigh51()})
						.setColorFormats(new int[] {MediaCodecInfo.CodecCapabilities.COLOR_FormatSurface}).build())
				.build());
		// the AAC decoder turns each frame into 256 bytes of PCM
		ShadowMediaCodec.addDecoder("audio/mp4a-latm", new ShadowMediaCodec.CodecConfig(1 << 16, 1 << 12, (in, out) -> {
			in.position(in.limit());
			out.put(new byte[256]);
		}));
		office = new AccountServer.Pc("Office PC", "ABCDEFGHIJKLMN");
		server = new AccountServer().addUser("demo@example.com", "demo", office).start();
		// the PC's host: the account server's key exchange hands it the stream key
		host = new RelayHost(office.key.getBytes(), new byte[16]).start();
		office.host = host;
		host.tokens = server.tokens.keySet();
		server.relayAddr = host.address();
		office.privateAddr = office.publicAddr = "127.0.0.1:" + host.udpPort();
		app.core.AppHolder.serverUrl = server.baseUrl();
		stand.AndroidKeyStoreProvider.install();
		org.robolectric.shadows.ShadowChoreographer.setPaused(true);
		activity = Robolectric.buildActivity(ARC2.class).setup().get();
		runUntil(() -> PageManager.isPageActive(ScreenType.LOGIN));
		LoginScreen login = (LoginScreen) PageManager.findPage(ScreenType.LOGIN);
		login.usernameField.setText("demo@example.com");
		login.passwordField.setText("demo");
		login.loginButton.performClick();
		runUntil(() -> PageManager.isPageActive(ScreenType.PCLIST) && list().getAdapter() != null && list().getAdapter().getCount() == 1);
	}

	@After
	public void stop() throws Exception {
		if (CanvasHolder.streamView.decoder != null) {
			activity.setSessionState(false, true);
		}
		RemoteSession.instance.disconnect();
		host.close();
		app.controls.LiveSession.closeAccount(server);
	}

	static MediaCodecInfo.CodecProfileLevel avcHigh51() {
		MediaCodecInfo.CodecProfileLevel level = new MediaCodecInfo.CodecProfileLevel();
		level.profile = MediaCodecInfo.CodecProfileLevel.AVCProfileHigh;
		level.level = MediaCodecInfo.CodecProfileLevel.AVCLevel51;
		return level;
	}

	ListView list() {
		return activity.pcListLayout.findViewById(R.id.listView_pclist);
	}

	/** Taps the PC's row (taps within a second of the clock's start are ignored). */
	void tapPc() {
		shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(1000));
		shadowOf(list()).performItemClick(0);
	}

	/** Types the PC's connection ID into the connection ID dialog and taps Connect. */
	void connectById() {
		activity.pcListLayout.findViewById(R.id.button_pc_list_use_connectionid).performClick();
		Dialog dialog = ShadowDialog.getLatestDialog();
		((TextView) dialog.findViewById(R.id.editText_connectionId)).setText(office.streamId);
		dialog.findViewById(R.id.textView_dialog_connectid_ok).performClick();
	}

	/** The text of the connection error dialog on top, null while none is. */
	static String errorText() {
		TextView info = ShadowDialog.getLatestDialog().findViewById(R.id.textView_dialog_connection_failed_info);
		return info == null ? null : info.getText().toString();
	}

	/** The host moves its cursor: the cursor view moves to that point of the video on screen. */
	void cursorMovesTo(int x, int y) throws Exception {
		host.send(64, 0, 0, 1, ByteBuffer.allocate(12).order(ByteOrder.LITTLE_ENDIAN).putInt(x).putInt(y).putInt(1).array(), 17_000_000L);
		View video = activity.surfaceView;
		View cursor = activity.cursorView;
		int[] screen = PrefsStore.defaultResolution;
		runUntil(() -> cursor.getLeft() == video.getLeft() + x * video.getWidth() / screen[0]
				&& cursor.getTop() == video.getTop() + y * video.getHeight() / screen[1] && cursor.getVisibility() == View.VISIBLE);
	}

	@Test
	public void connectsDirectlyAndStreamsFramesSoundAndTheCursor() throws Exception {
		tapPc();
		Dialog connecting = ShadowDialog.getLatestDialog();
		assertEquals(activity.getString(R.string.DirectConnection),
				((TextView) connecting.findViewById(R.id.textView_dialogconnection_title)).getText().toString());
		runUntil(() -> activity.streamStarted && host.inputs.size() > 0);  // the session config reached the PC
		assertEquals("p2p", activity.sessionMode);
		assertFalse(Arrays.equals(office.key.getBytes(), host.key));  // the stream key of the key exchange

		host.sendStream();
		// the first picture closes the connection dialog
		runUntil(() -> videoInput.size() >= 2 && CanvasHolder.streamView.audioTrack.bytesWritten > 0 && !connecting.isShowing());
		assertEquals(0x67, videoInput.get(0)[4]);    // SPS of the config frame, decrypted
		assertEquals(900, videoInput.get(1).length); // the key frame, from two blocks
		assertEquals(0x65, videoInput.get(1)[4]);
		cursorMovesTo(300, 200);
		cursorMovesTo(1000, 600);
	}

	@Test
	public void connectsByIdThroughTheRelay() throws Exception {
		connectById();  // on the free plan the relay
		runUntil(() -> activity.streamStarted && host.inputs.size() > 0);
		assertEquals("relay", activity.sessionMode);
	}

	@Test
	public void cancelWhileConnectingShowsTheListAgain() throws Exception {
		tapPc();
		Dialog connecting = ShadowDialog.getLatestDialog();
		runUntil(() -> activity.streamStarted);  // connected, waiting for the first picture
		connecting.findViewById(R.id.textView_dialogconnection_cancel).performClick();
		runUntil(() -> !connecting.isShowing() && list().isEnabled() && !RemoteSession.instance.isConnected());
		tapPc();
		assertNotSame(connecting, ShadowDialog.getLatestDialog());
		assertTrue(ShadowDialog.getLatestDialog().isShowing());
	}

	@Test
	public void aBusyPcShowsItsError() throws Exception {
		office.busy = true;
		tapPc();
		runUntil(() -> errorText() != null);
		assertEquals(activity.getString(R.string.DeviceBusy), errorText());
		assertFalse(RemoteSession.instance.isConnected());
	}

	@Test
	public void aRefusedTokenShowsItsError() throws Exception {
		host.tokens = new HashSet<>();  // the relay knows none of the account server's tokens
		connectById();
		runUntil(() -> errorText() != null);
		assertEquals(activity.getString(R.string.DeviceBusy), errorText());  // the relay's 403
		assertFalse(RemoteSession.instance.isConnected());
	}

	@Test
	public void anUnreachableRelayShowsItsError() throws Exception {
		int closedPort;
		try (ServerSocket s = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"))) {
			closedPort = s.getLocalPort();
		}
		server.relayAddr = "127.0.0.1:" + closedPort;  // the relay the tokens name
		// from the list the relay takes a running subscription (the stand-in's plan is unpaid, so the
		// test gives one) and the PC's "force connect anywhere", switched on its settings sheet
		AccountInfo account = RemoteSession.instance.getNetworkStats();
		account.startTime = System.currentTimeMillis() / 1000;
		account.duration = 86400;
		list().getChildAt(0).findViewById(R.id.image_pc_list_settings).performClick();
		ShadowDialog.getLatestDialog().findViewById(R.id.button_pclist_context_menu_settings).performClick();
		AvSettingsScreen settings = (AvSettingsScreen) PageManager.findPage(ScreenType.AVSETTINGS);
		settings.forceConanSwitch.performClick();
		settings.backButton.performClick();
		tapPc();
		assertEquals(activity.getString(R.string.ConnectAnywhere),
				((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.textView_dialogconnection_title)).getText().toString());
		runUntil(() -> errorText() != null);
		assertEquals(activity.getString(R.string.dialog_loginfail_connection_error) + " : -1 : false", errorText());
		assertFalse(RemoteSession.instance.isConnected());
		// the switch's setting (28) lives as long as the JVM: off again for the later tests
		settings.forceConanSwitch.performClick();
		assertFalse(settings.forceConanSwitch.isChecked());
	}

	@Test
	public void aDirectPortTakenByAnotherAppShowsAnError() throws Exception {
		try (DatagramSocket taken = new DatagramSocket()) {
			// the general settings' custom port for direct connections: the one another app holds
			((PcListFragment) PageManager.findPage(ScreenType.PCLIST)).userMenuLayout.performClick();
			shadowOf((ListView) ShadowDialog.getLatestDialog().findViewById(R.id.listView_usermenu_commands)).performItemClick(2);
			GeneralSettingsMenu settings = (GeneralSettingsMenu) PageManager.findPage(ScreenType.GENERAL_SETTINGS);
			settings.forceCustomPortSwitch.performClick();
			settings.customPortDialog.portField.setText(String.valueOf(taken.getLocalPort()));
			settings.customPortDialog.okButton.performClick();
			settings.backButton.performClick();
			tapPc();
			runUntil(() -> errorText() != null);
			assertFalse(RemoteSession.instance.isConnected());
			// the relay needs no local port
			ShadowDialog.getLatestDialog().findViewById(R.id.textView_dialog_connection_failed_close).performClick();
			connectById();
			runUntil(() -> activity.streamStarted && host.inputs.size() > 0);
			assertEquals("relay", activity.sessionMode);
			// the port settings (40, 41) live as long as the JVM: removed again for the later tests
			settings.customPortLayout.performClick();
			settings.customPortDialog.removeButton.performClick();
		}
	}

	@Test
	public void aSilentHostBringsUpConnectionLostAndDisconnectReturnsToTheList() throws Exception {
		tapPc();  // direct connection: the keepalives notice the silence within seconds
		runUntil(() -> activity.streamStarted);
		host.silence();
		office.online = false;  // the stopped PC is gone from the account server too
		runUntil(() -> activity.restartDialog != null && activity.restartDialog.dialog.isShowing());
		RestartConnectionDialog lost = activity.restartDialog;
		assertEquals(1, lost.mode);

		lost.actionView.performClick();  // Disconnect
		runUntil(() -> !lost.dialog.isShowing() && activity.restartDialog == null && PageManager.isPageActive(ScreenType.PCLIST) && !activity.connecting);
		assertFalse(RemoteSession.instance.isConnected());
		assertFalse(activity.streamStarted);
	}
}
