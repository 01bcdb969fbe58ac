package app.remote;

import android.content.Context;
import android.media.MediaCodecInfo;
import android.media.MediaCodecList;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.TrafficStats;
import android.os.Build;
import android.provider.Settings;

import java.util.ArrayList;

import com.rennezo.alrevel.ARC2;

import app.relay.AccountInfo;
import app.relay.Counter;
import app.relay.DeviceInfo;
import app.relay.FrameEncoder;
import app.relay.Packet;
import app.relay.PeerInfo;
import app.relay.RelayClient;
import app.relay.RelayClient3;
import app.relay.SessionConfig;

/**
 * The connection manager (one instance): signs in to the account, lists the PCs, connects to a
 * PC's stream through the session (RelayClient3) and sends the input state. The activity
 * (callback) hears about changes through handleMessage.
 */
public class RemoteSession {
	public static RemoteSession instance = new RemoteSession();
	/** The input state sent to the PC (keys, mouse). */
	public static FrameEncoder sharedState = new FrameEncoder();
	/** One input state per gamepad; the key words are the buttons. */
	public static final FrameEncoder[] channelStates = {new FrameEncoder(), new FrameEncoder(), new FrameEncoder(), new FrameEncoder()};

	public RelayClient3 session;
	/** The session whose stream is being started (its key goes to the decoder). */
	public RelayClient3 pendingOp;
	public SessionCallback callback;
	public ARC2 activity;
	public SessionConfig config;
	public Thread pollThread;
	public boolean initialized;
	public boolean paused;
	public boolean ready;
	public boolean admin;
	public boolean relayActive;
	public boolean absoluteMode;
	public boolean alternateMode;
	public int lastSeq;
	public int frameRate;
	public int networkType;
	public String label;
	public long lastTickTime;
	public long rxBytesAtStart;
	public long txBytesAtStart;
	public long receivedBytes;
	public long transmittedBytes;
	public final ArrayList serverIds = new ArrayList<>();

	/**
	 * Signs in with the account and fills list with the account's PCs. Returns 0, or -100 wrong
	 * password, -101 unknown user, -102 too many attempts, -1 no answer (network).
	 */
	public int login(String user, String password, ArrayList list) {
		this.initialized = true;
		this.rxBytesAtStart = TrafficStats.getUidRxBytes(android.os.Process.myUid());
		this.txBytesAtStart = TrafficStats.getUidTxBytes(android.os.Process.myUid());
		RelayClient3 s = this.session;
		Counter status = new Counter();
		status.count = -1;
		if (s.login(user, password, status) != 0 || !s.session.connected) {
			switch (status.count) {
				case -100:
				case -102:
					return status.count;
				case 403:
					return -100;
				case 404:
					return -101;
				default:
					return -1;
			}
		}
		collectEntries(list);
		// The frame-rate picker offers and greys rates against the account's limit, the higher
		// of its direct and relay frame rates (StreamStarter applies the one of the connection).
		if (this.activity != null) {
			AccountInfo limits = getNetworkStats();
			this.activity.maxFrameRate = Math.max(limits.p2pMaxFps, limits.relayMaxFps);
		}
		return 0;
	}

	/** The account's PCs (empty when not signed in). */
	public void collectEntries(ArrayList list) {
		list.clear();
		RelayClient client = this.session.session;
		if (client.connected) {
			client.getDevices(list);
		}
	}

	/**
	 * Marks the PCs of list whose client is no longer online as offline, from what the server
	 * last told; true when one changed.
	 */
	public boolean markOfflineServers(ArrayList list) {
		boolean changed = false;
		RelayClient client = this.session.session;
		synchronized (client.lock) {
			for (int i = 0; i < list.size(); i++) {
				DeviceInfo device = (DeviceInfo) list.get(i);
				if (device == null || device.imsi == null || "offline".equals(device.ipAddress)) {
					continue;
				}
				PeerInfo peer = (PeerInfo) client.peers.get(device.imsi);
				if (peer == null || "offline".equals(peer.status)) {
					device.ipAddress = "offline";
					device.online = false;
					changed = true;
				}
			}
		}
		return changed;
	}

	/**
	 * Connects to a PC's stream in the given mode ("p2p" or "relay"); on success the activity
	 * starts the stream (SessionAction 1), else it is told the error.
	 */
	public void connect(DeviceInfo device, String mode, boolean flag) {
		RelayClient3 s = this.session;
		Counter status = new Counter();
		status.count = -1;
		this.pendingOp = s;
		if (s.connect(device, mode, status) == 0) {
			this.relayActive = true;
			this.rxBytesAtStart = TrafficStats.getUidRxBytes(android.os.Process.myUid());
			this.txBytesAtStart = TrafficStats.getUidTxBytes(android.os.Process.myUid());
			if (this.activity != null) {
				this.activity.runOnUiThread(new SessionAction(this, 1));
			}
		} else {
			this.pendingOp = null;
			new UiUpdateTask(this, flag ? 160 : 0, status.count, 2).run();
		}
	}

	/** Ends the stream with the PC; the account stays signed in. */
	public void disconnect() {
		this.relayActive = false;
		this.pendingOp = null;
		this.session.close2();
	}

	public boolean isConnected() {
		RelayClient3 s = this.session;
		return s != null && s.connected;
	}

	/** Signed in to the account server. */
	public boolean isReady() {
		RelayClient3 s = this.session;
		return s != null && s.isReady();
	}

	public boolean isNetworkAvailable() {
		Context context = this.activity;
		if (context == null) {
			return false;
		}
		NetworkInfo info = ((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE)).getActiveNetworkInfo();
		return info != null && info.isConnected();
	}

	/** The active network's type (ConnectivityManager.TYPE_*), -1 without one. */
	public int getNetworkType() {
		Context context = this.activity;
		if (context == null) {
			return -1;
		}
		NetworkInfo info = ((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE)).getActiveNetworkInfo();
		return info == null ? -1 : info.getType();
	}

	/** The account's plan and limits. */
	public AccountInfo getNetworkStats() {
		return this.session.session.subscription;
	}

	/** Days left of a timed subscription, negative when there is none. */
	public int getStatusCode() {
		return RelayClient3.getTrialDaysLeft("status");
	}

	/** Country code of the relay chosen automatically. */
	public String getRegion() {
		return RelayClient.selectedRelay;
	}

	public String getAndroidId() {
		Context context = this.activity;
		return context == null ? null : Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
	}

	/** What the PC is told about this device. */
	public String describeDevice() {
		return "Android " + Build.VERSION.RELEASE + " " + Build.MANUFACTURER + " " + Build.MODEL;
	}

	/** Decoder capabilities told to the PC: bit 0 HEVC. */
	public static int computeCapabilities() {
		int caps = 0;
		for (MediaCodecInfo info : new MediaCodecList(MediaCodecList.REGULAR_CODECS).getCodecInfos()) {
			if (info.isEncoder()) {
				continue;
			}
			for (String type : info.getSupportedTypes()) {
				if (type.equalsIgnoreCase("video/hevc")) {
					caps |= 1;
				}
			}
		}
		return caps;
	}

	/** Sends the stream settings again (the activity restarts the stream). */
	public void configureStream() {
		if (this.activity != null) {
			this.activity.runOnUiThread(new SessionAction(this, 1));
		}
	}

	/** Reads the account's plan again. */
	public void refreshState() {
		new Thread(new Runnable() {
			@Override
			public void run() {
				RelayClient client = RemoteSession.this.session.session;
				if (client.connected) {
					client.fetchAccount();
				}
			}
		}).start();
	}

	/** Sends a message to the PC. */
	public void sendCommand(Packet packet) {
		this.session.send(packet);
	}

	/** Sends the input state (keys, mouse, gamepads) to the PC. */
	public void sendInputState() {
		this.lastTickTime = System.currentTimeMillis();
		RelayClient3 s = this.session;
		if (s == null || s.transport == null) {
			return;
		}
		byte[] data = sharedState.toBytes(channelStates);
		s.transport.queueIncoming(data, data.length);
	}

	/** Presses and releases a key (virtual-key code). */
	public void sendKey(int key) {
		sharedState.setKeyState(key, true);
		sendInputState();
		sharedState.setKeyState(key, false);
		sendInputState();
	}

	/** Presses or releases a button of the first gamepad. */
	public void updateInputMask(int button, boolean down) {
		channelStates[0].setButton(button, down);
	}

	/**
	 * Messages of the session: 128-130 the PC list changed (it is read again and shown), 150 the
	 * signalling connection closed (IntMessage with the code), 17 a transport status (IntMessage),
	 * 16 data from the host (RawDataMessage).
	 */
	public void handleMessage(int what, Object msg) {
		final ARC2 a = this.activity;
		switch (what) {
			case 128:
			case 129:
			case 130:
				if (a != null) {
					new Thread(new StateTask(a, false, 1)).start();
				}
				return;
			case 150:
				this.ready = false;
				return;
			case 17:
				// a transport status: a negative one while streaming means the host is lost, so the
				// activity connects to it again (SessionAction 0, the connection-lost dialog)
				if (((app.relay.IntMessage) msg).value < 0 && this.relayActive && a != null) {
					this.relayActive = false;
					a.runOnUiThread(new SessionAction(this, 0));
				}
				return;
			case 16: {
				// the host's data, in the form of a Packet: type, 16-bit length, body (little-endian);
				// type 17 lists the resolutions the PC offers as width/height pairs
				app.relay.RawDataMessage m = (app.relay.RawDataMessage) msg;
				java.nio.ByteBuffer in = java.nio.ByteBuffer.wrap(m.data, 0, m.length).order(java.nio.ByteOrder.LITTLE_ENDIAN);
				if (m.length >= 3 && in.get() == 17) {
					in.getShort();
					ArrayList<Short> resolutions = new ArrayList<>();
					while (in.remaining() >= 4) {
						resolutions.add(in.getShort());
						resolutions.add(in.getShort());
					}
					this.serverIds.clear();
					this.serverIds.addAll(resolutions);
				}
				return;
			}
			default:
				return;
		}
	}
}
