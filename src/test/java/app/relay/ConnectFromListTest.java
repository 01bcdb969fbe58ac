package app.relay;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.media.MediaCodecInfo;
import android.media.MediaFormat;
import android.os.Looper;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;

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
import app.layouteditor.LoginScreen;
import app.layouteditor.PageManager;
import app.layouteditor.ScreenType;
import app.remote.AppHolder;
import app.remote.RemoteSession;
import remote.display.CanvasHolder;
import stand.AccountServer;
import stand.DisplaySurface;
import stand.RelayHost;

/** Tapping a PC in the list after a login: the connection through the stand-in relay and host PC. */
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
		// no key exchange: the stream key is the bytes of the PC's key text, the IV zero
		host = new RelayHost(office.key.getBytes(), new byte[16]).start();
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
		// the account session's socket closes before the server does, so its close reaches no later test
		app.relay.RelayClient signalling = app.remote.RemoteSession.instance.session.session;
		signalling.disconnect();
		if (signalling.socket != null && signalling.socket.thread != null) signalling.socket.thread.join(3000);
		server.close();
		app.core.AppHolder.serverUrl = null;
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

	void connectsAndStreams(boolean anywhere, String mode) throws Exception {
		AppHolder.settings.keyPrefix = office.clientId;  // "force connect anywhere" is a setting of the PC
		AppHolder.settings.setBoolean(28, anywhere);
		if (anywhere) {
			// Connect anywhere needs a running subscription; the stand-in's plan is unpaid, so the test gives one
			app.relay.AccountInfo account = RemoteSession.instance.getNetworkStats();
			account.startTime = System.currentTimeMillis() / 1000;
			account.duration = 86400;
		}
		tapPc();
		Dialog connecting = ShadowDialog.getLatestDialog();
		assertEquals(activity.getString(anywhere ? R.string.ConnectAnywhere : R.string.DirectConnection),
				((TextView) connecting.findViewById(R.id.textView_dialogconnection_title)).getText().toString());
		runUntil(() -> activity.streamStarted);
		assertEquals(mode, activity.sessionMode);
		runUntil(() -> host.inputs.size() > 0);  // the session config reached the PC

		// the first frames start the video; the host then reports its cursor where it moved it
		host.sendStream();
		runUntil(() -> videoInput.size() >= 2 && CanvasHolder.streamView.audioTrack.bytesWritten > 0);
		host.cursorX = 300;
		host.cursorY = 200;
		host.sendStream();
		runUntil(() -> activity.cursorView.cursorPosition[0] == 300);
		assertEquals(0x65, videoInput.get(1)[4]);
		assertEquals(200f, activity.cursorView.cursorPosition[1], 0f);
		runUntil(() -> !connecting.isShowing());  // the first picture closes the connection dialog
	}

	@Test
	public void connectsAnywhereThroughTheRelay() throws Exception {
		connectsAndStreams(true, "relay");
	}

	@Test
	public void connectsDirectlyOverUdp() throws Exception {
		connectsAndStreams(false, "p2p");
	}

	@Test
	public void aBusyPcShowsItsError() throws Exception {
		office.busy = true;
		tapPc();
		runUntil(() -> ShadowDialog.getLatestDialog().findViewById(R.id.textView_dialog_connection_failed_info) != null);
		TextView info = ShadowDialog.getLatestDialog().findViewById(R.id.textView_dialog_connection_failed_info);
		assertEquals(activity.getString(R.string.DeviceBusy), info.getText().toString());
		assertFalse(RemoteSession.instance.isConnected());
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
}
