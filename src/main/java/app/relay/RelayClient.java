/*
 * Signs a device in to a relay service, keeps a websocket signalling session, and tracks the
 * peers, their streams and the relays used to reach them. connect() first gets an api key over
 * HTTPS, from verification or, when verification answers 404, from device registration. It then
 * opens the websocket, sends the key, and loads the account, the own country and the relay list.
 * Each later request is JSON text that the calling thread sends on the socket before blocking on
 * replySignal; onMessage, on the socket thread, stores any reply that carries a status in
 * lastStatus and lastResponse and releases that semaphore. Pushed events such as welcome, stream
 * and client changes rewrite the peers map under lock and then tell the callback. openStream() and
 * connectToStream() pick a relay from the sorted list, obtain a stream token or key, and fill in
 * the caller's StreamInfo.
 */
package app.relay;

import android.content.Context;
import android.os.Build;
import android.provider.Settings;
import android.util.Base64;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.MalformedURLException;
import java.net.Socket;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.InvalidKeyException;
import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.UnrecoverableKeyException;
import java.security.cert.CertificateException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLSocket;

import org.apache.http.HttpResponse;
import org.apache.http.HttpVersion;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.SingleClientConnManager;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.params.HttpProtocolParams;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import androidx.fragment.app.RelaySocket;
import androidx.fragment.app.UiHelpers;
import app.client.BaseClient;
import app.core.AppHolder;
import app.dialog.TaskRunner;
import app.layouteditor.PageManager;
import app.remote.RemoteSession;
import app.sorting.PeerComparator;
import app.util.StringUtils;
import app.websocket.RelayListener;
import app.websocket.WebSocketClient;
import app.websocket.WebSocketRunnable;

/**
 * Keeps all session state in public mutable fields shared by calling threads and the socket
 * thread. The peers map is guarded by lock. The reply fields depend instead on the semaphore
 * hand-off in onMessage, so two requests must never wait on replySignal at the same time, because
 * only the latest reply is kept. Most request methods report failure as -1, or null for
 * fetchIncognitoState, when there is no socket, the wait times out, or the status is not 200.
 */
public final class RelayClient extends BaseClient implements RelayListener {
    /**
     * Static, so each requestVerification call replaces the registry, params and connection
     * manager for every instance; the https scheme uses SSLSocketFactory.getSocketFactory() on
     * port 443 and the http scheme uses port 80.
     */
    public static SchemeRegistry schemeRegistry;
    public static HttpParams httpParams;
    public static SingleClientConnManager connManager;
    /**
     * Country code of the relay that sortRelays left at the front of the list on its last call;
     * static, so it is shared by all instances.
     */
    public static String selectedRelay;
    /**
     * Handed to Cipher.init in onStreamRead to unwrap the RSA-OAEP encrypted stream key, so it
     * must be set before a key exchange is started in connectToStream.
     */
    public PrivateKey privateKey;
    public PublicKey publicKey;
    /**
     * Null until connect creates it. Most request methods check for null and return -1, while
     * fetchDevices, fetchPeers and fetchAccount send on it directly.
     */
    public WebSocketClient socket;
    /**
     * Client id from the verification or registration reply, replaced by the one in the welcome
     * event; getDevices skips the peer with this id, so the own device never appears in its own
     * list.
     */
    public String clientId;
    /**
     * Client id taken from the /users reply in fetchAccount and exposed through
     * getProperty("user.clientid").
     */
    public String accountClientId;
    /**
     * Set only after connect has fetched the account, location and relays; connectToStream needs
     * it, and a new connect call disconnects first when it is set.
     */
    public boolean connected;
    /**
     * Set by onConnect when the websocket opens; connect checks it after its 3 s wait to tell an
     * opened socket apart from one that failed and released connectSignal through notifyFailure.
     */
    public boolean ready;
    /**
     * When true, getDevices lists only peers whose metadata contains streamer:1 or that were
     * invited; applyOption("show_only_servers", ...) sets it.
     */
    public boolean showOnlyServers;
    /**
     * Derived in fetchAccount from the subscription type number: type 4 or higher sets plusPlan,
     * type 6 or higher also sets proPlan; for example, type 5 sets plus only.
     */
    public boolean plusPlan;
    public boolean proPlan;
    /**
     * connectSignal is released by onConnect and by notifyFailure, so connect's 3 s wait ends as
     * soon as either outcome is known.
     */
    public final Semaphore connectSignal;
    /**
     * Released by onMessage for every message that has a status field, by notifyStatus, and by
     * notifyFailure when a thread is waiting; each request waits on it for 3 s, or 15 s in the key
     * exchange.
     */
    public final Semaphore replySignal;
    /**
     * Released when a cookie_created event carrying a data field arrives.
     */
    public final Semaphore cookieSignal;
    /**
     * Released by onStreamRead after the ack stage of a key exchange has filled streamIv and
     * streamKey; connectToStream waits on it for up to 15 s.
     */
    public final Semaphore streamReadSignal;
    /**
     * Released by onSessionEstablished after localAddress is set; connect waits on it so that
     * fetchLocation can compare localAddress.
     */
    public final Semaphore sessionSignal;
    /**
     * Monitor for every read or write of peers and of the PeerInfo and StreamInfo objects inside
     * it, on both the socket thread and calling threads.
     */
    public final Object lock;
    /**
     * Mailbox for the latest reply: each request resets lastStatus to -1 before sending, so if
     * nothing arrives within the wait the caller sees -1 instead of an older status.
     */
    public int lastStatus;
    public String lastResponse;
    /**
     * Compared with ConnectionConfig.address.toHostString() in openStream; an empty string means
     * no preferred relay.
     */
    public String preferredRelay;
    /**
     * Set from the localPort option and returned by getProperty("localPort") only while a socket
     * exists.
     */
    public int localPort;
    /**
     * Filled by onStreamRead from the ack stage: the first 16 decoded iv bytes, and the
     * RSA-decrypted stream key with its length in streamKeyLength; connectToStream copies them
     * into the StreamInfo.
     */
    public final byte[] streamIv;
    public final byte[] streamKey;
    public int streamKeyLength;
    /**
     * Maps a peer client id to its PeerInfo; rebuilt by onWelcome, reconciled by fetchPeers and
     * fetchDevices, and edited by the client and device events.
     */
    public HashMap peers;
    /**
     * Key and value pairs that buildDeviceRequest turns into the metadata string of a
     * registration; applyOption fills it.
     */
    public final HashMap deviceProperties;
    /**
     * Relay candidates, added by fetchAccount for custom relays and by fetchRelays for server
     * relays; nothing in this class removes entries from it, and the ping worker holds the same
     * list object.
     */
    public final ArrayList relays;
    /**
     * The relay whose token request succeeded in the last openStream call; its domain becomes
     * relayDomain when relaysLoaded is false.
     */
    public ConnectionConfig currentRelay;
    public final AccountInfo subscription;
    /**
     * Started once by fetchRelays and stopped by disconnect, which interrupts it and waits up to 4
     * s.
     */
    public final RelayWorkerThread pingThread;
    public final PageManager geoLocator;
    public final Vector2 location;
    /**
     * The own country code; "XX" means unknown and turns off the distance-based ordering in
     * openStream.
     */
    public String country;
    /**
     * Country reused by fetchLocation when localAddress and remoteAddress are valid and share the
     * same address, which saves the geolocation request.
     */
    public String cachedCountry;
    /**
     * Set from the ClientIP of the session_established event; remoteAddress is compared with it in
     * fetchLocation.
     */
    public final Endpoint localAddress;
    public final Endpoint remoteAddress;
    /**
     * True only when fetchRelays found an existing relay list (custom relays from fetchAccount)
     * that none of the server relays duplicate; openStream then asks the relay itself for TLS and
     * domain details.
     */
    public boolean relaysLoaded;
    public String appVersion;
    /**
     * tlsEnabled is set when the relay could not be reached over plain TCP or the relay demands
     * TLS; forceTls records that demand. Both are read through getProperty.
     */
    public boolean tlsEnabled;
    public boolean forceTls;
    public String relayDomain;

    /**
     * Starts with no socket, no peers and the country "XX". The semaphores start with zero
     * permits, so each wait blocks until the socket thread releases it or the timeout passes.
     */
    public RelayClient() {
        this.callback = null;
        this.socket = null;
        this.clientId = null;
        this.accountClientId = null;
        this.connected = false;
        this.ready = false;
        this.showOnlyServers = true;
        this.plusPlan = false;
        this.proPlan = false;
        this.connectSignal = new Semaphore(0);
        this.replySignal = new Semaphore(0);
        this.cookieSignal = new Semaphore(0);
        this.streamReadSignal = new Semaphore(0);
        this.sessionSignal = new Semaphore(0);
        this.lock = new Object();
        this.lastStatus = -1;
        this.lastResponse = "";
        this.preferredRelay = "";
        this.localPort = 0;
        this.streamIv = new byte[16];
        this.streamKey = new byte[256];
        this.streamKeyLength = 0;
        this.peers = null;
        this.deviceProperties = new HashMap<>();
        this.relays = new ArrayList<>();
        this.currentRelay = null;
        this.subscription = new AccountInfo();
        // worker.target refers to the relays list object itself, not a copy, so relays added later
        // are in the list the worker holds.
        RelayWorkerThread worker = new RelayWorkerThread(2);
        worker.target = this.relays;
        this.pingThread = worker;
        this.geoLocator = new PageManager();
        this.location = new Vector2(0.0, 0.0);
        this.country = "XX";
        this.cachedCountry = "";
        this.localAddress = new Endpoint();
        this.remoteAddress = new Endpoint();
        this.relaysLoaded = false;
        this.appVersion = null;
        this.tlsEnabled = false;
        this.forceTls = false;
        this.relayDomain = null;
        this.peers = new HashMap<>();
        new ArrayList<>();
    }

    /**
     * Builds the GET request for a stream addressed by incognito id; for ("s1", "a:1", "b:2",
     * "p2p") the text is
     * {"method":"GET","uri":"/incognitos/s1","headers":{"private_addr":"a:1","public_addr":"b:2","type":"p2p","format":"h264"}}.
     * The format is always h264.
     */
    public static String buildStreamRequest(String streamId, String privateAddr, String publicAddr, String type) {
        return StringUtils.concat(StringUtils.concat(StringUtils.concat(StringUtils.concat(StringUtils.concat(StringUtils.concat(StringUtils.concat(StringUtils.concat(StringUtils.concat(StringUtils.concat(new String()
                .concat("{\"method\":\"GET\",\"uri\":\"/incognitos/"), streamId), "\",\"headers\":{\"private_addr\":\""), privateAddr),
                "\",\"public_addr\":\""), publicAddr), "\",\"type\":\""), type), "\",\"format\":\""), "h264"), "\"}}");
    }

    /**
     * Builds the token request openStream sends to each relay candidate; incognito chooses the
     * data key, so ("s1", "r:443", false, "8000") gives
     * {"method":"POST","uri":"/tokens","data":{"stream":"s1","relay_addr":"r:443","bitrate":"8000","type":
     * "relay","format": "h264"}}.
     */
    public static String buildTokenRequest(String streamId, String relayAddr, boolean incognito, String bitrate) {
        String request = new String();
        return StringUtils.concat(StringUtils.concat(StringUtils.concat(StringUtils.concat(StringUtils.concat(StringUtils.concat(StringUtils.concat(StringUtils.concat(incognito
                ? request.concat("{\"method\":\"POST\",\"uri\":\"/tokens\",\"data\":{\"incognito\":\"")
                : request.concat("{\"method\":\"POST\",\"uri\":\"/tokens\",\"data\":{\"stream\":\""), streamId),
                "\",\"relay_addr\":\""), relayAddr), "\",\"bitrate\":\""), bitrate), "\",\"type\": \"relay\""),
                ",\"format\": \"h264\""), "}}");
    }

    /**
     * Same shape as buildStreamRequest but addressed to /streams/<id>; connectToStream uses it for
     * streams whose kind is 0.
     */
    public static String buildStreamInfoRequest(String streamId, String privateAddr, String publicAddr, String type) {
        return StringUtils.concat(StringUtils.concat(StringUtils.concat(StringUtils.concat(StringUtils.concat(StringUtils.concat(StringUtils.concat(StringUtils.concat(StringUtils.concat(StringUtils.concat(new String()
                .concat("{\"method\":\"GET\",\"uri\":\"/streams/"), streamId), "\",\"headers\":{\"private_addr\":\""), privateAddr),
                "\",\"public_addr\":\""), publicAddr), "\",\"type\":\""), type), "\",\"format\":\""), "h264"), "\"}}");
    }

    /**
     * Login and password pass through JSONObject.quote, which adds the surrounding quotes and
     * escapes them. The fingerprint is hashed with the salt, and connect passes the device name as
     * the salt, so it matches the fingerprint that buildDeviceRequest sends when registering.
     */
    public static String buildVerificationRequest(String login, String password, String salt) {
        return StringUtils.concat(StringUtils.builder(StringUtils.concat(StringUtils.concat(StringUtils.concat(StringUtils.concat(new String().concat("{\"login\":"), JSONObject.quote(login)),
                ",\"password\":"), JSONObject.quote(password)), ",\"fingerprint\":\"")).append(fingerprint(salt)).toString(), "\"}");
    }

    // Hashes the device id with the salt and formats the digest in a UUID-like layout.
    public static String fingerprint(String salt) {
        // Grows piece by piece, so when hashing throws, the part built so far, or "", is what the
        // catch returns.
        String result = "";
        StringBuilder sb = new StringBuilder("");
        Context context = AppHolder.context;
        String deviceId;
        // Without an application context the id stays null, and appending null to the
        // StringBuilder adds the text "null", so a fingerprint is still produced.
        if (context == null) {
            deviceId = null;
        } else {
            deviceId = Settings.Secure.getString(context.getApplicationContext().getContentResolver(), "android_id");
            // A missing android_id, or one equal to this one constant, is replaced by
            // Build.SERIAL.
            if (deviceId == null || deviceId.equals("9774d56d682e549c")) {
                deviceId = Build.SERIAL;
            }
        }
        String salted = StringUtils.concat("" + sb.append(deviceId).toString(), salt);
        try {
            // SHA-1 gives 20 bytes and the loops use the first 16: four bytes, then three pairs
            // each led by a dash, then a dash and six bytes. This gives 8-4-4-4-12 hex digits; a
            // digest starting 0a 1b 2c 3d 4e 5f gives "0a1b2c3d-4e5f-...". %02x prints a negative
            // byte as two digits, for example -1 as ff.
            MessageDigest messageDigest = MessageDigest.getInstance("SHA-1");
            messageDigest.update(salted.getBytes("UTF-8"));
            byte[] digest = messageDigest.digest();
            int i = 0;
            for (int j = 0; j < 4; j++) {
                result = result + String.format("%02x", Byte.valueOf(digest[i]));
                i++;
            }
            for (int j = 0; j < 3; j++) {
                result = result + String.format("-%02x%02x", Byte.valueOf(digest[i]), Byte.valueOf(digest[i + 1]));
                i += 2;
            }
            result = result + "-";
            for (int j = 0; j < 6; j++) {
                result = result + String.format("%02x", Byte.valueOf(digest[i]));
                i++;
            }
            return result;
        } catch (Exception e) {
            e.printStackTrace();
            return result;
        }
    }

    /**
     * Merges a stream_opened event into the matching stream of a known peer, and creates the
     * stream entry when the id is new. Fields missing from the event keep their old values, and an
     * event for an unknown owner changes nothing but still notifies the callback.
     */
    public final void onStreamOpened(String message) {
        try {
            JSONObject jSONObject = new JSONObject(message);
            if (jSONObject.has("data")) {
                JSONObject data = jSONObject.getJSONObject("data");
                StreamInfo streamInfo = null;
                String ownerClient = data.has("owner_client") ? data.getString("owner_client") : null;
                String streamId = data.has("id") ? data.getString("id") : null;
                if (data.has("name")) {
                    data.getString("name");
                }
                String status = data.has("status") ? data.getString("status") : null;
                String privateAddr = data.has("private_addr") ? data.getString("private_addr") : null;
                String publicAddr = data.has("public_addr") ? data.getString("public_addr") : null;
                String key = data.has("key") ? data.getString("key") : null;
                // The lookup and the field writes run under lock because getDevices and fetchPeers
                // walk the same PeerInfo.streams lists from other threads.
                synchronized (this.lock) {
                    if (this.peers.containsKey(ownerClient)) {
                        PeerInfo peer = (PeerInfo) this.peers.get(ownerClient);
                        for (int i = 0; i < peer.streams.size(); i++) {
                            if (((StreamInfo) peer.streams.get(i)).id.equals(streamId)) {
                                streamInfo = (StreamInfo) peer.streams.get(i);
                                break;
                            }
                        }
                        // The new StreamInfo is appended before its fields are set; a later lookup
                        // compares ids with equals on each entry, so the id should be present in
                        // the event.
                        if (streamInfo == null) {
                            streamInfo = new StreamInfo();
                            peer.streams.add(streamInfo);
                        }
                        if (streamId != null) {
                            streamInfo.id = streamId;
                        }
                        if (status != null) {
                            streamInfo.status = status;
                        }
                        if (key != null) {
                            streamInfo.key = key;
                        }
                        if (privateAddr != null) {
                            streamInfo.privateAddr = privateAddr;
                        }
                        if (publicAddr != null) {
                            streamInfo.publicAddr = publicAddr;
                        }
                    }
                }
                Listener listener = (Listener) this.callback;
                if (listener != null) {
                    listener.notifyStatus();
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Handles the ack stage of the key exchange that connectToStream starts: it takes 16 iv bytes
     * from base64, unwraps the base64 stream key with RSA-OAEP (SHA-1, MGF1) and the private key,
     * then releases streamReadSignal. If parsing or decryption fails, the semaphore is not
     * released and connectToStream waits out its 15 s.
     */
    public final void onStreamRead(String message) {
        try {
            JSONObject jSONObject = new JSONObject(message);
            if (jSONObject.has("data")) {
                JSONObject data = jSONObject.getJSONObject("data");
                if (data.has("stage")) {
                    data.getString("stage");
                    if (new String(data.getString("stage")).equals("ack")) {
                        String ivText = data.getString("streamiv");
                        int i = 0;
                        // The decoded iv must have at least 16 bytes; the copy below reads exactly
                        // that many.
                        byte[] iv = Base64.decode(ivText, 0);
                        for (int j = 0; j < 16; j++) {
                            String.format("%02X", Byte.valueOf(iv[j]));
                        }
                        for (int j = 0; j < 16; j++) {
                            this.streamIv[j] = iv[j];
                        }
                        byte[] encryptedKey = Base64.decode(data.getString("streamkey"), 0);
                        for (int j = 0; j < 10; j++) {
                            String.format("%02X", Byte.valueOf(encryptedKey[j]));
                        }
                        Cipher instance = Cipher.getInstance("RSA/None/OAEPWithSHA1AndMGF1Padding");
                        // Mode 2 is Cipher.DECRYPT_MODE.
                        instance.init(2, this.privateKey);
                        byte[] decrypted = instance.doFinal(encryptedKey);
                        for (int j = 0; j < decrypted.length; j++) {
                            String.format("%02X", Byte.valueOf(decrypted[j]));
                        }
                        // streamKey holds 256 bytes, so the decrypted key must not be longer; the
                        // length is kept separately because the buffer is reused across exchanges.
                        this.streamKeyLength = decrypted.length;
                        for (; i < this.streamKeyLength; i++) {
                            this.streamKey[i] = decrypted[i];
                        }
                        // Released only after streamIv, streamKey and streamKeyLength are all
                        // written, so the thread that acquires the permit sees a complete key.
                        this.streamReadSignal.release();
                    }
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        } catch (NoSuchPaddingException e) {
            e.printStackTrace();
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        } catch (InvalidKeyException e) {
            e.printStackTrace();
        } catch (BadPaddingException e) {
            e.printStackTrace();
        } catch (IllegalBlockSizeException e) {
            e.printStackTrace();
        }
    }

    /**
     * Same merge as onStreamOpened for stream_updated events. It also sends code 130 to the
     * callback's remote session while still holding lock, and notifies the callback only when the
     * owner peer was known.
     */
    public final void onStreamUpdated(String message) {
        try {
            JSONObject jSONObject = new JSONObject(message);
            if (!jSONObject.has("data")) {
                return;
            }
            JSONObject data = jSONObject.getJSONObject("data");
            String ownerClient = data.has("owner_client") ? data.getString("owner_client") : null;
            String streamId = data.has("id") ? data.getString("id") : null;
            if (data.has("name")) {
                data.getString("name");
            }
            String status = data.has("status") ? data.getString("status") : null;
            String privateAddr = data.has("private_addr") ? data.getString("private_addr") : null;
            String publicAddr = data.has("public_addr") ? data.getString("public_addr") : null;
            String key = data.has("key") ? data.getString("key") : null;
            // The callback calls below run inside this synchronized block, so anything they call
            // that takes lock on another thread blocks until this handler returns.
            synchronized (this.lock) {
                boolean updated = false;
                if (this.peers.containsKey(ownerClient)) {
                    PeerInfo peer = (PeerInfo) this.peers.get(ownerClient);
                    StreamInfo streamInfo = null;
                    for (int i = 0; i < peer.streams.size(); i++) {
                        if (((StreamInfo) peer.streams.get(i)).id.equals(streamId)) {
                            streamInfo = (StreamInfo) peer.streams.get(i);
                            break;
                        }
                    }
                    if (streamInfo == null) {
                        streamInfo = new StreamInfo();
                        peer.streams.add(streamInfo);
                    }
                    if (streamId != null) {
                        streamInfo.id = streamId;
                    }
                    if (status != null) {
                        streamInfo.status = status;
                    }
                    if (key != null) {
                        streamInfo.key = key;
                    }
                    if (privateAddr != null) {
                        streamInfo.privateAddr = privateAddr;
                    }
                    if (publicAddr != null) {
                        streamInfo.publicAddr = publicAddr;
                    }
                    Listener listener = (Listener) this.callback;
                    if (listener != null) {
                        Object pending = listener.context.remote;
                        if (pending != null) {
                            ((RemoteSession) pending).handleMessage(130, null);
                        }
                    }
                    updated = true;
                }
                if (updated) {
                    Listener listener = (Listener) this.callback;
                    if (listener != null) {
                        listener.notifyStatus();
                    }
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public final void onWelcome(String message) {
        // Cleared outside lock, before parsing, so a welcome without peers leaves the map empty.
        this.peers.clear();
        try {
            JSONObject jSONObject = new JSONObject(message);
            if (jSONObject.has("data")) {
                JSONObject data = jSONObject.getJSONObject("data");
                if (data.has("client")) {
                    data.getString("client");
                    this.clientId = new String(data.getString("client"));
                }
                if (data.has("peers")) {
                    synchronized (this.lock) {
                        JSONObject peersObject = data.getJSONObject("peers");
                        JSONArray names = peersObject.names();
                        if (names != null) {
                            names.length();
                            for (int i = 0; i < names.length(); i++) {
                                String peerId = names.getString(i);
                                PeerInfo peer;
                                if (!this.peers.containsKey(peerId)) {
                                    peer = new PeerInfo();
                                    this.peers.put(peerId, peer);
                                } else {
                                    peer = (PeerInfo) this.peers.get(peerId);
                                }
                                JSONObject peerObject = peersObject.getJSONObject(names.getString(i));
                                peer.clientId = peerId;
                                // Placeholder addresses keep the host:port form that getDevices
                                // splits at the colon.
                                peer.name = peerObject.has("name") ? peerObject.getString("name") : "unknown";
                                peer.status = peerObject.has("status") ? peerObject.getString("status") : "unknown";
                                if (peerObject.has("streams")) {
                                    JSONObject streamsObject = peerObject.getJSONObject("streams");
                                    JSONArray streamNames = streamsObject.names();
                                    if (streamNames != null) {
                                        for (int j = 0; j < streamNames.length(); j++) {
                                            JSONObject streamObject = streamsObject.getJSONObject(streamNames.getString(j));
                                            String streamId = streamNames.getString(j);
                                            ArrayList streams = peer.streams;
                                            int size = streams.size();
                                            StreamInfo streamInfo = null;
                                            for (int k = 0; k < size; k++) {
                                                StreamInfo candidate = (StreamInfo) streams.get(k);
                                                if (candidate.id.equals(streamId)) {
                                                    streamInfo = candidate;
                                                    break;
                                                }
                                            }
                                            if (streamInfo == null) {
                                                streamInfo = new StreamInfo();
                                                peer.streams.add(streamInfo);
                                            }
                                            streamInfo.id = streamId;
                                            if (streamObject.has("name")) {
                                                streamObject.getString("name");
                                            }
                                            streamInfo.key = streamObject.has("key") ? streamObject.getString("key") : "-";
                                            streamInfo.appVersion = streamObject.has("app_version")
                                                    ? streamObject.getString("app_version") : "0.0.0.0";
                                            streamInfo.privateAddr = streamObject.has("private_addr")
                                                    ? streamObject.getString("private_addr") : "0.0.0.0:0";
                                            streamInfo.publicAddr = streamObject.has("public_addr")
                                                    ? streamObject.getString("public_addr") : "0.0.0.0:0";
                                            streamInfo.status = streamObject.has("status") ? streamObject.getString("status")
                                                    : "offline";
                                        }
                                    }
                                }
                                // last_ip, when present, gives the peer-level addresses that
                                // getDevices shows for peers without online streams.
                                if (peerObject.has("last_ip")) {
                                    JSONObject lastIp = peerObject.getJSONObject("last_ip");
                                    if (lastIp != null) {
                                        if (lastIp.has("public_addr")) {
                                            peer.publicAddr = lastIp.getString("public_addr");
                                        }
                                        if (lastIp.has("private_addr")) {
                                            peer.privateAddr = lastIp.getString("private_addr");
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Signs in and opens the session. It returns 0 only when the HTTPS step, the websocket key
     * request and fetchRelays all succeed, and reports the outcome in status.count: 200 on
     * success, -100 for rejected credentials, -102 for too many attempts, 403 for a rejected key,
     * and -1 for relay loading failures.
     */
    public final int connect(String login, String password, String deviceName, Counter status) {
        if (this.connected) {
            disconnect();
        }
        int result = -1;
        try {
            String apiKey = "";
            StringBuilder apiKeyBuilder = new StringBuilder();
            result = requestVerification(login, password, deviceName, status, apiKeyBuilder);
            // A 403 from verification becomes -100; the 1403 that requestVerification sets for the
            // too-many-attempts body becomes -102. Both end the session and return -1.
            if (result != 0 && status.count == 403) {
                status.count = -100;
                disconnect();
                return -1;
            }
            if (result != 0 && status.count == 1403) {
                status.count = -102;
                disconnect();
                return -1;
            }
            // 200 takes the key from verification; 404 registers the device and takes the key from
            // that reply. Any other code leaves apiKey empty and goes on to the websocket step.
            int code = status.count;
            if (code == 200) {
                apiKey = apiKeyBuilder.toString();
                result = 0;
            } else if (code == 404) {
                StringBuilder registerBuilder = new StringBuilder();
                result = registerDevice(login, password, deviceName, status, registerBuilder);
                if (result != 0) {
                    disconnect();
                    return -1;
                }
                apiKey = registerBuilder.toString();
            }
            if (apiKey == null) {
                status.count = -100;
                disconnect();
                return -1;
            }
            // The api key goes in a header of a GET on "/"; for key k the text is
            // {"method":"GET","uri":"/","headers":{"apikey":"k"}}.
            String request = StringUtils.concat(StringUtils.concat(new String()
                    .concat("{\"method\":\"GET\",\"uri\":\"/\",\"headers\":{\"apikey\":\""), apiKey), "\"}}");
            this.ready = false;
            // A new WebSocketClient is created on each connect; the URL goes through
            // AppHolder.atServer, and this object is registered as its listener.
            WebSocketClient webSocketClient = new WebSocketClient(new URI(AppHolder.atServer("wss://api.relay.example:443/2022-04-01")), this);
            this.socket = webSocketClient;
            Thread thread = webSocketClient.thread;
            // Starts the socket's reader thread only if none is running, so the same client is
            // never given two readers.
            if (thread == null || !thread.isAlive()) {
                (webSocketClient.thread = new Thread(new WebSocketRunnable(webSocketClient))).start();
            }
            // Waits up to 3 s for onConnect or notifyFailure; the return value of tryAcquire is
            // ignored, and ready alone decides whether to continue.
            this.connectSignal.tryAcquire(3000L, TimeUnit.MILLISECONDS);
            if (!this.ready) {
                // With no open socket, result still holds the value from the HTTPS step.
                return result;
            }
            this.lastStatus = -1;
            try {
                this.socket.send(request);
                // The reply wait comes first, then the session_established wait; together they can
                // take up to 6 s. Waiting for the session lets onSessionEstablished fill
                // localAddress before fetchLocation reads it.
                this.replySignal.tryAcquire(3000L, TimeUnit.MILLISECONDS);
                this.sessionSignal.tryAcquire(3000L, TimeUnit.MILLISECONDS);
                int replyStatus = this.lastStatus;
                if (replyStatus == 403) {
                    disconnect();
                    status.count = 403;
                    return -1;
                }
                if (replyStatus == 200) {
                    // Order matters: fetchAccount may add custom relays to relays, which
                    // fetchRelays then treats as an existing list and checks for duplicates.
                    // fetchLocation sets country before openStream uses it.
                    fetchAccount();
                    fetchLocation();
                    result = fetchRelays();
                    if (result == 0) {
                        this.connected = true;
                        status.count = 200;
                        return result;
                    }
                    this.connected = false;
                    disconnect();
                    status.count = -1;
                    return -1;
                }
                return result;
            } catch (InterruptedException e) {
                e.printStackTrace();
            } catch (IllegalStateException e) {
                return result;
            }
        } catch (URISyntaxException e) {
            e.printStackTrace();
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        return result;
    }

    /**
     * Ends a pending request with status -1 by releasing replySignal, forwards the code to the
     * callback's remote session as message 150 with an IntMessage, and clears
     * listener.context.peer.
     */
    public final void notifyStatus(int code) {
        // Written before the release so the woken request thread reads -1 and not a status left
        // from an earlier reply.
        this.lastStatus = -1;
        this.replySignal.release();
        Listener listener = (Listener) this.callback;
        if (listener != null) {
            Object pending = listener.context.remote;
            if (pending != null) {
                IntMessage intMessage = new IntMessage(code);
                ((RemoteSession) pending).handleMessage(150, intMessage);
            }
            listener.context.peer = null;
        }
    }

    /** The signalling socket is open: connect() may go on. */
    public final void onConnect() {
        this.ready = true;
        this.connectSignal.release();
    }

    /**
     * Socket errors take the same path as failures: they wake connect and any waiting request, and
     * notify the remote session.
     */
    public final void onError(Exception exc) {
        notifyFailure(exc);
    }

    public final void notifyFailure(Exception exc) {
        exc.toString();
        // Releasing connectSignal lets connect stop waiting at once; ready is still false, so
        // connect returns without sending the key.
        this.connectSignal.release();
        this.lastStatus = -1;
        // only a request that waits is answered: a permit left over would pair the next reply with the request before it
        if (this.replySignal.hasQueuedThreads()) this.replySignal.release();
        Listener listener = (Listener) this.callback;
        if (listener != null) {
            Object pending = listener.context.remote;
            if (pending != null) {
                IntMessage intMessage = new IntMessage(-1);
                ((RemoteSession) pending).handleMessage(150, intMessage);
            }
            // listener.context.peer is cleared here just as in notifyStatus.
            listener.context.peer = null;
        }
    }

    /**
     * Entry point for every text frame. Messages with an event field are sent to the matching
     * handler on this socket thread, and any message with a status field is then treated as the
     * reply to the pending request. A message carrying both goes down both paths, and invalid JSON
     * is logged and dropped.
     */
    public final void onMessage(String message) {
        if (message.length() > 100) {
            message.substring(0, 100);
        }
        System.currentTimeMillis();
        if (message.length() > 0) {
            try {
                JSONObject jSONObject = new JSONObject(message);
                if (jSONObject.has("event")) {
                    String event = jSONObject.getString("event");
                    if (event.equals("welcome")) {
                        onWelcome(message);
                    } else if (event.equals("_stream_read")) {
                        onStreamRead(message);
                    } else if (event.equals("stream_opened")) {
                        onStreamOpened(message);
                    } else if (event.equals("stream_updated")) {
                        onStreamUpdated(message);
                    } else if (event.equals("client_disconnected")) {
                        onClientDisconnected(message);
                    } else if (event.equals("client_connected")) {
                        onClientConnected(message);
                    } else if (event.equals("device_registered")) {
                        // device_registered only refreshes the callback; peer data changes through
                        // fetchPeers and fetchDevices.
                        Listener listener = (Listener) this.callback;
                        if (listener != null) {
                            listener.notifyStatus();
                        }
                    } else if (event.equals("device_unregistered")) {
                        onDeviceUnregistered(message);
                    } else if (event.equals("device_updated")) {
                        onDeviceUpdated(message);
                    } else if (event.equals("invitation_expired")) {
                        Listener listener = (Listener) this.callback;
                        if (listener != null) {
                            Object pending = listener.context.remote;
                            if (pending != null) {
                                ((RemoteSession) pending).handleMessage(129, null);
                            }
                        }
                        Listener listener2 = (Listener) this.callback;
                        if (listener2 != null) {
                            listener2.notifyStatus();
                        }
                    } else if (event.equals("invitation_removed")) {
                        Listener listener = (Listener) this.callback;
                        if (listener != null) {
                            Object pending = listener.context.remote;
                            if (pending != null) {
                                ((RemoteSession) pending).handleMessage(129, null);
                            }
                        }
                        Listener listener2 = (Listener) this.callback;
                        if (listener2 != null) {
                            listener2.notifyStatus();
                        }
                    } else if (event.equals("invitation_added")) {
                        Listener listener = (Listener) this.callback;
                        if (listener != null) {
                            Object pending = listener.context.remote;
                            if (pending != null) {
                                ((RemoteSession) pending).handleMessage(129, null);
                            }
                        }
                        Listener listener2 = (Listener) this.callback;
                        if (listener2 != null) {
                            listener2.notifyStatus();
                        }
                    } else if (event.equals("cookie_created")) {
                        // The message is parsed again, and getString("data") throws when data is
                        // not a string value, in which case cookieSignal is not released.
                        try {
                            JSONObject jSONObject2 = new JSONObject(message);
                            if (jSONObject2.has("data")) {
                                jSONObject2.getString("data");
                                this.cookieSignal.release();
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    } else if (event.equals("shortcut_removed")) {
                        // Shortcut changes are handled by a CallbackTask on a new thread, with 0
                        // for removed and 1 for added, so the socket thread is not held up.
                        new Thread(new CallbackTask(this, this, 0)).start();
                    } else if (event.equals("shortcut_added")) {
                        new Thread(new CallbackTask(this, this, 1)).start();
                    } else if (event.equals("session_established")) {
                        onSessionEstablished(message);
                    }
                }
                // The response text and status are stored before the release. The release on this
                // semaphore happens-before the waiting thread's acquire, so the requester reads
                // both fields in full.
                if (jSONObject.has("status")) {
                    int status = jSONObject.getInt("status");
                    this.lastResponse = "";
                    this.lastResponse = new String(message);
                    this.lastStatus = status;
                    this.replySignal.release();
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Marks specific server refusals by setting bit 0x10000 on the status: a 403 for the stream
     * limit becomes 65939 and a 404 for an unreachable relay becomes 65940. Other messages, or a
     * reply without a message field, leave status unchanged.
     */
    public final void checkSubscriptionLimit(Counter status) {
        try {
            if (status.count == 403 && this.lastResponse.length() > 0) {
                if (new JSONObject(this.lastResponse).getString("message")
                        .equals("Subscription limit: Maximum number of Streams connected.")) {
                    status.count |= 0x10000;
                }
            } else if (status.count == 404 && this.lastResponse.length() > 0
                    && new JSONObject(this.lastResponse).getString("message").equals("Relay is unreachable.")) {
                status.count |= 0x10000;
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Builds the registration body: name, a fixed all-zero MAC, a fingerprint salted with the
     * name, and metadata from deviceProperties. The metadata is sent as a string whose inner
     * quotes are escaped, so the server receives a JSON object encoded inside a string value.
     */
    public final String buildDeviceRequest(String name) {
        String request = new String();
        String metadata = "{";
        boolean first = true;
        // HashMap iteration order is unspecified, so the order of entries in the metadata string
        // can vary between runs; entries after the first are separated by commas.
        for (Map.Entry entry : (Set<Map.Entry>) this.deviceProperties.entrySet()) {
            if (!first) {
                metadata = StringUtils.concat(metadata, ",");
            }
            StringBuilder sb = StringUtils.builderWith(metadata, "\\\"").append((String) entry.getKey()).append("\\\":\\\"");
            metadata = UiHelpers.concat((String) entry.getValue(), "\\\"", sb);
            first = false;
        }
        String metadataJson = StringUtils.concat(metadata, "}");
        return StringUtils.concat(StringUtils.concat(StringUtils.concat(StringUtils.builder(StringUtils.concat(StringUtils.concat(StringUtils.concat(StringUtils.concat(request.concat("{\"name\":\""), name),
                "\",\"mac_address\":\""), "00:00:00:00:00:00"), "\",\"fingerprint\":\"")).append(fingerprint(name)).toString(),
                "\",\"metadata\":\""), metadataJson), "\"}");
    }

    /**
     * Sends DELETE /layouts/<id> and returns 0 only for status 200 with a non-empty response; a
     * timeout leaves lastStatus at -1 and gives -1.
     */
    public final int deleteLayout(String layoutId) {
        int result = -1;
        if (this.socket == null) {
            return -1;
        }
        new String();
        String request = StringUtils.concat("{\"method\":\"DELETE\",\"uri\":\"/layouts/" + layoutId + "\"", "}");
        this.lastStatus = -1;
        try {
            this.socket.send(request);
            this.replySignal.tryAcquire(3000L, TimeUnit.MILLISECONDS);
        } catch (InterruptedException e) {
            e.printStackTrace();
        } catch (IllegalStateException e) {
            e.printStackTrace();
        }
        return this.lastStatus == 200 && this.lastResponse.length() > 0 ? 0 : result;
    }

    /**
     * Synchronized on this, separate from lock, so it does not overlap with fetchPeers or
     * getDevices on this object. It merges the /devices list into peers and creates a PeerInfo for
     * any client not yet known.
     */
    public final synchronized void fetchDevices() {
        new String();
        this.lastStatus = -1;
        try {
            this.socket.send("{\"method\":\"GET\",\"uri\":\"/devices\"}");
            this.replySignal.tryAcquire(3000L, TimeUnit.MILLISECONDS);
        } catch (InterruptedException e) {
            e.printStackTrace();
        } catch (IllegalStateException e) {
        }
        if (this.lastStatus == 200 && this.lastResponse.length() > 0) {
            try {
                synchronized (this.lock) {
                    JSONArray devices = new JSONObject(this.lastResponse).getJSONArray("data");
                    devices.length();
                    for (int i = 0; i < devices.length(); i++) {
                        JSONObject device = devices.getJSONObject(i);
                        String peerId = device.getString("client");
                        PeerInfo peer;
                        if (!this.peers.containsKey(peerId)) {
                            peer = new PeerInfo();
                            peer.clientId = peerId;
                            this.peers.put(peerId, peer);
                        } else {
                            peer = (PeerInfo) this.peers.get(peerId);
                        }
                        // Missing device fields become "" except constraint, which becomes "NA",
                        // so later string calls on these fields in getDevices do not meet null.
                        peer.deviceId = device.has("id") ? device.getString("id") : "";
                        peer.macAddress = device.has("mac_address") ? device.getString("mac_address") : "";
                        if (device.has("apikey")) {
                            device.getString("apikey");
                        }
                        peer.name = device.has("name") ? device.getString("name") : "";
                        peer.constraint = device.has("constraint") ? device.getString("constraint") : "NA";
                        peer.groups = device.has("groups") ? device.getString("groups") : "";
                        peer.metadata = device.has("metadata") ? device.getString("metadata") : "";
                        peer.connectionId = device.has("connection_id") ? device.getString("connection_id") : "";
                        // Quotes are removed and commas become spaces: the text
                        // "os":"x","streamer":"1" becomes os:x streamer:1. This normalized form is
                        // what getDevices searches for with contains("streamer:1").
                        String metadata = peer.metadata;
                        if (metadata != null) {
                            peer.metadata = (peer.metadata = metadata.replaceAll("\"", "")).replaceAll(",", " ");
                        }
                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Stores a layout under a name. The text is Base64 with flag 2 (NO_WRAP), so the value is one
     * line inside the JSON string, and fetchLayout and fetchLayouts decode it back with DEFAULT
     * flags.
     */
    public final int saveLayout(String name, String layout) {
        int result = -1;
        if (this.socket == null) {
            return -1;
        }
        String serialized = new String(Base64.encode(layout.getBytes(), 2));
        String request = StringUtils.concat(StringUtils.concat(StringUtils.concat(StringUtils.concat(new String()
                .concat("{\"method\":\"POST\",\"uri\":\"/layouts\",\"data\":{\"name\":\""), name), "\",\"serialized\":\""),
                serialized), "\"}}");
        this.lastStatus = -1;
        try {
            this.socket.send(request);
            this.replySignal.tryAcquire(3000L, TimeUnit.MILLISECONDS);
        } catch (InterruptedException e) {
            e.printStackTrace();
        } catch (IllegalStateException e) {
            e.printStackTrace();
        }
        return this.lastStatus == 200 && this.lastResponse.length() > 0 ? 0 : result;
    }

    /**
     * Maps configuration keys to fields or to deviceProperties. Boolean options become "1" only
     * for the exact text "true", and any other value gives "0"; unknown keys are ignored.
     */
    public final void applyOption(String key, String value) {
        boolean isHevc = key.equals("device.hevc");
        String disabled = "0";
        HashMap properties = this.deviceProperties;
        if (isHevc) {
            properties.put("hevc", value.equals("true") ? "1" : "0");
        }
        if (key.equals("device.os")) {
            properties.put("os", value);
        }
        if (key.equals("device.type")) {
            properties.put("type", value);
        }
        if (key.equals("device.streamer")) {
            properties.put("streamer", value.equals("true") ? "1" : disabled);
        }
        if (key.equals("show_only_servers")) {
            this.showOnlyServers = value.equals("true");
        }
        if (key.equals("preferredrelay")) {
            this.preferredRelay = value;
        }
        if (key.equals("localPort")) {
            // The value must parse as an int, or Integer.valueOf throws NumberFormatException to
            // the caller.
            this.localPort = Integer.valueOf(value);
        }
    }

    /**
     * Posts the login, password and fingerprint to the verification endpoint. Returns 0 and
     * appends the api key only for a 200 reply that has a non-empty apikey, and also stores the
     * client id from that reply. status.count receives the HTTP status, or 1403 for the
     * too-many-attempts body.
     */
    public final int requestVerification(String login, String password, String salt, Counter status, StringBuilder apiKeyBuilder) {
        int result = -1;
        // Reset first so that an IOException before any response leaves -1 for connect to see.
        status.count = -1;
        HttpClient client;
        try {
            try {
                KeyStore instance = KeyStore.getInstance(KeyStore.getDefaultType());
                instance.load(null, null);
                new TrustAllSocketFactory(instance);
            } catch (KeyStoreException e) {
                e.printStackTrace();
            } catch (NoSuchAlgorithmException e) {
                e.printStackTrace();
            } catch (CertificateException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            } catch (KeyManagementException e) {
                e.printStackTrace();
            } catch (UnrecoverableKeyException e) {
                e.printStackTrace();
            }
            (schemeRegistry = new SchemeRegistry()).register(new Scheme("https", SSLSocketFactory.getSocketFactory(), 443));
            schemeRegistry.register(new Scheme("http", PlainSocketFactory.getSocketFactory(), 80));
            SSLSocketFactory.getSocketFactory().setHostnameVerifier(SSLSocketFactory.BROWSER_COMPATIBLE_HOSTNAME_VERIFIER);
            httpParams = new BasicHttpParams();
            connManager = new SingleClientConnManager(httpParams, schemeRegistry);
            client = new DefaultHttpClient(connManager, httpParams);
        } catch (Exception e) {
            client = new DefaultHttpClient();
        }
        // Redirects are not followed, so a redirect comes back as its own status and ends in the
        // -1 path; the 3 s socket timeout limits each read.
        client.getParams().setParameter("http.protocol.handle-redirects", Boolean.FALSE);
        HttpConnectionParams.setSoTimeout(client.getParams(), 3000);
        HttpPost httpPost = new HttpPost(AppHolder.atServer("https://api.relay.example:443/2022-04-01/verification"));
        try {
            httpPost.addHeader("Content-Type", "application/json");
            httpPost.setEntity(new StringEntity(buildVerificationRequest(login, password, salt)));
            httpPost.getEntity().toString();
            HttpResponse response = client.execute(httpPost);
            int statusCode = response.getStatusLine().getStatusCode();
            status.count = statusCode;
            String body = "";
            if (statusCode == 200) {
                // The body is read line by line and joined without line breaks, which is enough
                // for a one-line JSON reply.
                BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(response.getEntity().getContent()));
                while (true) {
                    String readLine = bufferedReader.readLine();
                    if (readLine == null) {
                        break;
                    }
                    body = body + readLine;
                }
                try {
                    JSONObject jSONObject = new JSONObject(body);
                    // getString throws when apikey or client is missing; the catch then returns -1
                    // with the builder untouched.
                    String apiKey = jSONObject.getString("apikey");
                    this.clientId = new String(jSONObject.getString("client"));
                    if (apiKey != null && apiKey.length() > 0) {
                        apiKeyBuilder.append(apiKey);
                        result = 0;
                    }
                    return result;
                } catch (JSONException e) {
                    e.printStackTrace();
                    return result;
                }
            }
            if (statusCode == 403) {
                BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(response.getEntity().getContent()));
                while (true) {
                    String readLine = bufferedReader.readLine();
                    if (readLine == null) {
                        break;
                    }
                    body = body + readLine;
                }
                // Compared with the exact body, quotes included, because the server sends the
                // message as a JSON string.
                if (body.equals("\"Too many failed login attempts.\"")) {
                    status.count = 1403;
                }
                return result;
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        return result;
    }

    /**
     * Checks whether a relay address accepts a plain TCP connection: it connects, writes one probe
     * request and closes without reading. A missing colon, a bad port or a refused connection all
     * give false. connect() has no timeout argument; the 3 s SO_TIMEOUT applies to reads only.
     */
    public final boolean testRelayConnection(String addr) {
        String request = StringUtils.concat("RELAY /2022-04-01/tokens/0 RELAY/1.0\r\nStreamToken: 0\r\nAlrevel-Client: 0\r\nHost: " + addr,
                "\r\n\r\n");
        try {
            Socket relaySocket = new Socket();
            relaySocket.setSoTimeout(3000);
            relaySocket.setTcpNoDelay(true);
            relaySocket.setReceiveBufferSize(65536);
            // addr must be host:port; the split is at the first colon, so "r:443" gives host r and
            // port 443.
            String host = addr.substring(0, addr.indexOf(":"));
            String port = addr.substring(addr.indexOf(":") + 1);
            relaySocket.connect(new InetSocketAddress(host, Integer.parseInt(port)));
            relaySocket.getOutputStream().write(request.getBytes());
            relaySocket.close();
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Registers this device when verification answered 404. The login and password go in request
     * headers and the body comes from buildDeviceRequest. The reply is handled like verification:
     * on 200 with a non-empty apikey it returns 0, appends the key and stores the client id.
     */
    public final int registerDevice(String login, String password, String deviceName, Counter status, StringBuilder apiKeyBuilder) {
        int result = -1;
        status.count = -1;
        HttpClient client;
        try {
            KeyStore instance = KeyStore.getInstance(KeyStore.getDefaultType());
            instance.load(null, null);
            new TrustAllSocketFactory(instance);
            BasicHttpParams params = new BasicHttpParams();
            HttpProtocolParams.setVersion(params, HttpVersion.HTTP_1_1);
            HttpProtocolParams.setContentCharset(params, "UTF-8");
            SchemeRegistry registry = new SchemeRegistry();
            registry.register(new Scheme("http", PlainSocketFactory.getSocketFactory(), 80));
            registry.register(new Scheme("https", SSLSocketFactory.getSocketFactory(), 443));
            // A ThreadSafeClientConnManager with HTTP/1.1 and UTF-8 parameters is built per call
            // and not stored, unlike the static pieces used by requestVerification.
            ThreadSafeClientConnManager manager = new ThreadSafeClientConnManager(params, registry);
            client = new DefaultHttpClient(manager, params);
        } catch (Exception e) {
            client = new DefaultHttpClient();
        }
        client.getParams().setParameter("http.protocol.handle-redirects", Boolean.FALSE);
        HttpConnectionParams.setSoTimeout(client.getParams(), 3000);
        HttpPost httpPost = new HttpPost(AppHolder.atServer("https://api.relay.example:443/2022-04-01/devices"));
        try {
            httpPost.setHeader("Monflo-login", login);
            httpPost.setHeader("Monflo-password", password);
            httpPost.addHeader("Content-Type", "application/json");
            httpPost.setEntity(new StringEntity(buildDeviceRequest(deviceName)));
            httpPost.getEntity().toString();
            HttpResponse response = client.execute(httpPost);
            if ((status.count = response.getStatusLine().getStatusCode()) == 200) {
                BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(response.getEntity().getContent()));
                String body = "";
                while (true) {
                    String readLine = bufferedReader.readLine();
                    if (readLine == null) {
                        break;
                    }
                    body = body + readLine;
                }
                try {
                    JSONObject jSONObject = new JSONObject(body);
                    String apiKey = jSONObject.getString("apikey");
                    this.clientId = new String(jSONObject.getString("client"));
                    if (apiKey != null && apiKey.length() > 0) {
                        apiKeyBuilder.append(apiKey);
                        result = 0;
                    }
                    return result;
                } catch (JSONException e) {
                    e.printStackTrace();
                    return result;
                }
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        return result;
    }

    /**
     * Loads the account with GET /users. It fills subscription limits and plan flags, and appends
     * custom relays to relays; this must run before fetchRelays, which treats a non-empty list as
     * already loaded.
     */
    public final void fetchAccount() {
        AccountInfo account = this.subscription;
        String request = StringUtils.concat(new String().concat("{\"method\":\"GET\",\"uri\":\"/users\""), "}");
        this.lastStatus = -1;
        try {
            this.socket.send(request);
            this.replySignal.tryAcquire(3000L, TimeUnit.MILLISECONDS);
        } catch (InterruptedException e) {
            e.printStackTrace();
        } catch (IllegalStateException e) {
        }
        if (this.lastStatus == 200) {
            try {
                JSONObject jSONObject = new JSONObject(this.lastResponse);
                if (jSONObject.has("data")) {
                    JSONObject data = jSONObject.getJSONObject("data");
                    this.accountClientId = data.getString("client");
                    // Custom relay limits are reset before parsing, so an account without a
                    // subscription ends with no custom relays and the custom_relays block below is
                    // skipped.
                    account.customRelayMaxBitrate = 0;
                    account.maxCustomRelays = 0;
                    if (data.has("subscription")) {
                        JSONObject subscriptionObject = data.getJSONObject("subscription");
                        JSONObject features = subscriptionObject.getJSONObject("features");
                        int type = subscriptionObject.getInt("type");
                        this.plusPlan = type >= 4;
                        this.proPlan = type >= 6;
                        account.plan = new String(subscriptionObject.getString("name"));
                        // Every feature value is read as a string and parsed; a missing or
                        // non-numeric field aborts the rest of the parse, leaving the fields set
                        // so far in place.
                        account.maxTransferMb = Long.parseLong(features.getString("max_relay_data"));
                        account.maxSimConnections = Integer.parseInt(features.getString("max_streams"));
                        Integer.parseInt(features.getString("max_devices"));
                        account.p2pMaxHeight = Integer.parseInt(features.getString("max_p2p_resolution"));
                        account.p2pMaxFps = Integer.parseInt(features.getString("max_p2p_frames"));
                        // Bitrates arrive in thousands and are stored multiplied by 1000:
                        // max_p2p_bitrate "8000" becomes 8000000.
                        account.p2pMaxBitrate = Integer.parseInt(features.getString("max_p2p_bitrate")) * 1000;
                        account.relayMaxHeight = Integer.parseInt(features.getString("max_relay_resolution"));
                        account.relayMaxFps = Integer.parseInt(features.getString("max_relay_frames"));
                        account.relayMaxBitrate = Integer.parseInt(features.getString("max_relay_bitrate")) * 1000;
                        features.getString("aes_192").equals("true");
                        account.hdrAllowed = features.getString("hdr_streaming").equals("true");
                        features.getString("av1").equals("true");
                        account.customRelayMaxBitrate = Integer.parseInt(features.getString("custom_relay_max_bitrate")) * 1000;
                        account.maxCustomRelays = Integer.parseInt(features.getString("max_custom_relays"));
                    }
                    if (data.has("extra_relay_data")) {
                        account.extraLimit = Long.parseLong(data.getString("extra_relay_data"));
                    } else {
                        account.extraLimit = 0L;
                    }
                    if (data.has("custom_relays") && account.maxCustomRelays > 0) {
                        JSONArray customRelays = data.getJSONArray("custom_relays");
                        // At most maxCustomRelays entries are taken: with 5 listed and a limit of
                        // 2, only the first two become relays.
                        int length = customRelays.length();
                        int maxCustomRelays = account.maxCustomRelays;
                        if (maxCustomRelays < length) {
                            length = maxCustomRelays;
                        }
                        for (int i = 0; i < length; i++) {
                            JSONObject relayObject = customRelays.getJSONObject(i);
                            ConnectionConfig connectionConfig = new ConnectionConfig();
                            connectionConfig.address.parseHostPort(relayObject.getString("addr"));
                            if (relayObject.has("country_code")) {
                                connectionConfig.countryCode = relayObject.getString("country_code");
                            } else {
                                connectionConfig.countryCode = "";
                            }
                            if (relayObject.has("name")) {
                                connectionConfig.name = relayObject.getString("name");
                            } else {
                                connectionConfig.name = "";
                            }
                            // An explicit latitude and longitude win; otherwise the coordinates
                            // come from the country code. A non-zero return from getCountryCoords
                            // means no match, and the location is then reset to 0,0.
                            if (relayObject.has("latitude") && relayObject.has("longitude")) {
                                connectionConfig.location.x = Float.parseFloat(relayObject.getString("latitude"));
                                connectionConfig.location.y = Float.parseFloat(relayObject.getString("longitude"));
                            } else if (this.geoLocator.getCountryCoords(connectionConfig.countryCode, connectionConfig.location) != 0) {
                                Vector2 relayLocation = connectionConfig.location;
                                relayLocation.x = 0.0;
                                relayLocation.y = 0.0;
                            }
                            if (relayObject.has("ports")) {
                                JSONArray ports = relayObject.getJSONArray("ports");
                                for (int j = 0; j < ports.length(); j++) {
                                    connectionConfig.ports.add(Integer.valueOf(ports.getInt(j)));
                                }
                            }
                            // Each custom relay starts pinging before it is added, so openStream
                            // can rank it by ping along with the server relays.
                            connectionConfig.startPing();
                            this.relays.add(connectionConfig);
                            connectionConfig.address.toHostString();
                        }
                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Asks a relay for its details over a RelaySocket. tlsRequired[0] is both input and output: it
     * chooses open mode 2 instead of 1, and it becomes true when the relay answers forceTLS
     * "true". Returns true only when a 200 reply carries a non-empty forceTLS value, and then also
     * sets relayDomain from domain, or "" when domain is absent.
     */
    public final boolean fetchRelayInfo(boolean[] tlsRequired, String relayAddress) {
        String request = StringUtils.concat("RELAY /relayInfo RELAY/1.0\r\nHost: " + relayAddress, "\r\n\r\n");
        RelaySocket connection = new RelaySocket(11);
        boolean found = false;
        int mode = true == tlsRequired[0] ? 2 : 1;
        String host = relayAddress.substring(0, relayAddress.indexOf(":"));
        String port = relayAddress.substring(relayAddress.indexOf(":") + 1);
        connection.open(mode);
        Endpoint endpoint = new Endpoint();
        endpoint.setFromDotted(host, Integer.parseInt(port));
        // The connect attempt is given 2000 ms; on failure nothing is sent and the sockets are
        // still closed below.
        if (true == connection.connect(endpoint, 2000, null)) {
            try {
                byte[] bytes = request.getBytes();
                int length = bytes.length;
                connection.write(bytes, length);
                if (length > 0) {
                    byte[] buffer = new byte[1024];
                    String forceTlsText = "";
                    String received = "";
                    int read;
                    // Reads until read returns 0 or less, so the whole reply is collected before
                    // parsing; this depends on the relay closing the connection or the read giving
                    // up.
                    do {
                        read = connection.read(buffer, 0, 1024);
                        if (read > 0) {
                            received = received + new String(buffer, 0, read, StandardCharsets.UTF_8);
                        }
                    } while (read > 0);
                    if (received.length() > 0) {
                        if (received.contains("RELAY/1.0 200 OK")) {
                            if (received.indexOf("\r\n\r\n") != -1) {
                                // The JSON is taken from the first brace onward, which skips the
                                // status line and headers; a reply body
                                // {"domain":"d","forceTLS":"false"} gives true, keeps
                                // tlsRequired[0] as it was and sets relayDomain to d.
                                String json = received.substring(received.indexOf("{"));
                                try {
                                    JSONObject jSONObject = new JSONObject(json);
                                    if (jSONObject.has("version")) {
                                        jSONObject.getString("version");
                                    }
                                    String domain = jSONObject.has("domain") ? jSONObject.getString("domain") : "";
                                    if (jSONObject.has("forceTLS")) {
                                        forceTlsText = jSONObject.getString("forceTLS");
                                    }
                                    if (forceTlsText.length() != 0) {
                                        found = true;
                                        if (forceTlsText.equals("true")) {
                                            tlsRequired[0] = true;
                                        }
                                        this.relayDomain = new String(domain);
                                        found = true;
                                    }
                                } catch (JSONException e) {
                                }
                            }
                        }
                    }
                }
            } catch (IOException e) {
                e.toString();
            }
        }
        // Both possible sockets are closed, whichever mode was used, and close errors are only
        // logged.
        try {
            Socket plainSocket = (Socket) connection.plainSocket;
            if (plainSocket != null) {
                plainSocket.close();
            }
            Socket sslSocket = (SSLSocket) connection.tlsSocket;
            if (sslSocket != null) {
                sslSocket.close();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return found;
    }

    /**
     * Stops the ping worker (waiting up to 4 s), empties peers, posts a close task to the
     * websocket's handler if its socket exists, and clears the session flags. connect also calls
     * this on failures that can occur before any websocket exists; the exception from a null
     * socket is then caught here.
     */
    public final void disconnect() {
        Thread thread = this.pingThread;
        thread.interrupt();
        try {
            thread.join(4000L);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        this.peers.clear();
        try {
            WebSocketClient webSocketClient = this.socket;
            if (webSocketClient.socket != null) {
                webSocketClient.handler.post(new TaskRunner(26, webSocketClient));
            }
        } catch (Exception e) {
        }
        // Cleared last, after the close task is posted, so connect sees connected false and does
        // not try to disconnect again.
        this.clientId = null;
        this.ready = false;
        this.connected = false;
    }

    /**
     * Gets a relay token for a stream. It refreshes the stream's localization, preferred port and
     * version, orders the relays by ping and distance, then tries them in turn until one returns a
     * token. On success it stores the relay address, random value and key in the stream, probes
     * the relay for TLS needs, and returns 0; otherwise it returns -1 with the status in
     * status.count.
     */
    public final int openStream(StreamInfo stream, Counter status) {
        long kind = stream.kind;
        // A positive kind uses the incognito info endpoint and any other kind uses the stream
        // endpoint with type info; both fill the same three fields.
        if (kind > 0L) {
            if (this.socket != null) {
                String streamId = stream.id;
                new String();
                String request = "{\"method\":\"GET\",\"uri\":\"/incognitos-info/" + streamId + "\"}";
                this.lastStatus = -1;
                try {
                    this.socket.send(request);
                    this.replySignal.tryAcquire(3000L, TimeUnit.MILLISECONDS);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                // status.count takes the info status, which the token loop below overwrites when
                // any relay is tried.
                if ((status.count = this.lastStatus) == 200 && this.lastResponse.length() > 0) {
                    try {
                        String response = this.lastResponse;
                        JSONObject jSONObject = new JSONObject(response);
                        if (jSONObject.has("data")) {
                            JSONObject data = jSONObject.getJSONObject("data");
                            if (data.has("localization")) {
                                stream.localization = data.getString("localization");
                            } else {
                                stream.localization = "";
                            }
                            if (data.has("preferred_relay_port")) {
                                stream.preferredPort = data.getInt("preferred_relay_port");
                            }
                            if (data.has("app_version")) {
                                stream.appVersion = data.getString("app_version");
                                String version = stream.appVersion;
                                this.appVersion = new String(version);
                            }
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }
        } else if (this.socket != null) {
            String streamId = stream.id;
            String request = StringUtils.concat(StringUtils.concat(new String().concat("{\"method\":\"GET\",\"uri\":\"/streams/"), streamId),
                    "\",\"headers\":{\"type\":\"info\"}}");
            this.lastStatus = -1;
            try {
                this.socket.send(request);
                this.replySignal.tryAcquire(3000L, TimeUnit.MILLISECONDS);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            if ((status.count = this.lastStatus) == 200 && this.lastResponse.length() > 0) {
                try {
                    String response = this.lastResponse;
                    JSONObject jSONObject = new JSONObject(response);
                    if (jSONObject.has("data")) {
                        JSONObject data = jSONObject.getJSONObject("data");
                        if (data.has("localization")) {
                            stream.localization = data.getString("localization");
                        } else {
                            stream.localization = "";
                        }
                        if (data.has("preferred_relay_port")) {
                            stream.preferredPort = data.getInt("preferred_relay_port");
                        }
                        if (data.has("app_version")) {
                            stream.appVersion = data.getString("app_version");
                            String version = stream.appVersion;
                            this.appVersion = new String(version);
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }
        boolean validLocation;
        // Distance ordering needs both countries known: an own country of "XX", or a stream
        // localization that is empty or "XX", turns it off.
        if (this.country.length() > 0 && !this.country.equals("XX") && stream.localization.length() > 0
                && !stream.localization.equals("XX")) {
            validLocation = true;
        } else {
            validLocation = false;
        }
        ArrayList relayList = this.relays;
        if (validLocation) {
            String currentCountry = this.country;
            Vector2 ownPosition = new Vector2();
            Vector2 streamerPosition = new Vector2();
            PageManager locator = this.geoLocator;
            locator.getCountryCoords(currentCountry, ownPosition);
            locator.getCountryCoords(stream.localization, streamerPosition);
            int size = relayList.size();
            // Each relay's distance is the sum of own-to-relay and streamer-to-relay kilometres; a
            // relay 300 km from the viewer and 700 km from the streamer scores 1000.
            for (int i = 0; i < size; i++) {
                ConnectionConfig connectionConfig = (ConnectionConfig) relayList.get(i);
                Vector2 relayLocation = connectionConfig.location;
                double ownDistance = PageManager.distanceKm(ownPosition, relayLocation);
                connectionConfig.distance = PageManager.distanceKm(streamerPosition, connectionConfig.location) + ownDistance;
            }
        }
        int size = relayList.size();
        boolean hasPing = false;
        for (int i = 0; i < size; i++) {
            // Integer.MAX_VALUE is the ping value for no reply, so one answering relay is enough
            // to enable ping ordering.
            if (((ConnectionConfig) relayList.get(i)).ping != Integer.MAX_VALUE) {
                hasPing = true;
                break;
            }
        }
        if (this.socket == null) {
            return -1;
        }
        ArrayList sorted = new ArrayList<>();
        sortRelays(sorted, validLocation, hasPing);
        // sortRelays copies the whole list, so an empty result means no relays at all. Pings are
        // restarted and, after one second, sorting is tried once more; a still-empty list ends
        // with status 503.
        if (sorted.size() == 0) {
            int count = relayList.size();
            for (int i = 0; i < count; i++) {
                ((ConnectionConfig) relayList.get(i)).startPing();
            }
            try {
                Thread.sleep(1000L);
            } catch (InterruptedException e) {
            }
            int count2 = relayList.size();
            for (int i = 0; i < count2; i++) {
                if (((ConnectionConfig) relayList.get(i)).ping != Integer.MAX_VALUE) {
                    hasPing = true;
                    break;
                }
            }
            sortRelays(sorted, validLocation, hasPing);
            if (sorted.size() == 0) {
                status.count = 503;
                return -1;
            }
        }
        // The preferred relay, when configured and known, is tried first without a ping check.
        boolean foundPreferredRelay = false;
        if (this.preferredRelay.length() > 0) {
            int count = relayList.size();
            for (int i = 0; i < count; i++) {
                ConnectionConfig connectionConfig = (ConnectionConfig) relayList.get(i);
                if (connectionConfig.address.toHostString().equals(this.preferredRelay)) {
                    // Inserted at the front without removing the sorted copy, so this relay can be
                    // tried twice, first here and again at its sorted position.
                    sorted.add(0, connectionConfig);
                    foundPreferredRelay = true;
                    break;
                }
            }
        }
        int sortedCount = sorted.size();
        for (int i = 0; i < sortedCount; i++) {
            ((ConnectionConfig) sorted.get(i)).address.toHostString();
        }
        boolean tokenAccepted = false;
        boolean limitReached = false;
        // First pass only tries relays that answer a ping, second pass tries every relay.
        for (int pass = 0; pass < 2; pass++) {
            int count = sorted.size();
            for (int index = 0; index < count; index++) {
                ConnectionConfig candidateRelay = (ConnectionConfig) sorted.get(index);
                boolean tryRelay;
                if (pass == 0) {
                    // Only the first candidate of pass 0 can be the preferred one, and the flag is
                    // cleared so later candidates go through the ping check.
                    if (foundPreferredRelay) {
                        tryRelay = true;
                        foundPreferredRelay = false;
                    } else if (hasPing) {
                        tryRelay = false;
                        try {
                            String host = candidateRelay.address.toHostString();
                            int colon = host.indexOf(":");
                            if (colon > 0) {
                                host = host.substring(0, colon);
                            }
                            // Runs the system ping once with a 1 s wait; a reply line containing
                            // time= is taken as the host answering. An IOException leaves tryRelay
                            // false, and the relay is then tried only in pass 1.
                            InputStream inputStream = Runtime.getRuntime()
                                    .exec(new String[]{"/system/bin/ping", "-c", "1", "-i", "0.4", "-W", "1", host}).getInputStream();
                            InputStreamReader reader = new InputStreamReader(inputStream);
                            BufferedReader bufferedReader = new BufferedReader(reader);
                            char[] chars = new char[4096];
                            StringBuffer output = new StringBuffer();
                            while (true) {
                                int read = bufferedReader.read(chars);
                                if (read <= 0) {
                                    break;
                                }
                                output.append(chars, 0, read);
                            }
                            bufferedReader.close();
                            String pingOutput = output.toString();
                            if (pingOutput != null && pingOutput.length() > 0 && pingOutput.indexOf("time=") >= 0) {
                                tryRelay = true;
                            }
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                    } else {
                        tryRelay = true;
                    }
                } else {
                    tryRelay = true;
                }
                if (tryRelay) {
                    // The token names the relay at one chosen port: the stream's preferred port if
                    // the relay lists it, else the relay's first port, else 443. A relay with
                    // ports [80, 8443] and preferred port 8443 gives host:8443.
                    Endpoint endpoint = candidateRelay.address;
                    ArrayList ports = candidateRelay.ports;
                    Endpoint target = new Endpoint(endpoint);
                    int preferredPort = stream.preferredPort;
                    boolean portChosen = false;
                    if (preferredPort > 0) {
                        for (int i = 0; i < ports.size(); i++) {
                            if (((Integer) ports.get(i)).intValue() == preferredPort) {
                                target.port = stream.preferredPort;
                                portChosen = true;
                                break;
                            }
                        }
                    }
                    if (!portChosen) {
                        if (ports.size() > 0) {
                            target.port = (Integer) ports.get(0);
                        } else {
                            target.port = 443;
                        }
                    }
                    target.toHostString();
                    this.lastStatus = -1;
                    try {
                        this.socket.send(buildTokenRequest(stream.id, target.toHostString(), stream.kind != 0L, stream.bitrate));
                        this.replySignal.tryAcquire(3000L, TimeUnit.MILLISECONDS);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    } catch (IllegalStateException e) {
                        e.printStackTrace();
                    }
                    String.format("[status:%d]", Integer.valueOf(this.lastStatus));
                    // The first 200 with a body ends both passes and makes this relay the current
                    // one.
                    if ((status.count = this.lastStatus) == 200 && this.lastResponse.length() > 0) {
                        this.currentRelay = candidateRelay;
                        tokenAccepted = true;
                        break;
                    }
                    try {
                        String response = this.lastResponse;
                        JSONObject jSONObject = new JSONObject(response);
                        // A stream-limit refusal ends the search, since other relays would give
                        // the same answer.
                        if (jSONObject.has("message") && jSONObject.getString("message")
                                .equals("Subscription limit: Maximum number of Streams connected.")) {
                            limitReached = true;
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
                if (limitReached) {
                    break;
                }
            }
            if (tokenAccepted || limitReached) {
                break;
            }
        }
        if (status.count == 200 && this.lastResponse.length() > 0) {
            try {
                String response = this.lastResponse;
                // getJSONObject throws when data or stream is missing, and the catch then returns
                // -1 even though a token was accepted.
                JSONObject data = new JSONObject(response).getJSONObject("data");
                JSONObject streamObject = data.getJSONObject("stream");
                if (data.has("random")) {
                    stream.random = data.getString("random");
                }
                if (data.has("relay_addr")) {
                    stream.publicAddr = data.getString("relay_addr");
                }
                if (streamObject.has("id")) {
                    stream.id = streamObject.getString("id");
                }
                String key;
                if (streamObject.has("key")) {
                    key = streamObject.getString("key");
                } else {
                    key = "";
                }
                // A relay that refuses plain TCP turns tlsEnabled on for later connections; a
                // relay that answers leaves the flag as it was.
                boolean reachable = testRelayConnection(stream.publicAddr);
                if (!reachable) {
                    this.tlsEnabled = true;
                }
                // With only custom relays loaded, the relay itself reports its TLS needs and
                // domain. Otherwise the domain comes from the chosen relay's config and forceTls
                // is cleared.
                if (this.relaysLoaded) {
                    boolean[] requiresTls = {this.tlsEnabled};
                    if (fetchRelayInfo(requiresTls, stream.publicAddr)) {
                        if (requiresTls[0]) {
                            this.forceTls = true;
                            this.tlsEnabled = true;
                        } else {
                            this.forceTls = false;
                        }
                    }
                } else {
                    this.relayDomain = this.currentRelay.domain;
                    this.forceTls = false;
                }
                // An earlier key exchange may already have put a key of 16 or more bytes in the
                // stream; this token key is used only when it has not, and only if it has at least
                // 16 characters.
                if (stream.keyLength < 16 && key.length() >= 16) {
                    System.arraycopy(key.getBytes(), 0, stream.keyBytes, 0, key.length());
                    stream.keyLength = key.length();
                }
                return 0;
            } catch (JSONException e) {
                e.printStackTrace();
            }
        } else {
            // The token loop left the last reply in lastResponse, so a stream-limit or
            // unreachable-relay refusal gets the 0x10000 mark here.
            checkSubscriptionLimit(status);
        }
        return -1;
    }

    /**
     * Connects to a stream by one of two paths. Below SDK 24 there is no key exchange: relay
     * streams go to openStream, and p2p streams ask for the stream's addresses and key directly.
     * From SDK 24, a key exchange comes first, and then the same relay or p2p step runs with
     * longer waits.
     */
    public final int connectToStream(StreamInfo stream, StreamInfo ownerStream, Counter status) {
        int sdk = Build.VERSION.SDK_INT;
        boolean parsed = true;
        int result = -1;
        if (sdk < 24) {
            if (this.connected && this.socket != null) {
                if (!stream.connectionType.equals("p2p")) {
                    return openStream(stream, status);
                }
                // A non-zero kind uses the incognito request, kind 0 the stream request; both
                // carry the owner stream's private and public addresses.
                String request = stream.kind != 0L
                        ? buildStreamRequest(stream.id, ownerStream.privateAddr, ownerStream.publicAddr, stream.connectionType)
                        : buildStreamInfoRequest(stream.id, ownerStream.privateAddr, ownerStream.publicAddr, stream.connectionType);
                this.lastStatus = -1;
                try {
                    this.socket.send(request);
                    this.replySignal.tryAcquire(3000L, TimeUnit.MILLISECONDS);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                } catch (IllegalStateException e) {
                }
                if ((status.count = this.lastStatus) == 200 && this.lastResponse.length() > 0) {
                    try {
                        JSONObject data = new JSONObject(this.lastResponse).getJSONObject("data");
                        if (data.has("id")) {
                            stream.id = data.getString("id");
                        }
                        if (data.has("owner_client")) {
                            data.getString("owner_client");
                        }
                        if (data.has("private_addr")) {
                            stream.privateAddr = new String(data.getString("private_addr"));
                        }
                        if (data.has("public_addr")) {
                            stream.publicAddr = new String(data.getString("public_addr"));
                        }
                        if (data.has("key")) {
                            // The key is taken as its UTF-8 bytes, with keyLength fixed at 16
                            // whatever the key's length.
                            stream.keyBytes = (byte[]) data.getString("key").getBytes(StandardCharsets.UTF_8).clone();
                            stream.keyLength = 16;
                        }
                        result = 0;
                    } catch (JSONException e) {
                        e.printStackTrace();
                        parsed = false;
                    }
                    if (!parsed) {
                        // Fall back to the stream data already known from the peer list.
                        for (PeerInfo peer : (Collection<PeerInfo>) this.peers.values()) {
                            if (peer.streams.size() > 0 && peer.status.equals("online")) {
                                ArrayList streams = peer.streams;
                                int size = streams.size();
                                for (int i = 0; i < size; i++) {
                                    StreamInfo candidate = (StreamInfo) streams.get(i);
                                    if (stream.id.equals(candidate.id)) {
                                        stream.publicAddr = new String(candidate.publicAddr);
                                        stream.privateAddr = new String(candidate.privateAddr);
                                        stream.key = new String(candidate.key);
                                        result = 0;
                                    }
                                }
                            }
                        }
                    }
                } else if (status.count == 403 && this.lastResponse.length() > 0) {
                    try {
                        if (new JSONObject(this.lastResponse).getString("message")
                                .equals("Subscription limit: Maximum number of Streams connected.")) {
                            status.count |= 0x10000;
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }
            return result;
        }
        if (this.connected) {
            WebSocketClient webSocketClient = this.socket;
            if (webSocketClient != null) {
                String streamId = stream.id;
                // Here only kind 1 counts as incognito, while the request builders treat any
                // non-zero kind that way.
                boolean incognito = stream.kind == 1L;
                String prefix = StringUtils.concat(new String().concat("{\"method\":\"POST\",\"uri\":\"/exchange\","), "\"data\":{");
                // Starts the key exchange; for stream s1 the text is
                // {"method":"POST","uri":"/exchange","data":{"stream":"s1","stage":"req"}}. The
                // ack that follows arrives as a _stream_read event.
                webSocketClient.send(StringUtils.concat(incognito ? prefix + "\"incognito\":\"" + streamId + "\"," : prefix + "\"stream\":\"" + streamId + "\",",
                        "\"stage\":\"req\"") + "}}");
                try {
                    this.replySignal.tryAcquire(15000L, TimeUnit.MILLISECONDS);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                    return -1;
                } catch (IllegalStateException e) {
                    e.printStackTrace();
                    return -1;
                }
                int replyStatus = this.lastStatus;
                status.count = replyStatus;
                // A 501 reply skips the exchange: keyLength becomes 0, so the p2p step may fill
                // the key from the streamer's key. Any other non-200 status ends with -1.
                if (replyStatus == 501) {
                    stream.keyLength = 0;
                } else {
                    if (replyStatus != 200) {
                        return -1;
                    }
                    try {
                        // Waits for onStreamRead; the tryAcquire result is not checked, so after a
                        // timeout the current streamKey and streamKeyLength are copied as they
                        // are.
                        this.streamReadSignal.tryAcquire(15000L, TimeUnit.MILLISECONDS);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                        return -1;
                    } catch (IllegalStateException e) {
                        e.printStackTrace();
                        return -1;
                    }
                    byte[] keyCopy = new byte[256];
                    int keyLength = this.streamKeyLength;
                    byte[] key = this.streamKey;
                    System.arraycopy(key, 0, keyCopy, 0, keyLength);
                    // The stream gets the 16 iv bytes and the first 32 bytes of streamKey, and
                    // keyLength records the full decrypted length; stream.iv and stream.keyBytes
                    // must hold at least that many bytes.
                    System.arraycopy(this.streamIv, 0, stream.iv, 0, 16);
                    System.arraycopy(key, 0, stream.keyBytes, 0, 32);
                    stream.keyLength = keyLength;
                    if (keyLength <= 0) {
                        return -1;
                    }
                }
                int connectResult;
                // Relay streams go on to openStream with the exchanged key in place; p2p streams
                // ask for the stream details as on the older path, but wait 15 s.
                if (!stream.connectionType.equals("p2p")) {
                    connectResult = openStream(stream, status);
                } else {
                    String request = stream.kind != 0L
                            ? buildStreamRequest(stream.id, ownerStream.privateAddr, ownerStream.publicAddr, stream.connectionType)
                            : buildStreamInfoRequest(stream.id, ownerStream.privateAddr, ownerStream.publicAddr, stream.connectionType);
                    this.lastStatus = -1;
                    try {
                        this.socket.send(request);
                        this.replySignal.tryAcquire(15000L, TimeUnit.MILLISECONDS);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    } catch (IllegalStateException e) {
                    }
                    if ((status.count = this.lastStatus) == 200 && this.lastResponse.length() > 0) {
                        try {
                            JSONObject data = new JSONObject(this.lastResponse).getJSONObject("data");
                            String streamerKey = "";
                            if (data.has("owner_client")) {
                                data.getString("owner_client");
                            }
                            if (data.has("id")) {
                                stream.id = data.getString("id");
                            }
                            if (data.has("name")) {
                                data.getString("name");
                            }
                            if (data.has("private_addr")) {
                                stream.privateAddr = data.getString("private_addr");
                            }
                            if (data.has("public_addr")) {
                                stream.publicAddr = data.getString("public_addr");
                            }
                            if (data.has("key")) {
                                streamerKey = data.getString("key");
                            }
                            if (data.has("app_version")) {
                                this.appVersion = new String(data.getString("app_version"));
                            }
                            // p2p streams carry no relay random value, so any value left from an
                            // earlier openStream is cleared.
                            stream.random = null;
                            // The streamer's key fills the stream only when no exchanged key of 16
                            // or more bytes is present, for example after a 501.
                            if (stream.keyLength < 16 && streamerKey.length() >= 16) {
                                for (int i = 0; i < streamerKey.length(); i++) {
                                    stream.keyBytes[i] = streamerKey.getBytes(StandardCharsets.UTF_8)[i];
                                }
                                stream.keyLength = streamerKey.length();
                            }
                            connectResult = 0;
                        } catch (JSONException e) {
                            e.printStackTrace();
                            connectResult = -1;
                        }
                    } else {
                        // On failure the stream-limit and unreachable marks are applied to the
                        // status before returning -1.
                        checkSubscriptionLimit(status);
                        connectResult = -1;
                    }
                }
                for (int i = 0; i < stream.keyLength; i++) {
                    String.format("[%d][%02x]", Integer.valueOf(i), Byte.valueOf(stream.keyBytes[i]));
                }
                return connectResult;
            }
        }
        return -1;
    }

    /**
     * Sends DELETE /devices/<id>; on 200, CallbackTask with code 2 runs on a new thread, and there
     * is no return value.
     */
    public final void removeDevice(String deviceId) {
        if (this.socket != null) {
            new String();
            String request = StringUtils.concat("{\"method\":\"DELETE\",\"uri\":\"/devices/" + deviceId, "\"}");
            this.lastStatus = -1;
            try {
                this.socket.send(request);
                this.replySignal.tryAcquire(3000L, TimeUnit.MILLISECONDS);
            } catch (InterruptedException e) {
                e.printStackTrace();
            } catch (IllegalStateException e) {
                e.printStackTrace();
            }
            if (this.lastStatus == 200) {
                new Thread(new CallbackTask(this, this, 2)).start();
            }
        }
    }

    /**
     * Fetches an array of integers for a client id. counter.count receives the status; null comes
     * back when there is no socket, the status is not 200, or data is missing. If an element fails
     * to parse, the array already created is returned with the remaining entries left at 0.
     */
    public final int[] fetchIncognitoState(String clientId, Counter counter) {
        int[] states = null;
        if (this.socket == null) {
            return null;
        }
        new String();
        String request = "{\"method\":\"GET\",\"uri\":\"/incognito-state?cid=" + clientId + "\"}";
        this.lastStatus = -1;
        try {
            this.socket.send(request);
            this.replySignal.tryAcquire(3000L, TimeUnit.MILLISECONDS);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        counter.count = this.lastStatus;
        if (this.lastStatus == 200 && this.lastResponse.length() > 0) {
            try {
                JSONObject jSONObject = new JSONObject(this.lastResponse);
                if (jSONObject.has("data")) {
                    JSONArray jSONArray = jSONObject.getJSONArray("data");
                    int length = jSONArray.length();
                    states = new int[length];
                    for (int i = 0; i < length; i++) {
                        states[i] = jSONArray.getInt(i);
                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return states;
    }

    /**
     * Refreshes peers (fetchPeers, which also runs fetchDevices) and rebuilds devices from them
     * under lock. Online peers with streams give one entry per stream; every other peer gives a
     * single entry. Returns 0 once any peer passes the showOnlyServers filter, and -1 when none
     * does.
     */
    public final synchronized int getDevices(ArrayList devices) {
        fetchPeers();
        devices.clear();
        ArrayList collected = new ArrayList<>();
        int result;
        synchronized (this.lock) {
            Iterator iterator = this.peers.values().iterator();
            result = -1;
            while (iterator.hasNext()) {
                PeerInfo peer = (PeerInfo) iterator.next();
                if (this.showOnlyServers) {
                    String metadata = peer.metadata;
                    if ((metadata == null || !metadata.contains("streamer:1")) && !peer.invited) {
                        continue;
                    }
                }
                // The own client is left out, but it still counts toward the 0 result because
                // result is set after this check.
                if (!peer.clientId.equals(this.clientId)) {
                    if (peer.streams.size() > 0 && peer.status.equals("online")) {
                        ArrayList streams = peer.streams;
                        int size = streams.size();
                        for (int i = 0; i < size; i++) {
                            StreamInfo streamInfo = (StreamInfo) streams.get(i);
                            if (streamInfo != null) {
                                String streamId = streamInfo.id;
                                if (streamId != null) {
                                    DeviceInfo deviceInfo = new DeviceInfo();
                                    // Stream entries store the stream id in mac, the peer client
                                    // id in imsi and the peer name in ssid, as the fields stand in
                                    // DeviceInfo.
                                    deviceInfo.mac = new String(streamId);
                                    deviceInfo.imsi = new String(peer.clientId);
                                    deviceInfo.ssid = new String(peer.name);
                                    String groups = peer.groups;
                                    if (groups != "") {
                                        deviceInfo.apn = deviceInfo.hostname = new String(groups);
                                    } else {
                                        deviceInfo.apn = "";
                                    }
                                    deviceInfo.connection = new String(peer.constraint);
                                    deviceInfo.appVersion = streamInfo.appVersion;
                                    String privateAddr = streamInfo.privateAddr;
                                    deviceInfo.privateHost = privateAddr.substring(0, privateAddr.indexOf(":"));
                                    String privateAddr2 = streamInfo.privateAddr;
                                    deviceInfo.privatePort = Integer.parseInt(privateAddr2.substring(privateAddr2.indexOf(":") + 1));
                                    String publicAddr = streamInfo.publicAddr;
                                    deviceInfo.firmware = publicAddr.substring(0, publicAddr.indexOf(":"));
                                    String publicAddr2 = streamInfo.publicAddr;
                                    deviceInfo.publicPort = Integer.parseInt(publicAddr2.substring(publicAddr2.indexOf(":") + 1));
                                    deviceInfo.serial = null;
                                    String streamStatus = streamInfo.status;
                                    if (streamStatus != null) {
                                        deviceInfo.ipAddress = new String(streamStatus);
                                    } else {
                                        deviceInfo.ipAddress = new String("offline");
                                    }
                                    String deviceId = peer.deviceId;
                                    if (deviceId != null) {
                                        deviceInfo.id = new String(deviceId);
                                        deviceInfo.vendor = new String(peer.metadata);
                                        String macAddress = peer.macAddress;
                                        if (macAddress != null) {
                                            deviceInfo.serial = new String(macAddress);
                                        }
                                    } else {
                                        // A peer without a device id is marked with the vendor
                                        // text streamer:1, which puts it in the first group of the
                                        // ordering below.
                                        deviceInfo.vendor = new String("streamer:1");
                                    }
                                    if (peer.invited) {
                                        deviceInfo.roaming = true;
                                        deviceInfo.region = new String(peer.ownerName);
                                        deviceInfo.rssi = peer.createdAt;
                                        deviceInfo.quality = peer.duration;
                                        deviceInfo.readOnly = peer.readOnly;
                                    }
                                    collected.add(deviceInfo);
                                }
                            }
                        }
                    } else {
                        DeviceInfo deviceInfo = new DeviceInfo();
                        deviceInfo.imsi = new String(peer.clientId);
                        // A peer with a connection id is shown as ready and online. Otherwise its
                        // state comes from metadata (booting, then sleeping), then from its
                        // status, and finally defaults to offline.
                        if (peer.connectionId.length() > 0) {
                            deviceInfo.mac = peer.connectionId;
                            deviceInfo.ipAddress = "ready";
                        } else {
                            deviceInfo.mac = null;
                            if (peer.metadata.contains("state:booting")) {
                                deviceInfo.ipAddress = "booting";
                            } else if (peer.metadata.contains("state:sleeping")) {
                                deviceInfo.ipAddress = "sleeping";
                            } else if (peer.status.length() > 0) {
                                deviceInfo.ipAddress = new String(peer.status);
                            } else {
                                deviceInfo.ipAddress = "offline";
                            }
                        }
                        deviceInfo.ssid = new String(peer.name);
                        String groups = peer.groups;
                        if (groups != "") {
                            deviceInfo.apn = deviceInfo.hostname = new String(groups);
                        } else {
                            deviceInfo.apn = "";
                        }
                        deviceInfo.connection = new String(peer.constraint);
                        deviceInfo.serial = null;
                        String publicAddr = peer.publicAddr;
                        // Peer-level addresses are optional here and only their host part is kept;
                        // the port fields stay unset.
                        if (publicAddr != null && publicAddr.length() > 0) {
                            String publicAddr2 = peer.publicAddr;
                            deviceInfo.firmware = publicAddr2.substring(0, publicAddr2.indexOf(":"));
                        }
                        String privateAddr = peer.privateAddr;
                        if (privateAddr != null && privateAddr.length() > 0) {
                            String privateAddr2 = peer.privateAddr;
                            deviceInfo.privateHost = privateAddr2.substring(0, privateAddr2.indexOf(":"));
                        }
                        String deviceId = peer.deviceId;
                        if (deviceId != null) {
                            deviceInfo.id = new String(deviceId);
                            deviceInfo.vendor = new String(peer.metadata);
                            String macAddress = peer.macAddress;
                            if (macAddress != null) {
                                deviceInfo.serial = new String(macAddress);
                            }
                        }
                        if (peer.invited) {
                            deviceInfo.roaming = true;
                            deviceInfo.region = new String(peer.ownerName);
                            deviceInfo.rssi = peer.createdAt;
                            deviceInfo.quality = peer.duration;
                            deviceInfo.readOnly = peer.readOnly;
                        }
                        if (peer.connectionId.length() > 0) {
                            deviceInfo.online = true;
                        }
                        collected.add(deviceInfo);
                    }
                }
                result = 0;
            }
        }
        // Streamers and invited devices come first, the rest after them.
        for (int i = 0; i < collected.size(); i++) {
            if (collected.get(i) != null && (((DeviceInfo) collected.get(i)).vendor != null
                    && ((DeviceInfo) collected.get(i)).vendor.contains("streamer:1") || ((DeviceInfo) collected.get(i)).roaming)) {
                devices.add((DeviceInfo) collected.get(i));
            }
        }
        for (int i = 0; i < collected.size(); i++) {
            if (collected.get(i) != null
                    && (((DeviceInfo) collected.get(i)).vendor == null || !((DeviceInfo) collected.get(i)).vendor.contains("streamer:1"))
                    && !((DeviceInfo) collected.get(i)).roaming) {
                devices.add((DeviceInfo) collected.get(i));
            }
        }
        collected.size();
        return result;
    }

    /**
     * Loads the shortcuts of a device into results, which is appended to and not cleared. Each
     * item needs id, name, path, type and icon_serialized; a missing field stops the parse with
     * -1, and items added before it stay in results.
     */
    public final int fetchShortcuts(String deviceId, ArrayList results) {
        int result = -1;
        if (this.socket == null) {
            return -1;
        }
        new String();
        String request = StringUtils.concat("{\"method\":\"GET\",\"uri\":\"/devices/" + deviceId + "/shortcuts\"", "}");
        this.lastStatus = -1;
        System.currentTimeMillis();
        System.currentTimeMillis();
        try {
            this.socket.send(request);
            this.replySignal.tryAcquire(3000L, TimeUnit.MILLISECONDS);
        } catch (InterruptedException e) {
            e.printStackTrace();
        } catch (IllegalStateException e) {
        }
        System.currentTimeMillis();
        if (this.lastStatus == 200 && this.lastResponse.length() > 0) {
            try {
                JSONArray jSONArray = new JSONObject(this.lastResponse).getJSONArray("data");
                for (int i = 0; i < jSONArray.length(); i++) {
                    String shortcutId = new String(jSONArray.getJSONObject(i).getString("id"));
                    new String(jSONArray.getJSONObject(i).getString("name"));
                    String path = new String(jSONArray.getJSONObject(i).getString("path"));
                    String type = new String(jSONArray.getJSONObject(i).getString("type"));
                    String icon = new String(jSONArray.getJSONObject(i).getString("icon_serialized"));
                    PhotoItem photoItem = new PhotoItem();
                    photoItem.title = null;
                    photoItem.icon = null;
                    photoItem.type = 0;
                    photoItem.id = shortcutId;
                    photoItem.path = path;
                    // Only the type text "game" maps to 1; every other type becomes 0.
                    photoItem.type = type.equals("game") ? 1 : 0;
                    photoItem.iconData = Base64.decode(icon, 0);
                    results.add(photoItem);
                }
                result = 0;
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return result;
    }

    /**
     * Sets country and location. A known country is reused when localAddress and remoteAddress are
     * both valid and share the same address; otherwise the first line of the geolocation reply is
     * used. A country code is accepted only when getCountryCoords returns 0, meaning it found
     * coordinates for it.
     */
    public final void fetchLocation() {
        Endpoint local = this.localAddress;
        boolean localValid = local.isValid();
        Vector2 position = this.location;
        PageManager locator = this.geoLocator;
        if (localValid) {
            Endpoint remote = this.remoteAddress;
            if (remote.isValid() && local.address == remote.address && this.cachedCountry.length() > 0
                    && !this.cachedCountry.equals("XX")) {
                // A cached country without coordinates leaves country unchanged and skips the
                // lookup as well.
                if (locator.getCountryCoords(this.cachedCountry, position) != 0) {
                    return;
                }
                this.country = this.cachedCountry;
                return;
            }
        }
        try {
            URL url = new URL(AppHolder.atServer("https://relay.example/api/geolocation"));
            ((HttpURLConnection) url.openConnection()).setUseCaches(false);
            InputStream inputStream = url.openStream();
            // The reply is read as one line holding the country code; an empty or unknown code
            // leaves country and location unchanged.
            String countryCode = new BufferedReader(new InputStreamReader(inputStream)).readLine();
            if (locator.getCountryCoords(countryCode, position) == 0) {
                this.country = countryCode;
            }
        } catch (MalformedURLException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Loads one layout into info: name into titleText, id into subtitle, and the decoded layout
     * text into iconUrl, which reverses the encoding done by saveLayout.
     */
    public final int fetchLayout(String layoutId, HeaderInfo info) {
        int result = -1;
        if (this.socket == null) {
            return -1;
        }
        new String();
        String request = StringUtils.concat("{\"method\":\"GET\",\"uri\":\"/layouts/" + layoutId + "\"", "}");
        this.lastStatus = -1;
        try {
            this.socket.send(request);
            this.replySignal.tryAcquire(3000L, TimeUnit.MILLISECONDS);
        } catch (InterruptedException e) {
            e.printStackTrace();
        } catch (IllegalStateException e) {
            e.printStackTrace();
        }
        if (this.lastStatus == 200 && this.lastResponse.length() > 0) {
            try {
                JSONObject data = new JSONObject(this.lastResponse).getJSONObject("data");
                String id = new String(data.getString("id"));
                String name = new String(data.getString("name"));
                String serialized = new String(data.getString("serialized"));
                info.titleText = name;
                info.subtitle = id;
                info.iconUrl = new String(Base64.decode(serialized, 0));
                result = 0;
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return result;
    }

    /**
     * Same decoding as fetchLayout for every entry of GET /layouts/; entries are appended to
     * results, and a bad entry stops the parse with -1 after the earlier ones were added.
     */
    public final int fetchLayouts(ArrayList results) {
        int result = -1;
        if (this.socket == null) {
            return -1;
        }
        new String();
        this.lastStatus = -1;
        try {
            this.socket.send("{\"method\":\"GET\",\"uri\":\"/layouts/\"}");
            this.replySignal.tryAcquire(3000L, TimeUnit.MILLISECONDS);
        } catch (InterruptedException e) {
            e.printStackTrace();
        } catch (IllegalStateException e) {
            e.printStackTrace();
        }
        if (this.lastStatus == 200 && this.lastResponse.length() > 0) {
            try {
                JSONArray jSONArray = new JSONObject(this.lastResponse).getJSONArray("data");
                for (int i = 0; i < jSONArray.length(); i++) {
                    String id = new String(jSONArray.getJSONObject(i).getString("id"));
                    String name = new String(jSONArray.getJSONObject(i).getString("name"));
                    String serialized = new String(jSONArray.getJSONObject(i).getString("serialized"));
                    HeaderInfo headerInfo = new HeaderInfo();
                    headerInfo.titleText = name;
                    headerInfo.subtitle = id;
                    headerInfo.iconUrl = new String(Base64.decode(serialized, 0));
                    results.add(headerInfo);
                }
                result = 0;
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return result;
    }

    /**
     * Synchronized on this. It reconciles peers with GET /peers: peers missing from the reply are
     * removed, and listed ones are updated or created, including their streams, invitation and
     * last addresses. fetchDevices then runs whether or not this request succeeded, so device
     * fields are refreshed on top.
     */
    public final synchronized void fetchPeers() {
        new String();
        this.lastStatus = -1;
        try {
            this.socket.send("{\"method\":\"GET\",\"uri\":\"/peers\"}");
            this.replySignal.tryAcquire(3000L, TimeUnit.MILLISECONDS);
        } catch (InterruptedException e) {
            e.printStackTrace();
        } catch (IllegalStateException e) {
        }
        if (this.lastStatus == 200 && this.lastResponse.length() > 0) {
            try {
                synchronized (this.lock) {
                    JSONObject data = new JSONObject(this.lastResponse).getJSONObject("data");
                    JSONArray names;
                    if (data != null) {
                        names = data.names();
                    } else {
                        names = null;
                    }
                    // An empty data object has no names, and the map is then cleared completely.
                    if (names != null) {
                        // Drop peers that are no longer reported by the server.
                        ArrayList removed = new ArrayList<>();
                        this.peers.size();
                        // Ids to drop are collected first and removed after the scan, because
                        // removing from a HashMap while iterating its key set throws
                        // ConcurrentModificationException. For local {a, b} and reply {b, c}, a is
                        // removed, b is updated and c is added.
                        Iterator iterator = this.peers.keySet().iterator();
                        outer:
                        while (iterator.hasNext()) {
                            String peerId = (String) iterator.next();
                            for (int i = 0; i < names.length(); i++) {
                                if (peerId.equals(names.getString(i))) {
                                    continue outer;
                                }
                            }
                            removed.add(peerId);
                        }
                        for (int i = 0; i < removed.size(); i++) {
                            this.peers.remove(removed.get(i));
                        }
                        names.length();
                        for (int i = 0; i < names.length(); i++) {
                            String peerId = names.getString(i);
                            PeerInfo peer;
                            if (!this.peers.containsKey(peerId)) {
                                peer = new PeerInfo();
                                peer.clientId = peerId;
                                this.peers.put(peerId, peer);
                            } else {
                                peer = (PeerInfo) this.peers.get(peerId);
                            }
                            JSONObject peerObject = data.getJSONObject(names.getString(i));
                            peer.name = peerObject.has("name") ? peerObject.getString("name") : "unknown";
                            peer.constraint = peerObject.has("constraint") ? peerObject.getString("constraint") : "NA";
                            peer.status = peerObject.has("status") ? peerObject.getString("status") : "unknown";
                            if (peerObject.has("streams")) {
                                JSONObject streamsObject = peerObject.getJSONObject("streams");
                                JSONArray streamNames = streamsObject.names();
                                if (streamNames != null) {
                                    // Streams are only added or updated here; a stream missing
                                    // from the reply stays in the peer's list until
                                    // onClientDisconnected clears it.
                                    for (int j = 0; j < streamNames.length(); j++) {
                                        String streamId = streamNames.getString(j);
                                        StreamInfo streamInfo = null;
                                        for (int k = 0; k < peer.streams.size(); k++) {
                                            if (((StreamInfo) peer.streams.get(k)).id.equals(streamId)) {
                                                streamInfo = (StreamInfo) peer.streams.get(k);
                                                break;
                                            }
                                        }
                                        if (streamInfo == null) {
                                            streamInfo = new StreamInfo();
                                            peer.streams.add(streamInfo);
                                        }
                                        JSONObject streamObject = streamsObject.getJSONObject(streamNames.getString(j));
                                        streamInfo.id = streamId;
                                        if (streamObject.has("name")) {
                                            streamObject.getString("name");
                                        }
                                        streamInfo.key = streamObject.has("key") ? streamObject.getString("key") : "-";
                                        streamInfo.appVersion = streamObject.has("app_version") ? streamObject.getString("app_version")
                                                : "0.0.0.0";
                                        streamInfo.privateAddr = streamObject.has("private_addr") ? streamObject.getString("private_addr")
                                                : "0.0.0.0:0";
                                        streamInfo.publicAddr = streamObject.has("public_addr") ? streamObject.getString("public_addr")
                                                : "0.0.0.0:0";
                                        streamInfo.status = streamObject.has("status") ? streamObject.getString("status") : "offline";
                                    }
                                }
                            }
                            // An invitation overrides the constraint read above and sets the
                            // invited flag, which makes getDevices list the peer even when only
                            // servers are shown. created_at and duration must parse as int, or the
                            // rest of the reply is skipped.
                            if (peerObject.has("invitation")) {
                                JSONObject invitation = peerObject.getJSONObject("invitation");
                                peer.invited = true;
                                peer.ownerName = invitation.getString("owner_name");
                                peer.constraint = invitation.has("constraint") ? invitation.getString("constraint") : "NA";
                                peer.createdAt = Integer.parseInt(invitation.getString("created_at"));
                                peer.duration = Integer.parseInt(invitation.getString("duration"));
                                if (invitation.has("mode")) {
                                    // Read-only unless the mode contains rw: "r" gives true and
                                    // "rw" gives false; without a mode the previous value stays.
                                    peer.readOnly = !invitation.getString("mode").contains("rw");
                                }
                            }
                            if (peerObject.has("last_ip")) {
                                JSONObject lastIp = peerObject.getJSONObject("last_ip");
                                if (lastIp != null) {
                                    if (lastIp.has("public_addr")) {
                                        peer.publicAddr = lastIp.getString("public_addr");
                                    }
                                    if (lastIp.has("private_addr")) {
                                        peer.privateAddr = lastIp.getString("private_addr");
                                    }
                                }
                            }
                        }
                    } else {
                        this.peers.clear();
                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        fetchDevices();
    }

    /**
     * Answers string queries about the session; unknown names return "", while private_ip and
     * localPort return null when no socket is available.
     */
    public final String getProperty(String name) {
        if (name.equals("clientId")) {
            return this.clientId;
        }
        if (name.equals("useTLS")) {
            return !this.tlsEnabled ? "false" : "true";
        }
        if (name.equals("forceTLS")) {
            return !this.forceTls ? "false" : "true";
        }
        if (name.equals("relayDomainName")) {
            return this.relayDomain;
        }
        if (name.equals("private_ip")) {
            WebSocketClient webSocketClient = this.socket;
            if (webSocketClient != null) {
                Socket connection = webSocketClient.socket;
                if (connection != null) {
                    String address = connection.getLocalAddress().toString();
                    if (address.contains("/")) {
                        address = address.split("/")[1];
                    }
                    if (!address.contains("/")) {
                        return address;
                    }
                }
            }
            return null;
        }
        if (name.equals("user.clientid")) {
            return this.accountClientId;
        }
        if (!name.equals("localPort")) {
            return "";
        }
        if (this.socket != null) {
            return String.valueOf(this.localPort);
        }
        return null;
    }

    /**
     * Refills profiles with every relay and sorts it with PeerComparator mode 1 when only ping is
     * known, 2 when ping and location are both known, and 3 when only location is known; with
     * neither, list order is kept. The first relay's country then goes into selectedRelay.
     */
    public final void sortRelays(ArrayList profiles, boolean validLocation, boolean hasPing) {
        profiles.clear();
        profiles.addAll(this.relays);
        if (!validLocation && hasPing) {
            Collections.sort(profiles, new PeerComparator(1));
        } else if (hasPing && validLocation) {
            Collections.sort(profiles, new PeerComparator(2));
        } else if (validLocation) {
            Collections.sort(profiles, new PeerComparator(3));
        }
        if (!profiles.isEmpty()) {
            // Shuffle the relays that are about as good as the best one to spread the load.
            if ((hasPing || validLocation) && profiles.size() > 1) {
                int i;
                // The shuffle window runs from the start while each relay stays within 10 of the
                // first relay's ping, or within 500 km of its distance when there is no ping. With
                // pings 20, 25, 30, 45 the first three are shuffled, and the relay at 45 keeps its
                // place.
                if (hasPing) {
                    int ping = ((ConnectionConfig) profiles.get(0)).ping;
                    for (i = 0; i < profiles.size() && ((ConnectionConfig) profiles.get(i)).ping - ping <= 10; i++) {
                    }
                } else {
                    double distance = ((ConnectionConfig) profiles.get(0)).distance;
                    for (i = 0; i < profiles.size() && !(((ConnectionConfig) profiles.get(i)).distance - distance > 500.0); i++) {
                    }
                }
                Collections.shuffle(profiles.subList(0, i));
            }
            selectedRelay = new String(((ConnectionConfig) profiles.get(0)).countryCode);
        }
        profiles.size();
    }

    /**
     * Loads server relays from GET /info/ and starts the ping worker on its first call. When
     * relays already holds entries, server relays are only checked against them and never added;
     * relaysLoaded becomes true when none of them duplicates an existing one, and the custom relay
     * bitrate limit then replaces relayMaxBitrate.
     */
    public final int fetchRelays() {
        WebSocketClient webSocketClient = this.socket;
        if (webSocketClient == null) {
            return -1;
        }
        try {
            new String();
            webSocketClient.send("{\"method\":\"GET\",\"uri\":\"/info/\", \"data\":{\"relay_num\": -1}}");
            this.replySignal.tryAcquire(3000L, TimeUnit.MILLISECONDS);
        } catch (InterruptedException e) {
            e.printStackTrace();
        } catch (IllegalStateException e) {
        }
        this.relaysLoaded = false;
        ArrayList relayList = this.relays;
        boolean hadRelays = relayList.size() != 0;
        boolean duplicate = false;
        int result;
        if (this.lastStatus == 200 && this.lastResponse.length() > 0) {
            try {
                JSONObject relaysObject = new JSONObject(this.lastResponse).getJSONObject("data").getJSONObject("relays");
                JSONArray names = relaysObject.names();
                for (int i = 0; i < names.length(); i++) {
                    JSONArray datacenter = relaysObject.getJSONArray(names.getString(i));
                    for (int j = 0; j < datacenter.length(); j++) {
                        JSONObject relayObject = datacenter.getJSONObject(j);
                        ConnectionConfig connectionConfig = new ConnectionConfig();
                        // Each relay needs addr and datacenter; a missing one throws, so the
                        // result is -1 while relays added before it stay in the list.
                        connectionConfig.address.parseHostPort(relayObject.getString("addr"));
                        relayObject.getString("datacenter");
                        if (relayObject.has("country_code")) {
                            connectionConfig.countryCode = relayObject.getString("country_code");
                        } else {
                            connectionConfig.countryCode = "";
                        }
                        connectionConfig.name = relayObject.getString("country_code");
                        // The domain is the lowercased country code with the service suffix, so
                        // the code "DE" gives a domain starting with "de.".
                        connectionConfig.domain = connectionConfig.name.toLowerCase() + ".relay.example";
                        if (relayObject.has("latitude") && relayObject.has("longitude")) {
                            connectionConfig.location.x = Float.parseFloat(relayObject.getString("latitude"));
                            connectionConfig.location.y = Float.parseFloat(relayObject.getString("longitude"));
                        } else if (this.geoLocator.getCountryCoords(connectionConfig.countryCode, connectionConfig.location) != 0) {
                            Vector2 relayLocation = connectionConfig.location;
                            relayLocation.x = 0.0;
                            relayLocation.y = 0.0;
                        }
                        if (relayObject.has("ports")) {
                            JSONArray ports = relayObject.getJSONArray("ports");
                            for (int k = 0; k < ports.length(); k++) {
                                connectionConfig.ports.add(Integer.valueOf(ports.getInt(k)));
                            }
                        }
                        if (hadRelays) {
                            for (int k = 0; k < relayList.size(); k++) {
                                if (((ConnectionConfig) relayList.get(k)).address.toHostString().equals(connectionConfig.address.toHostString())) {
                                    duplicate = true;
                                    break;
                                }
                            }
                            // This break leaves only the current datacenter's loop; duplicate
                            // stays true, so relaysLoaded stays false whatever the remaining
                            // entries hold.
                            if (duplicate) {
                                break;
                            }
                        } else {
                            // On a first load every relay starts pinging before it is added, so
                            // openStream can compare their pings.
                            connectionConfig.startPing();
                            relayList.add(connectionConfig);
                        }
                        connectionConfig.address.toHostString();
                    }
                }
                result = 0;
            } catch (JSONException e) {
                e.printStackTrace();
                result = -1;
            }
        } else {
            result = -1;
        }
        if (hadRelays && !duplicate) {
            this.relaysLoaded = true;
            AccountInfo account = this.subscription;
            int customRelayMaxBitrate = account.customRelayMaxBitrate;
            if (customRelayMaxBitrate > 0) {
                account.relayMaxBitrate = customRelayMaxBitrate;
            }
        }
        Thread thread = this.pingThread;
        // started once: a second sign-in (or one after disconnect() ended it) must not start it again
        if (thread.getState() == Thread.State.NEW) {
            thread.start();
        }
        return result;
    }

    /**
     * Marks a known peer online when its client id arrives as the data text; unknown ids are
     * ignored, but the callback is still notified.
     */
    public final void onClientConnected(String message) {
        try {
            JSONObject jSONObject = new JSONObject(message);
            if (jSONObject.has("data")) {
                String peerId = jSONObject.getString("data");
                synchronized (this.lock) {
                    if (this.peers.containsKey(peerId)) {
                        ((PeerInfo) this.peers.get(peerId)).status = "online";
                    }
                }
                Listener listener = (Listener) this.callback;
                if (listener != null) {
                    listener.notifyStatus();
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Marks a known peer offline and drops all its streams, so getDevices shows it as a single
     * offline entry until new stream data arrives.
     */
    public final void onClientDisconnected(String message) {
        try {
            JSONObject jSONObject = new JSONObject(message);
            if (jSONObject.has("data")) {
                String peerId = jSONObject.getString("data");
                synchronized (this.lock) {
                    if (this.peers.containsKey(peerId)) {
                        PeerInfo peer = (PeerInfo) this.peers.get(peerId);
                        peer.status = "offline";
                        peer.streams.clear();
                    }
                }
                Listener listener = (Listener) this.callback;
                if (listener != null) {
                    listener.notifyStatus();
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Removes the peer whose device id matches the data text; the loop stops right after the
     * removal because continuing to iterate the values view after a remove would throw
     * ConcurrentModificationException.
     */
    public final void onDeviceUnregistered(String message) {
        try {
            JSONObject jSONObject = new JSONObject(message);
            if (jSONObject.has("data")) {
                String deviceId = jSONObject.getString("data");
                synchronized (this.lock) {
                    for (PeerInfo peer : (Collection<PeerInfo>) this.peers.values()) {
                        String peerDeviceId = peer.deviceId;
                        if (peerDeviceId != null && peerDeviceId.equals(deviceId)) {
                            this.peers.remove(peer.clientId);
                            break;
                        }
                    }
                }
                Listener listener = (Listener) this.callback;
                if (listener != null) {
                    listener.notifyStatus();
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Updates the peer with the matching device id, only when the event has both id and metadata.
     * Missing groups becomes "" and missing constraint "NA", while a missing name keeps the old
     * one. Metadata is stored as received, without the quote and comma cleanup that fetchDevices
     * applies.
     */
    public final void onDeviceUpdated(String message) {
        try {
            JSONObject jSONObject = new JSONObject(message);
            if (jSONObject.has("data")) {
                JSONObject data = jSONObject.getJSONObject("data");
                if (data != null) {
                    String metadata = null;
                    String deviceId = data.has("id") ? data.getString("id") : null;
                    if (data.has("metadata")) {
                        metadata = data.getString("metadata");
                    }
                    if (deviceId != null && metadata != null) {
                        synchronized (this.lock) {
                            for (PeerInfo peer : (Collection<PeerInfo>) this.peers.values()) {
                                String peerDeviceId = peer.deviceId;
                                if (peerDeviceId == null || !peerDeviceId.equals(deviceId)) {
                                    continue;
                                }
                                if (data.has("groups")) {
                                    peer.groups = new String(data.getString("groups"));
                                } else {
                                    peer.groups = "";
                                }
                                if (data.has("name")) {
                                    peer.name = new String(data.getString("name"));
                                }
                                if (data.has("constraint")) {
                                    peer.constraint = new String(data.getString("constraint"));
                                } else {
                                    peer.constraint = new String("NA");
                                }
                                peer.metadata = new String(metadata);
                                break;
                            }
                        }
                        Listener listener = (Listener) this.callback;
                        if (listener != null) {
                            listener.notifyStatus();
                        }
                    }
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Stores the session's client address from ClientIP. sessionSignal is released even when
     * parsing fails or the fields are missing, so connect's 3 s wait for this event ends as soon
     * as it arrives.
     */
    public final void onSessionEstablished(String message) {
        try {
            JSONObject jSONObject = new JSONObject(message);
            if (jSONObject.has("data")) {
                JSONObject data = jSONObject.getJSONObject("data");
                if (data.has("ClientIP")) {
                    JSONObject clientIp = data.getJSONObject("ClientIP");
                    if (clientIp.has("IP") && clientIp.has("Port")) {
                        this.localAddress.setFromDotted(clientIp.getString("IP"), clientIp.getInt("Port"));
                    }
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        this.sessionSignal.release();
    }
}
