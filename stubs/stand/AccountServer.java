package stand;

import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.security.KeyFactory;
import java.security.MessageDigest;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.spec.X509EncodedKeySpec;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

import javax.crypto.Cipher;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Stand-in for the account and signalling server (api.relay.example, the sign-in service; not
 * rebuilt) and the geolocation page (relay.example/api/geolocation). Plain HTTP and WebSocket on
 * 127.0.0.1, one port; the app reaches it through the server address setting
 * (app.core.AppHolder.serverUrl = baseUrl()).
 *
 * It answers from the accounts and PCs it is started with:
 * - POST /2022-04-01/verification {login,password,fingerprint}: 200 {apikey,client} for a known
 *   device, 404 for a device not registered yet (and for an unknown user), 403 for a wrong
 *   password, 403 "Too many failed login attempts." once an account had maxFailures failures;
 * - POST /2022-04-01/devices (login and password in the Monflo-login/-password headers): registers
 *   the device, 200 {apikey,client}; 404 unknown user, 403 wrong password;
 * - POST /2022-04-01/users {login,password}: creates an account ("User created", "Email cannot be
 *   empty", "Email already exist");
 * - GET /api/geolocation: the country code;
 * - the WebSocket /2022-04-01: GET / (apikey; then event session_established), GET /users (the
 *   free, unpaid plan), GET /info/ (one relay), GET /peers, GET /devices, GET /incognito-state,
 *   GET /devices/{id}/shortcuts (the PC's games and apps, Pc.shortcuts), the account's exported control layouts (POST /layouts {name,
 *   serialized} stores one under a new id; GET /layouts/ lists them, GET /layouts/{id} gives one,
 *   DELETE /layouts/{id} removes it), and for connecting to a PC GET /streams/{id} (info
 *   or the stream's addresses and key), GET /incognitos/{id}, GET /incognitos-info/{id}, POST
 *   /tokens (a relay token for the relay at relayAddr, recorded in tokens) and POST /exchange
 *   (the key exchange: a fresh stream key and IV for the PC's host stand-in, Pc.host, and for the
 *   client, after the 200, the event _stream_read {stage "ack", streamiv, streamkey sealed with
 *   the public key the device registered in its metadata, RSA/OAEP with SHA-1}; 501, no exchange
 *   and the stream key is the PC's key, for a PC without a host stand-in); anything else 404. A
 *   busy PC's stream and relay tokens are refused with 403; /peers gives its stream the status
 *   "connected" (else "ready") and /incognito-state [1] (else [0]). One reply per
 *   request, in order. GET /incognito-state answers 404 for an id naming no online PC's stream;
 *   DELETE /devices/{id} removes the PC and, like addPc, sends the account's connections an event
 *   (device_unregistered, device_registered); announce(pc) tells them of a PC's new state
 *   (stream_updated, client_disconnected).
 * Each PC added gets its own MAC address (/devices) unless it has one; /peers and /streams give
 * its appVersion.
 */
public final class AccountServer implements Closeable {

	/** A PC of an account: its client, device and (when online) its stream. */
	public static final class Pc {
		public final String name;
		public final String clientId = UUID.randomUUID().toString();
		public final String deviceId = UUID.randomUUID().toString();
		public final String streamId;
		public boolean online = true;
		/** The PC streams to another client already: its stream and relay tokens are refused (403). */
		public boolean busy;
		public String privateAddr = "127.0.0.1:27000";
		public String publicAddr = "127.0.0.1:27000";
		/** Its groups, ';'-separated. */
		public String groups = "";
		/** The stream key the PC and the app share. */
		public String key = UUID.randomUUID().toString().replace("-", "");
		/** Its host stand-in, which gets the stream key of each key exchange; null: no exchange (501). */
		public RelayHost host;
		/** Its MAC address (for waking it), given when it is added to an account unless set before. */
		public String mac;
		/** The version of the host app it runs. */
		public String appVersion = "1.0.0.0";
		/** The account that shares it with this one (an invitation, with no device entry); null: its own PC. */
		public String sharedBy;
		/** Its games and apps (favourites): {id, name, path, type "game"|"app", icon_serialized (Base64)}. */
		public final JSONArray shortcuts = new JSONArray();

		public Pc(String name, String streamId) {
			this.name = name;
			this.streamId = streamId;
		}
	}

	static final class Account {
		final String login;
		final String password;
		final String clientId = UUID.randomUUID().toString();
		final List<Pc> pcs = new ArrayList<>();
		final Map<String, String> devices = new HashMap<>(); // fingerprint -> apikey
		int failures;
		/** Control layouts exported to the account (POST /layouts): id -> {id, name, serialized}. */
		final Map<String, JSONObject> layouts = new LinkedHashMap<>();
		/** Its open signalling connections, which hear the account's events. */
		final List<OutputStream> sockets = new ArrayList<>();

		Account(String login, String password) {
			this.login = login;
			this.password = password;
		}
	}

	final Map<String, Account> accounts = new LinkedHashMap<>();
	final Map<String, Account> apiKeys = new HashMap<>();
	/** The public keys the devices registered with (apikey -> key). */
	final Map<String, PublicKey> deviceKeys = new HashMap<>();
	/** PCs added so far: each gets the next MAC address. */
	int pcsAdded;
	/** Failed logins after which an account is refused with "Too many failed login attempts.". */
	public int maxFailures = 5;
	public String country = "DE";
	/** The relay the /info/ list names ("ip:port"). */
	public String relayAddr = "127.0.0.1:4443";
	/** Relay tokens handed out (POST /tokens) and the PC each is for. */
	public final Map<String, Pc> tokens = Collections.synchronizedMap(new HashMap<>());
	/** Requests seen, as "METHOD uri" (HTTP and WebSocket). */
	public final List<String> requests = Collections.synchronizedList(new ArrayList<>());

	ServerSocket server;
	Thread acceptThread;
	final List<Socket> open = Collections.synchronizedList(new ArrayList<>());

	public synchronized AccountServer addUser(String login, String password, Pc... pcs) {
		Account account = new Account(login, password);
		for (Pc pc : pcs) {
			add(account, pc);
		}
		accounts.put(login, account);
		return this;
	}

	/** A started server with the start example's account: demo@example.com / demo, with two PCs. */
	public static AccountServer demo() throws IOException {
		return new AccountServer().addUser("demo@example.com", "demo",
				new Pc("Office PC", "ABCDEFGHIJKLMN"), new Pc("Home PC", "OPQRSTUVWXYZAB")).start();
	}

	/** Starts listening; after close() it comes back on the same port, with the same accounts. */
	public AccountServer start() throws IOException {
		server = new ServerSocket(server == null ? 0 : server.getLocalPort(), 50, InetAddress.getByName("127.0.0.1"));
		acceptThread = new Thread(this::acceptLoop, "account-server");
		acceptThread.setDaemon(true);
		acceptThread.start();
		return this;
	}

	public int port() {
		return server.getLocalPort();
	}

	/** What the app's server address setting is set to. */
	public String baseUrl() {
		return "http://127.0.0.1:" + port();
	}

	@Override
	public void close() throws IOException {
		if (server != null) {
			server.close();
		}
		synchronized (open) {
			for (Socket s : open) {
				s.close();
			}
			open.clear();
		}
	}

	void acceptLoop() {
		while (!server.isClosed()) {
			try {
				Socket s = server.accept();
				open.add(s);
				Thread t = new Thread(() -> serve(s), "account-server-conn");
				t.setDaemon(true);
				t.start();
			} catch (IOException e) {
				return;
			}
		}
	}

	void serve(Socket s) {
		try (Socket socket = s) {
			InputStream in = socket.getInputStream();
			OutputStream out = socket.getOutputStream();
			while (true) {
				String requestLine = readLine(in);
				if (requestLine.isEmpty()) {
					continue;
				}
				Map<String, String> headers = new HashMap<>();
				String line;
				while (!(line = readLine(in)).isEmpty()) {
					int colon = line.indexOf(':');
					if (colon > 0) {
						headers.put(line.substring(0, colon).trim().toLowerCase(Locale.ROOT), line.substring(colon + 1).trim());
					}
				}
				String[] parts = requestLine.split(" ");
				String method = parts[0];
				String path = parts.length > 1 ? parts[1] : "/";
				if ("websocket".equalsIgnoreCase(headers.get("upgrade"))) {
					webSocket(headers, in, out);
					return;
				}
				int length = headers.containsKey("content-length") ? Integer.parseInt(headers.get("content-length")) : 0;
				byte[] body = new byte[length];
				int done = 0;
				while (done < length) {
					int n = in.read(body, done, length - done);
					if (n < 0) {
						throw new EOFException();
					}
					done += n;
				}
				requests.add(method + " " + path);
				String[] reply = http(method, path, headers, new String(body, StandardCharsets.UTF_8));
				byte[] replyBody = reply[1].getBytes(StandardCharsets.UTF_8);
				out.write(("HTTP/1.1 " + reply[0] + "\r\nContent-Type: application/json\r\nContent-Length: " + replyBody.length
						+ "\r\n\r\n").getBytes(StandardCharsets.UTF_8));
				out.write(replyBody);
				out.flush();
			}
		} catch (Exception e) {
			// connection ended
		} finally {
			open.remove(s);
		}
	}

	/** Status line text and body of an HTTP request. */
	synchronized String[] http(String method, String path, Map<String, String> headers, String body) {
		try {
			if (method.equals("GET") && path.equals("/api/geolocation")) {
				return new String[]{"200 OK", country + "\n"};
			}
			if (method.equals("POST") && path.equals("/2022-04-01/verification")) {
				JSONObject request = new JSONObject(body);
				Account account = accounts.get(request.getString("login"));
				if (account == null) {
					return new String[]{"404 Not Found", "\"Device not found.\""};
				}
				if (account.failures >= maxFailures) {
					return new String[]{"403 Forbidden", "\"Too many failed login attempts.\""};
				}
				if (!account.password.equals(request.getString("password"))) {
					account.failures++;
					return new String[]{"403 Forbidden", "\"Invalid credentials.\""};
				}
				account.failures = 0;
				String apiKey = account.devices.get(request.getString("fingerprint"));
				if (apiKey == null) {
					return new String[]{"404 Not Found", "\"Device not found.\""};
				}
				return new String[]{"200 OK", new JSONObject().put("apikey", apiKey).put("client", account.clientId).toString()};
			}
			if (method.equals("POST") && path.equals("/2022-04-01/devices")) {
				Account account = accounts.get(headers.get("monflo-login"));
				if (account == null) {
					return new String[]{"404 Not Found", "\"User not found.\""};
				}
				if (!account.password.equals(headers.get("monflo-password"))) {
					account.failures++;
					return new String[]{"403 Forbidden", "\"Invalid credentials.\""};
				}
				JSONObject request = new JSONObject(body);
				String apiKey = UUID.randomUUID().toString();
				account.devices.put(request.getString("fingerprint"), apiKey);
				apiKeys.put(apiKey, account);
				String publicKey = new JSONObject(request.optString("metadata", "{}")).optString("public_key");
				if (!publicKey.isEmpty()) {
					deviceKeys.put(apiKey, KeyFactory.getInstance("RSA").generatePublic(new X509EncodedKeySpec(Base64.getDecoder().decode(publicKey))));
				}
				return new String[]{"200 OK", new JSONObject().put("apikey", apiKey).put("client", account.clientId).toString()};
			}
			if (method.equals("POST") && path.equals("/2022-04-01/users")) {
				JSONObject request = new JSONObject(body);
				String login = request.optString("login", "");
				if (login.isEmpty()) {
					return new String[]{"400 Bad Request", "\"Email cannot be empty\""};
				}
				if (accounts.containsKey(login)) {
					return new String[]{"409 Conflict", "\"Email already exist\""};
				}
				addUser(login, request.optString("password", ""));
				return new String[]{"200 OK", "\"User created\""};
			}
		} catch (Exception e) {
			return new String[]{"400 Bad Request", "\"Bad request.\""};
		}
		return new String[]{"404 Not Found", "\"Not found.\""};
	}

	void webSocket(Map<String, String> headers, InputStream in, OutputStream out) throws Exception {
		String accept = Base64.getEncoder().encodeToString(MessageDigest.getInstance("SHA-1")
				.digest((headers.get("sec-websocket-key") + "258EAFA5-E914-47DA-95CA-C5AB0DC85B11").getBytes(StandardCharsets.UTF_8)));
		out.write(("HTTP/1.1 101 Switching Protocols\r\nUpgrade: websocket\r\nConnection: Upgrade\r\nSec-WebSocket-Accept: "
				+ accept + "\r\n\r\n").getBytes(StandardCharsets.UTF_8));
		out.flush();
		Account account = null;
		PublicKey deviceKey = null;
		while (true) {
			String text = readFrame(in, out);
			if (text == null) {
				return;
			}
			JSONObject request = new JSONObject(text);
			String method = request.optString("method");
			String uri = request.optString("uri");
			requests.add("WS " + method + " " + uri);
			if (uri.equals("/")) {
				String apiKey = request.optJSONObject("headers") == null ? null : request.getJSONObject("headers").optString("apikey");
				synchronized (this) {
					account = apiKeys.get(apiKey);
					deviceKey = deviceKeys.get(apiKey);
					if (account != null) {
						account.sockets.add(out);
					}
				}
				if (account == null) {
					send(out, new JSONObject().put("status", 403).put("message", "Invalid apikey.").toString());
					continue;
				}
				send(out, new JSONObject().put("status", 200).put("data", new JSONObject()).toString());
				send(out, new JSONObject().put("event", "session_established").put("data", new JSONObject()
						.put("ClientIP", new JSONObject().put("IP", "127.0.0.1").put("Port", 40000))).toString());
				continue;
			}
			if (account == null) {
				send(out, new JSONObject().put("status", 401).put("message", "Not authenticated.").toString());
				continue;
			}
			JSONObject ack = method.equals("POST") && uri.equals("/exchange") ? exchange(account, deviceKey, request.getJSONObject("data")) : null;
			if (ack != null) {
				send(out, new JSONObject().put("status", 200).put("data", new JSONObject()).toString());
				send(out, new JSONObject().put("event", "_stream_read").put("data", ack).toString());
				continue;
			}
			Object data = signalling(account, method, uri, request);
			if (data instanceof Integer) {
				send(out, new JSONObject().put("status", data).put("message", data.equals(403) ? "Device busy." : "Not implemented.").toString());
			} else if (data == null) {
				send(out, new JSONObject().put("status", 404).put("message", "Not found.").toString());
			} else {
				send(out, new JSONObject().put("status", 200).put("data", data).toString());
				if (method.equals("DELETE") && uri.startsWith("/devices/")) {
					event(account, "device_unregistered", uri.substring("/devices/".length()));
				}
			}
		}
	}

	/**
	 * The key exchange for the stream the request names: a fresh stream key and IV, handed to the
	 * PC's host stand-in, and the client's ack with the IV and the key sealed with the device's
	 * public key. Null (501) for a PC without a host stand-in or a device without a key.
	 */
	synchronized JSONObject exchange(Account account, PublicKey deviceKey, JSONObject data) throws Exception {
		Pc pc = findStream(account, data.has("stream") ? data.getString("stream") : data.optString("incognito"));
		if (pc == null || pc.host == null || deviceKey == null) {
			return null;
		}
		byte[] key = new byte[32];
		byte[] iv = new byte[16];
		SecureRandom random = new SecureRandom();
		random.nextBytes(key);
		random.nextBytes(iv);
		pc.host.key = key;
		pc.host.iv = iv;
		Cipher rsa = Cipher.getInstance("RSA/ECB/OAEPWithSHA-1AndMGF1Padding");
		rsa.init(Cipher.ENCRYPT_MODE, deviceKey);
		return new JSONObject().put("stage", "ack").put("streamiv", Base64.getEncoder().encodeToString(iv))
				.put("streamkey", Base64.getEncoder().encodeToString(rsa.doFinal(key)));
	}

	/** The data of a signalling reply, null for 404. */
	synchronized Object signalling(Account account, String method, String uri, JSONObject request) throws Exception {
		if (method.equals("POST") && uri.equals("/tokens")) {
			JSONObject data = request.getJSONObject("data");
			Pc pc = findStream(account, data.has("stream") ? data.getString("stream") : data.optString("incognito"));
			if (pc == null) {
				return null;
			}
			if (pc.busy) {
				return 403;
			}
			String token = UUID.randomUUID().toString().replace("-", "");
			tokens.put(token, pc);
			return new JSONObject().put("random", token).put("relay_addr", relayAddr)
					.put("stream", new JSONObject().put("id", pc.streamId).put("key", pc.key));
		}
		if (method.equals("POST") && uri.equals("/exchange")) {
			return 501;
		}
		if (method.equals("DELETE") && uri.startsWith("/devices/")) {
			// Removes the PC from the account; its connections hear device_unregistered after the reply.
			for (Pc pc : account.pcs) {
				if (pc.deviceId.equals(uri.substring("/devices/".length()))) {
					account.pcs.remove(pc);
					return new JSONObject();
				}
			}
			return null;
		}
		if (method.equals("POST") && uri.equals("/layouts")) {
			JSONObject data = request.getJSONObject("data");
			String id = UUID.randomUUID().toString();
			JSONObject layout = new JSONObject().put("id", id).put("name", data.getString("name")).put("serialized", data.getString("serialized"));
			account.layouts.put(id, layout);
			return layout;
		}
		if (method.equals("DELETE") && uri.startsWith("/layouts/")) {
			return account.layouts.remove(uri.substring("/layouts/".length()));
		}
		if (!method.equals("GET")) {
			return null;
		}
		if (uri.startsWith("/streams/") || uri.startsWith("/incognitos/") || uri.startsWith("/incognitos-info/")) {
			Pc pc = findStream(account, uri.substring(uri.lastIndexOf('/') + 1));
			if (pc == null) {
				return null;
			}
			JSONObject headers = request.optJSONObject("headers");
			String type = headers == null ? "info" : headers.optString("type", "info");
			if (uri.startsWith("/incognitos-info/") || type.equals("info")) {
				return new JSONObject().put("localization", country).put("preferred_relay_port", Integer.parseInt(relayAddr.split(":")[1]))
						.put("app_version", pc.appVersion);
			}
			if (pc.busy) {
				return 403;
			}
			return new JSONObject().put("id", pc.streamId).put("owner_client", pc.clientId).put("private_addr", pc.privateAddr)
					.put("public_addr", pc.publicAddr).put("key", pc.key).put("app_version", pc.appVersion);
		}
		if (uri.equals("/users")) {
			// The free, unpaid plan.
			JSONObject features = new JSONObject()
					.put("max_relay_data", "1024").put("max_streams", "1").put("max_devices", "2")
					.put("max_p2p_resolution", "1080").put("max_p2p_frames", "30").put("max_p2p_bitrate", "10")
					.put("max_relay_resolution", "720").put("max_relay_frames", "30").put("max_relay_bitrate", "5")
					.put("aes_192", "false").put("hdr_streaming", "false").put("av1", "false")
					.put("custom_relay_max_bitrate", "0").put("max_custom_relays", "0");
			return new JSONObject().put("client", account.clientId)
					.put("subscription", new JSONObject().put("type", 1).put("name", "Free").put("features", features))
					.put("extra_relay_data", "0");
		}
		if (uri.equals("/info/")) {
			String[] hostPort = relayAddr.split(":");
			JSONObject relay = new JSONObject().put("addr", relayAddr).put("datacenter", "local").put("country_code", country)
					.put("ports", new JSONArray().put(Integer.parseInt(hostPort[1])));
			return new JSONObject().put("relays", new JSONObject().put("local", new JSONArray().put(relay)));
		}
		if (uri.equals("/peers")) {
			JSONObject peers = new JSONObject();
			peers.put(account.clientId, new JSONObject().put("name", "android").put("constraint", "NA").put("status", "online"));
			for (Pc pc : account.pcs) {
				JSONObject peer = new JSONObject().put("name", pc.name).put("constraint", "NA").put("status", pc.online ? "online" : "offline")
						.put("last_ip", new JSONObject().put("public_addr", pc.publicAddr).put("private_addr", pc.privateAddr));
				JSONObject streams = new JSONObject();
				if (pc.online) {
					streams.put(pc.streamId, new JSONObject().put("name", pc.name).put("key", "-").put("app_version", pc.appVersion)
							.put("private_addr", pc.privateAddr).put("public_addr", pc.publicAddr).put("status", streamStatus(pc)));
				}
				if (pc.sharedBy != null) {
					peer.put("invitation", new JSONObject().put("owner_name", pc.sharedBy).put("created_at", "0").put("duration", "0"));
				}
				peers.put(pc.clientId, peer.put("streams", streams));
			}
			return peers;
		}
		if (uri.equals("/devices")) {
			JSONArray devices = new JSONArray();
			for (Pc pc : account.pcs) {
				if (pc.sharedBy != null) continue;
				devices.put(new JSONObject().put("client", pc.clientId).put("id", pc.deviceId).put("mac_address", pc.mac)
						.put("name", pc.name).put("constraint", "NA").put("groups", pc.groups)
						.put("metadata", "\"streamer:1\",\"type:1\"").put("connection_id", pc.online ? pc.streamId : ""));
			}
			return devices;
		}
		if (uri.startsWith("/incognito-state")) {
			// A connection id (with or without a session suffix) naming no online PC's stream is unknown: 404.
			String cid = uri.substring(uri.indexOf("cid=") + 4);
			for (Account owner : accounts.values()) {
				Pc pc = findStream(owner, cid.length() > 14 ? cid.substring(0, 14) : cid);
				if (pc != null) {
					return new JSONArray().put(pc.busy ? 1 : 0);
				}
			}
			return null;
		}
		if (uri.startsWith("/devices/") && uri.endsWith("/shortcuts")) {
			String deviceId = uri.substring("/devices/".length(), uri.length() - "/shortcuts".length());
			for (Pc pc : account.pcs) {
				if (pc.deviceId.equals(deviceId)) {
					return pc.shortcuts;
				}
			}
			return null;
		}
		if (uri.equals("/layouts/")) {
			return new JSONArray(account.layouts.values());
		}
		if (uri.startsWith("/layouts/")) {
			return account.layouts.get(uri.substring("/layouts/".length()));
		}
		return null;
	}

	/** Adds a PC to an account, as when a PC signs in; the account's connections hear device_registered. */
	public void addPc(String login, Pc pc) throws Exception {
		Account account;
		synchronized (this) {
			account = accounts.get(login);
			add(account, pc);
		}
		event(account, "device_registered", new JSONObject().put("id", pc.deviceId).put("client", pc.clientId).put("name", pc.name));
	}

	void add(Account account, Pc pc) {
		account.pcs.add(pc);
		if (pc.mac == null) {
			pcsAdded++;
			pc.mac = String.format("02:00:00:00:%02x:%02x", pcsAdded >> 8 & 255, pcsAdded & 255);
		}
	}

	/** Tells the account's connections of the PC's state (pc.online, pc.busy) as it is now, as the server does when it changes. */
	public void announce(Pc pc) throws Exception {
		Account account = null;
		synchronized (this) {
			for (Account a : accounts.values()) {
				if (a.pcs.contains(pc)) {
					account = a;
				}
			}
		}
		if (pc.online) {
			event(account, "stream_updated", new JSONObject().put("owner_client", pc.clientId).put("id", pc.streamId).put("status", streamStatus(pc)));
		} else {
			event(account, "client_disconnected", pc.clientId);
		}
	}

	/** The status /peers and stream_updated give a PC's stream: "connected" while it streams to another client. */
	static String streamStatus(Pc pc) {
		return pc.busy ? "connected" : "ready";
	}

	/** Sends an event to the account's open signalling connections. */
	void event(Account account, String event, Object data) throws Exception {
		List<OutputStream> sockets;
		synchronized (this) {
			sockets = new ArrayList<>(account.sockets);
		}
		String text = new JSONObject().put("event", event).put("data", data).toString();
		for (OutputStream out : sockets) {
			try {
				send(out, text);
			} catch (IOException e) {
				synchronized (this) {
					account.sockets.remove(out);
				}
			}
		}
	}

	/** The online PC whose stream has this id. */
	static Pc findStream(Account account, String streamId) {
		for (Pc pc : account.pcs) {
			if (pc.online && pc.streamId.equals(streamId)) {
				return pc;
			}
		}
		return null;
	}

	static void send(OutputStream out, String text) throws IOException {
		byte[] payload = text.getBytes(StandardCharsets.UTF_8);
		ByteArrayOutputStream frame = new ByteArrayOutputStream();
		frame.write(0x81);
		if (payload.length < 126) {
			frame.write(payload.length);
		} else if (payload.length < 65536) {
			frame.write(126);
			frame.write(payload.length >> 8);
			frame.write(payload.length & 255);
		} else {
			frame.write(127);
			for (int i = 7; i >= 0; i--) {
				frame.write((int) ((long) payload.length >> (8 * i)) & 255);
			}
		}
		frame.write(payload);
		synchronized (out) {
			out.write(frame.toByteArray());
			out.flush();
		}
	}

	/** The next text message, null when the client closed. Answers pings and closes. */
	static String readFrame(InputStream in, OutputStream out) throws IOException {
		ByteArrayOutputStream message = new ByteArrayOutputStream();
		while (true) {
			int b0 = in.read();
			if (b0 < 0) {
				return null;
			}
			int b1 = in.read();
			long length = b1 & 0x7F;
			if (length == 126) {
				length = (in.read() << 8) | in.read();
			} else if (length == 127) {
				length = 0;
				for (int i = 0; i < 8; i++) {
					length = (length << 8) | in.read();
				}
			}
			byte[] mask = new byte[4];
			if ((b1 & 0x80) != 0) {
				readFully(in, mask);
			}
			byte[] payload = new byte[(int) length];
			readFully(in, payload);
			for (int i = 0; i < payload.length; i++) {
				payload[i] ^= mask[i & 3];
			}
			int opcode = b0 & 0x0F;
			if (opcode == 8) {
				synchronized (out) {
					out.write(new byte[]{(byte) 0x88, 0});
					out.flush();
				}
				return null;
			}
			if (opcode == 9) {
				synchronized (out) {
					out.write(new byte[]{(byte) 0x8A, 0});
					out.flush();
				}
				continue;
			}
			message.write(payload);
			if ((b0 & 0x80) != 0) {
				return new String(message.toByteArray(), StandardCharsets.UTF_8);
			}
		}
	}

	static void readFully(InputStream in, byte[] buffer) throws IOException {
		int done = 0;
		while (done < buffer.length) {
			int n = in.read(buffer, done, buffer.length - done);
			if (n < 0) {
				throw new EOFException();
			}
			done += n;
		}
	}

	static String readLine(InputStream in) throws IOException {
		StringBuilder sb = new StringBuilder();
		int b;
		while ((b = in.read()) != -1 && b != '\n') {
			if (b != '\r') {
				sb.append((char) b);
			}
		}
		if (b == -1 && sb.length() == 0) {
			throw new EOFException();
		}
		return sb.toString();
	}
}
