package stand;

import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketAddress;
import java.net.SocketTimeoutException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.HashSet;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Stand-in for a relay server and the host PC behind it (not rebuilt), on 127.0.0.1 only. The
 * stream key and IV are the ones the client ends up with: those of the key exchange, which the
 * signalling stand-in hands to the PC's host (AccountServer.Pc.host); without one (it answers
 * /exchange with 501) the key is the bytes of the PC's key text and the IV zero.
 *
 * Relay (TCP): answers "RELAY /relayInfo RELAY/1.0" with "RELAY/1.0 200 OK", a blank line and
 * {version, domain, forceTLS:"false"}, then closes; takes "RELAY /2022-04-01/tokens/&lt;token&gt;
 * RELAY/1.0" with a token from tokens ("RELAY/1.0 200 OK") or refuses it ("RELAY/1.0 403
 * Forbidden", then closes). After the handshake both sides exchange C0 FF EE 17 | counter |
 * 16-bit big-endian length | payload frames.
 *
 * Host PC (behind the relay, or directly over UDP on udpPort()): sends a keepalive frame (0xFC)
 * every 500 ms and, when sendStream() is called, a short stream in 512-byte blocks encrypted as
 * the client's video.DecoderThread expects (AES/CBC/NoPadding with the stream key and IV over
 * the whole 16-byte part of each block's payload, the tail XORed with the key for 32-byte keys):
 * a video config and key frame (stream 1), an AAC frame (stream 2), and a cursor position
 * (stream 64, sub-type 1); send() sends a packet a run hands it the same way. Messages from the
 * client (0xFD, sealed by app.relay.SecureTransport) are opened and recorded in inputs (resets
 * only counted); those that ask for it are acknowledged; a host started with resolutions answers
 * the session config and resolution changes with its display and resolution list. UDP keepalives
 * (FE EF 01 10, 36 bytes) are echoed. silence() stops everything the host sends.
 */
public final class RelayHost implements Closeable {
	/** The stream key and IV (a key exchange replaces them). */
	public volatile byte[] key;
	public volatile byte[] iv;
	/**
	 * Relay tokens the relay accepts; a start-up can share the signalling stand-in's
	 * (host.tokens = accountServer.tokens.keySet()).
	 */
	public Set<String> tokens = Collections.synchronizedSet(new HashSet<>());
	/** Bodies of the messages received from the client, opened, in order. */
	public final List<byte[]> inputs = Collections.synchronizedList(new ArrayList<>());
	/** Number of resets (key-frame requests) received. */
	public volatile int resets;
	/** Request lines of the relay handshakes, in order. */
	public final List<String> handshakes = Collections.synchronizedList(new ArrayList<>());
	/** Cursor position the host reports. */
	public int cursorX = 640, cursorY = 360;
	/**
	 * The PC's resolutions as width/height pairs, the one in use first (null: the host tells
	 * nothing of its displays), its number of displays and whether it takes multitouch. When the
	 * client's session config (type 25) arrives, and after a resolution change (type 17, whose
	 * resolution is then in use), the host sends its display (stream 64, sub-type 2: width,
	 * height, displays, flags) and the list (a type 17 message of width/height pairs).
	 */
	public volatile short[] resolutions;
	public int displays = 1;
	public boolean multitouch;
	private int width, height;

	private ServerSocket server;
	private DatagramSocket udp;
	private volatile boolean running;
	private volatile boolean silent;
	private final List<Peer> peers = Collections.synchronizedList(new ArrayList<>());

	/** One connected client: a relay socket or a UDP address. */
	private final class Peer {
		final Socket socket;
		final SocketAddress udpAddress;
		int counter;

		Peer(Socket socket, SocketAddress udpAddress) {
			this.socket = socket;
			this.udpAddress = udpAddress;
		}

		synchronized void send(byte[] payload) throws IOException {
			if (socket != null) {
				byte[] f = new byte[7 + payload.length];
				f[0] = (byte) 0xC0;
				f[1] = (byte) 0xFF;
				f[2] = (byte) 0xEE;
				f[3] = 0x17;
				f[4] = (byte) counter++;
				f[5] = (byte) (payload.length >> 8);
				f[6] = (byte) payload.length;
				System.arraycopy(payload, 0, f, 7, payload.length);
				OutputStream out = socket.getOutputStream();
				out.write(f);
				out.flush();
			} else {
				udp.send(new DatagramPacket(payload, payload.length, udpAddress));
			}
		}
	}

	public RelayHost(byte[] key, byte[] iv) {
		this.key = key.clone();
		this.iv = iv.clone();
	}

	public RelayHost start() throws IOException {
		InetAddress lo = InetAddress.getByName("127.0.0.1");
		server = new ServerSocket(0, 50, lo);
		udp = new DatagramSocket(new InetSocketAddress(lo, 0));
		udp.setSoTimeout(100);
		running = true;
		thread(this::acceptLoop);
		thread(this::udpLoop);
		thread(this::keepAliveLoop);
		return this;
	}

	public int port() {
		return server.getLocalPort();
	}

	/** "127.0.0.1:port" of the relay. */
	public String address() {
		return "127.0.0.1:" + port();
	}

	public int udpPort() {
		return udp.getLocalPort();
	}

	/** The host stops sending (keepalives and stream); the connection stays open. */
	public void silence() {
		silent = true;
	}

	@Override
	public void close() throws IOException {
		running = false;
		server.close();
		udp.close();
		synchronized (peers) {
			for (Peer p : peers) {
				if (p.socket != null) {
					p.socket.close();
				}
			}
		}
	}

	private static void thread(Runnable r) {
		Thread t = new Thread(r, "RelayHost");
		t.setDaemon(true);
		t.start();
	}

	private void acceptLoop() {
		while (running) {
			try {
				Socket s = server.accept();
				thread(() -> serve(s));
			} catch (IOException e) {
				return;
			}
		}
	}

	private static String readHeader(InputStream in) throws IOException {
		ByteArrayOutputStream b = new ByteArrayOutputStream();
		int c;
		while ((c = in.read()) >= 0) {
			b.write(c);
			String s = b.toString("ISO-8859-1");
			if (s.endsWith("\r\n\r\n")) {
				return s;
			}
		}
		return b.toString("ISO-8859-1");
	}

	private void serve(Socket s) {
		try {
			InputStream in = s.getInputStream();
			OutputStream out = s.getOutputStream();
			String header = readHeader(in);
			String line = header.split("\r\n", 2)[0];
			handshakes.add(line);
			if (line.startsWith("RELAY /relayInfo ")) {
				out.write(("RELAY/1.0 200 OK\r\n\r\n{\"version\":\"1\",\"domain\":\"localhost\",\"forceTLS\":\"false\"}")
						.getBytes(StandardCharsets.UTF_8));
				s.close();
				return;
			}
			String prefix = "RELAY /2022-04-01/tokens/";
			String token = line.startsWith(prefix) ? line.substring(prefix.length(), line.indexOf(' ', prefix.length())) : null;
			if (token == null || !tokens.contains(token)) {
				out.write("RELAY/1.0 403 Forbidden\r\n\r\n".getBytes(StandardCharsets.UTF_8));
				s.close();
				return;
			}
			out.write("RELAY/1.0 200 OK\r\n\r\n".getBytes(StandardCharsets.UTF_8));
			out.flush();
			Peer peer = new Peer(s, null);
			peers.add(peer);
			byte[] head = new byte[7];
			while (running) {
				readFully(in, head);
				if ((head[0] & 0xff) != 0xC0 || (head[1] & 0xff) != 0xFF || (head[2] & 0xff) != 0xEE || head[3] != 0x17) {
					break;
				}
				byte[] payload = new byte[(head[5] & 0xff) << 8 | (head[6] & 0xff)];
				readFully(in, payload);
				received(peer, payload, payload.length);
			}
		} catch (IOException e) {
			// the client went away
		}
	}

	private static void readFully(InputStream in, byte[] b) throws IOException {
		int n = 0;
		while (n < b.length) {
			int r = in.read(b, n, b.length - n);
			if (r < 0) {
				throw new IOException("closed");
			}
			n += r;
		}
	}

	private void udpLoop() {
		byte[] buf = new byte[65536];
		while (running) {
			DatagramPacket p = new DatagramPacket(buf, buf.length);
			try {
				udp.receive(p);
			} catch (SocketTimeoutException e) {
				continue;
			} catch (IOException e) {
				return;
			}
			Peer peer = null;
			synchronized (peers) {
				for (Peer q : peers) {
					if (q.udpAddress != null && q.udpAddress.equals(p.getSocketAddress())) {
						peer = q;
					}
				}
				if (peer == null) {
					peer = new Peer(null, p.getSocketAddress());
					peers.add(peer);
				}
			}
			try {
				if (p.getLength() == 36 && (buf[0] & 0xff) == 0xFE && (buf[1] & 0xff) == 0xEF && buf[2] == 1 && buf[3] == 0x10) {
					if (!silent) {
						byte[] reply = new byte[36];
						System.arraycopy(buf, 0, reply, 0, 36);
						peer.send(reply);
					}
				} else {
					received(peer, buf, p.getLength());
				}
			} catch (IOException e) {
				// dropped
			}
		}
	}

	private void keepAliveLoop() {
		while (running) {
			try {
				Thread.sleep(500);
			} catch (InterruptedException e) {
				return;
			}
			if (silent) {
				continue;
			}
			synchronized (peers) {
				for (Peer p : peers) {
					if (p.socket != null) {
						try {
							p.send(new byte[] {(byte) 0xFC, 0, 0, 0});
						} catch (IOException e) {
							// gone
						}
					}
				}
			}
		}
	}

	private Cipher cipher(int mode) throws IOException {
		try {
			Cipher c = Cipher.getInstance("AES/CBC/NoPadding");
			c.init(mode, new SecretKeySpec(key, "AES"), new IvParameterSpec(iv));
			return c;
		} catch (Exception e) {
			throw new IOException(e);
		}
	}

	/** A client message: 0xFD, priority, kind, window, seq(4), length(2), 0, 0, AES/CBC body. */
	private void received(Peer peer, byte[] b, int len) throws IOException {
		if (len < 12 || (b[0] & 0xff) != 0xFD) {
			return;
		}
		int bodyLen = (b[8] & 0xff) | (b[9] & 0xff) << 8;
		int padded = len - 12;
		byte[] body = new byte[0];
		if (padded > 0) {
			try {
				body = cipher(Cipher.DECRYPT_MODE).doFinal(b, 12, padded);
			} catch (Exception e) {
				return;
			}
		}
		byte[] msg = new byte[Math.min(bodyLen, body.length)];
		System.arraycopy(body, 0, msg, 0, msg.length);
		if (b[1] == 8 && msg.length == 0) {
			// the client's reset (it saw no stream for a second): a request for a key frame
			resets++;
		} else {
			inputs.add(msg);
		}
		if (b[2] == 1 && !silent) {
			byte[] ack = new byte[12];
			ack[0] = (byte) 0xFD;
			ack[2] = 2;
			System.arraycopy(b, 4, ack, 4, 4);
			peer.send(ack);
		}
		if (resolutions != null && !silent && msg.length > 0 && (msg[0] == 25 || msg[0] == 17 && msg.length >= 7)) {
			sendDisplays(peer, msg);
		}
	}

	/** Sends the short stream (video config + key frame, one AAC frame, a cursor position) to every client. */
	public void sendStream() throws IOException {
		List<byte[]> frames = new ArrayList<>();
		// H.264 SPS+PPS as codec config, then an IDR slice
		byte[] config = {0, 0, 0, 1, 0x67, 0x42, 0, 0x1f, (byte) 0xe9, 2, (byte) 0xc1, 0x2c, (byte) 0x80, 0, 0, 0, 1, 0x68, (byte) 0xce, 0x06, (byte) 0xe2};
		byte[] idr = new byte[900];
		idr[3] = 1;
		idr[4] = 0x65;
		frames.add(blocks(1, 0x01 | 0x04 | 0x08, 0, 0, config, 1_000_000L));
		frames.add(blocks(1, 0x01 | 0x08, 1, 0, idr, 17_000_000L));
		// one AAC frame with an ADTS header
		byte[] aac = new byte[64];
		aac[0] = (byte) 0xFF;
		aac[1] = (byte) 0xF1;
		frames.add(blocks(2, 0x01, 0, 0, aac, 17_000_000L));
		// cursor position: x, y, mode 1 (visible)
		byte[] pos = new byte[12];
		putInt(pos, 0, cursorX);
		putInt(pos, 4, cursorY);
		putInt(pos, 8, 1);
		frames.add(blocks(64, 0x01, 0, 1, pos, 17_000_000L));
		synchronized (peers) {
			for (Peer p : peers) {
				for (byte[] f : frames) {
					p.send(f);
				}
			}
		}
	}

	/**
	 * Sends one packet to every client, in blocks encrypted as the stream's: stream 1 video (flags
	 * 0x04 codec config, 0x08 key frame), 2 an AAC frame, 64 with sub-type 1 a cursor position
	 * (x, y and mode 1 as little-endian ints).
	 */
	public void send(int stream, int flags, int seq, int subType, byte[] payload, long timeNs) throws IOException {
		byte[] frame = blocks(stream, 0x01 | flags, seq, subType, payload, timeNs);
		synchronized (peers) {
			for (Peer p : peers) {
				p.send(frame);
			}
		}
	}

	/** The display in use (after the resolution change msg asks for) and the PC's resolutions. */
	private synchronized void sendDisplays(Peer peer, byte[] msg) throws IOException {
		short[] list = resolutions;
		if (msg[0] == 17) {
			width = (msg[3] & 0xff) | (msg[4] & 0xff) << 8;
			height = (msg[5] & 0xff) | (msg[6] & 0xff) << 8;
		} else if (width == 0) {
			width = list[0];
			height = list[1];
		}
		byte[] display = new byte[16];
		putInt(display, 0, width);
		putInt(display, 4, height);
		putInt(display, 8, displays);
		putInt(display, 12, multitouch ? 1 : 0);
		peer.send(blocks(64, 0x01, 0, 2, display, 0));
		byte[] body = new byte[3 + list.length * 2];
		body[0] = 17;
		body[1] = (byte) (list.length * 2);
		body[2] = (byte) (list.length * 2 >> 8);
		for (int i = 0; i < list.length; i++) {
			body[3 + 2 * i] = (byte) list[i];
			body[4 + 2 * i] = (byte) (list[i] >> 8);
		}
		// sealed as the client's messages are: 0xFD, the body's length at 8, the body padded to 16 bytes
		byte[] sealed = new byte[12 + (body.length + 15) / 16 * 16];
		sealed[0] = (byte) 0xFD;
		sealed[8] = (byte) body.length;
		sealed[9] = (byte) (body.length >> 8);
		try {
			byte[] enc = cipher(Cipher.ENCRYPT_MODE).doFinal(java.util.Arrays.copyOf(body, sealed.length - 12));
			System.arraycopy(enc, 0, sealed, 12, enc.length);
		} catch (Exception e) {
			throw new IOException(e);
		}
		peer.send(sealed);
	}

	private static void putInt(byte[] b, int off, int v) {
		b[off] = (byte) v;
		b[off + 1] = (byte) (v >> 8);
		b[off + 2] = (byte) (v >> 16);
		b[off + 3] = (byte) (v >> 24);
	}

	/**
	 * One frame of a stream as 512-byte blocks: marker, 0, stream, flags (first/last/config/key),
	 * fragment index, fragment count, frame sequence, sub-type; the first block also holds the
	 * payload size and the time stamp (ns); the payload follows from byte 24 (first) or 10.
	 */
	byte[] blocks(int stream, int firstFlags, int seq, int subType, byte[] payload, long timeNs) throws IOException {
		int count = payload.length <= 488 ? 1 : 1 + (payload.length - 488 + 501) / 502;
		byte[] out = new byte[count * 512];
		int done = 0;
		for (int i = 0; i < count; i++) {
			int o = i * 512;
			boolean first = i == 0;
			int flags = first ? firstFlags : 0;
			if (i == count - 1) {
				flags |= 0x02;
			}
			out[o] = 1;
			out[o + 2] = (byte) stream;
			out[o + 3] = (byte) flags;
			out[o + 4] = (byte) i;
			out[o + 5] = (byte) (i >> 8);
			out[o + 6] = (byte) count;
			out[o + 7] = (byte) ((count >> 8) & 0x3F);
			out[o + 8] = (byte) seq;
			out[o + 9] = (byte) (seq >> 8);
			int head = 10;
			if (first) {
				out[o + 10] = (byte) subType;
				out[o + 11] = (byte) (subType >> 8);
				putInt(out, o + 12, payload.length);
				for (int k = 0; k < 8; k++) {
					out[o + 16 + k] = (byte) (timeNs >> (8 * k));
				}
				head = 24;
			}
			int n = Math.min(512 - head, payload.length - done);
			System.arraycopy(payload, done, out, o + head, n);
			done += n;
			// encrypt the 16-byte part of the payload area; the tail is XORed with a 32-byte key
			int area = 512 - head;
			int split = area >> 4 << 4;
			try {
				byte[] enc = cipher(Cipher.ENCRYPT_MODE).doFinal(out, o + head, split);
				System.arraycopy(enc, 0, out, o + head, split);
			} catch (Exception e) {
				throw new IOException(e);
			}
			if (key.length == 32) {
				for (int k = 0; k < area - split; k++) {
					out[o + head + split + k] ^= key[k];
				}
			}
		}
		return out;
	}
}
