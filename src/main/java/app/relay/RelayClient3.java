package app.relay;

import android.os.Build;
import android.util.Base64;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.spec.PKCS8EncodedKeySpec;
import java.security.spec.X509EncodedKeySpec;
import java.util.ArrayList;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.HttpConnectionParams;
import org.json.JSONObject;

import app.core.AppHolder;
import app.remote.PrefsStore;
import app.remote.RemoteSession;

/**
 * The session glue (also RelaySession, TcpClient): the account and signalling client (session)
 * and, while a PC is connected, the stream transport (transport) with the PC (peer) and the
 * stream key (tempBuffer, writeOffset bytes long, and nonceBuffer as its iv).
 */
public class RelayClient3 extends PacketQueue {
	public final RelayClient session;
	public RelayClient2 transport;
	/** The RemoteSession that gets the client's messages. */
	public Object remote;
	public DeviceInfo peer;
	public boolean connected;
	public final Endpoint endpoint = new Endpoint();
	public final byte[] tempBuffer = new byte[256];
	public final byte[] nonceBuffer = new byte[16];
	public int writeOffset;
	/** When the transport was connected. */
	public long timestamp;
	public final Object writeLock = new Object();

	public RelayClient3() {
		this.session = new RelayClient();
		this.session.callback = new Listener(this);
		this.remote = RemoteSession.instance;
	}

	/** Signs in to the account server; status gets the result (200, or an error code). */
	public final int login(String user, String password, Counter status) {
		loadDeviceKeys();
		return this.session.connect(user, password, Build.MODEL, status);
	}

	/**
	 * The device's RSA key pair (settings 45 and 46), made on the first sign-in: the public key
	 * goes to the account server with the device's registration (its metadata), which seals the
	 * stream key of each key exchange with it; the private key opens it (RelayClient.onStreamRead).
	 */
	private void loadDeviceKeys() {
		PrefsStore prefs = app.remote.AppHolder.settings;
		try {
			if (prefs.getString(46).length() == 0) {
				// making the key takes a while: the RSA progress dialog shows meanwhile
				com.rennezo.alrevel.ARC2 activity = PrefsStore.appInstance;
				activity.runOnUiThread(new app.remote.StartupTask(activity, activity, 1));
				KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
				generator.initialize(2048);
				KeyPair pair = generator.generateKeyPair();
				prefs.setString(Base64.encodeToString(pair.getPublic().getEncoded(), Base64.NO_WRAP), 45);
				prefs.setString(Base64.encodeToString(pair.getPrivate().getEncoded(), Base64.NO_WRAP), 46);
				activity.runOnUiThread(new app.remote.UiActionTask(activity, 26));
			}
			KeyFactory rsa = KeyFactory.getInstance("RSA");
			this.session.publicKey = rsa.generatePublic(new X509EncodedKeySpec(Base64.decode(prefs.getString(45), 0)));
			this.session.privateKey = rsa.generatePrivate(new PKCS8EncodedKeySpec(Base64.decode(prefs.getString(46), 0)));
			this.session.deviceProperties.put("public_key", prefs.getString(45));
		} catch (GeneralSecurityException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Creates an account on the account server (POST .../users); the server's reply text goes into
	 * reply. Returns 0 when the server answered.
	 */
	public final int loginUser(String login, String password, StringBuilder reply) {
		DefaultHttpClient client = new DefaultHttpClient();
		client.getParams().setParameter("http.protocol.handle-redirects", Boolean.FALSE);
		HttpConnectionParams.setSoTimeout(client.getParams(), 3000);
		HttpPost httpPost = new HttpPost(AppHolder.atServer("https://api.relay.example:443/2022-04-01/users"));
		try {
			httpPost.addHeader("Content-Type", "application/json");
			httpPost.setEntity(new StringEntity("{\"login\":" + JSONObject.quote(login) + ",\"password\":" + JSONObject.quote(password) + "}", "UTF-8"));
			HttpResponse response = client.execute(httpPost);
			BufferedReader reader = new BufferedReader(new InputStreamReader(response.getEntity().getContent()));
			String line;
			while ((line = reader.readLine()) != null) {
				reply.append(line);
			}
			reader.close();
			return 0;
		} catch (IOException e) {
			e.printStackTrace();
			return -1;
		} finally {
			client.getConnectionManager().shutdown();
		}
	}

	/** Signed in, with the signalling socket up. */
	public final boolean isReady() {
		return this.session.connected && this.session.ready;
	}

	public final String getClientId() {
		return this.session.clientId;
	}

	/** Passes an option to the account client (preferredrelay, localPort, device.*...). */
	public final void setOption(String key, String value) {
		this.session.applyOption(key, value);
	}

	/** The relays of the account, host "ip:port" with the relay's name. */
	public final void collectServers(ArrayList<SessionInfo> servers) {
		servers.clear();
		ArrayList relays = this.session.relays;
		for (int i = 0; i < relays.size(); i++) {
			ConnectionConfig relay = (ConnectionConfig) relays.get(i);
			SessionInfo info = new SessionInfo();
			info.host = relay.address.toHostString();
			info.sessionToken = relay.name.length() > 0 ? relay.name : relay.countryCode;
			servers.add(info);
		}
	}

	/**
	 * Asks whether the PC with this connection id already runs a stream for someone; status gets
	 * the reply status.
	 */
	public final boolean isPeerBusy(String connectionId, Counter status) {
		int[] states = this.session.fetchIncognitoState(connectionId, status);
		return states != null && states.length > 0 && states[0] != 0;
	}

	/** The stream goes straight to the PC (UDP), not through a relay. */
	public final boolean isP2pMode() {
		RelayClient2 t = this.transport;
		return t != null && t.activeConnection != null && "p2p".equals(t.activeConnection.getType());
	}

	/** The PC was reached by its connection id rather than from the account's PC list. */
	public final boolean isManaged() {
		DeviceInfo p = this.peer;
		return p != null && p.imsi == null;
	}

	/**
	 * Connects to the PC's stream: key exchange and stream data from the account server, then the
	 * transport ("p2p" or "relay") with the stream key. Returns 0 when connected; status gets the
	 * server's status.
	 */
	public final int connect(DeviceInfo device, String mode, Counter status) {
		close2();
		this.peer = device;
		StreamInfo stream = new StreamInfo();
		stream.id = device.mac;
		stream.connectionType = mode;
		stream.kind = device.imsi == null ? 1L : 0L;
		StreamInfo own = new StreamInfo();
		String privateIp = this.session.getProperty("private_ip");
		own.privateAddr = (privateIp == null ? "0.0.0.0" : privateIp) + ":" + this.session.localPort;
		own.publicAddr = this.session.localAddress.toHostString();
		if (this.session.connectToStream(stream, own, status) != 0) {
			this.peer = null;
			return -1;
		}
		RelayClient2 t = new RelayClient2();
		t.hostFragment = new androidx.fragment.app.e_2(t, this);
		t.callback = (Listener) this.session.callback;
		String[] keys = {"clientId", "useTLS", "forceTLS", "relayDomainName", "private_ip", "localPort"};
		for (String key : keys) {
			String value = this.session.getProperty(key);
			if (value != null) {
				t.applyConfig(key, value);
			}
		}
		if (stream.random != null) {
			t.applyConfig("token", stream.random);
		}
		t.startSession();
		String remoteAddr = stream.publicAddr != null ? stream.publicAddr : device.firmware + ":" + device.publicPort;
		int answer = t.connect(mode, own.privateAddr, remoteAddr);
		if (answer != 0) {
			// the relay refused the token (status gets its answer's code) or was not reached
			status.count = answer;
			t.close();
			this.peer = null;
			return -1;
		}
		t.updateCipher(stream.keyLength, stream.keyBytes, stream.iv);
		new SecureTransport(t);
		synchronized (this.writeLock) {
			System.arraycopy(stream.keyBytes, 0, this.tempBuffer, 0, Math.min(stream.keyLength, this.tempBuffer.length));
			this.writeOffset = stream.keyLength;
			System.arraycopy(stream.iv, 0, this.nonceBuffer, 0, 16);
			this.endpoint.parseHostPort(remoteAddr);
			this.transport = t;
			this.timestamp = System.currentTimeMillis();
			this.connected = true;
		}
		return 0;
	}

	/** Sends the stream settings to the PC; 0 when queued. */
	public final int sendConfig(SessionConfig config) {
		return send(config);
	}

	/** Sends a port message to the PC; 0 when queued. */
	public final int sendPortMessage(ShortPortMessage message) {
		return send(message);
	}

	/** Queues a packet on the stream transport; -1 without one. */
	public final int send(Packet packet) {
		RelayClient2 t = this.transport;
		if (t == null) {
			return -1;
		}
		byte[] data = packet.encode();
		return t.queueIncoming(data, data.length);
	}

	/** Closes the stream transport; the account session stays. */
	public final void close2() {
		RelayClient2 t;
		synchronized (this.writeLock) {
			t = this.transport;
			this.transport = null;
			this.connected = false;
		}
		if (t != null && t.activeConnection != null) {
			t.close();
		}
	}

	/**
	 * Days left of the signed-in account's timed (trial) subscription, or -1 when it has none.
	 * which names the caller's poll.
	 */
	public static int getTrialDaysLeft(String which) {
		RemoteSession remote = RemoteSession.instance;
		if (remote == null || remote.session == null) {
			return -1;
		}
		AccountInfo account = remote.session.session.subscription;
		if (account.duration <= 0) {
			return -1;
		}
		long left = account.startTime + account.duration - System.currentTimeMillis() / 1000;
		return left <= 0 ? 0 : (int) ((left + 86399) / 86400);
	}
}
