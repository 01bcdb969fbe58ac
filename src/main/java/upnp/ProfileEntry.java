package upnp;

import android.util.Xml;

import java.io.IOException;
import java.io.InputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import app.alrevel.support.MultiTypeHolder;
import app.remote.AppHolder;
import net.UrlResolver;

/**
 * An Internet gateway found on the network: its WAN connection service (the port mapping
 * actions), this device's address as the router sees it, and the router's name.
 */
public final class ProfileEntry {
	public static final String DEVICE_TYPE = "urn:schemas-upnp-org:device:InternetGatewayDevice:1";

	/** Setting 58: where the M-SEARCH goes, "host:port" (the SSDP group by default). */
	public static final int DISCOVERY_SETTING = 58;

	/** How long discovery waits for answers, in ms. */
	public static final int DISCOVERY_TIMEOUT = 1500;

	/** This device's address towards the last router found. */
	private static InetAddress localAddress;

	public ServiceDescription service;
	public LocalInfo info;
	public RouterInfo account;

	/** The address of this device on the router's network. */
	public static final class LocalInfo {
		public String ipAddress;
	}

	/** The router as its description names it. */
	public static final class RouterInfo {
		public String name;
	}

	/**
	 * Sends an SSDP search for gateways and reads the description of each one that answers; null
	 * when none answers with a WAN connection service.
	 */
	public static ProfileEntry[] discover() throws IOException {
		String address = AppHolder.settings.getString(DISCOVERY_SETTING);
		int colon = address.lastIndexOf(':');
		InetAddress group = InetAddress.getByName(address.substring(0, colon));
		int port = Integer.parseInt(address.substring(colon + 1));
		String search = "M-SEARCH * HTTP/1.1\r\n"
				+ "HOST: " + address + "\r\n"
				+ "ST: " + DEVICE_TYPE + "\r\n"
				+ "MAN: \"ssdp:discover\"\r\n"
				+ "MX: 1\r\n\r\n";
		byte[] request = search.getBytes("UTF-8");

		ArrayList<ProfileEntry> found = new ArrayList<ProfileEntry>();
		HashSet<String> locations = new HashSet<String>();
		DatagramSocket socket = new DatagramSocket();
		try {
			socket.send(new DatagramPacket(request, request.length, group, port));
			long end = System.currentTimeMillis() + DISCOVERY_TIMEOUT;
			byte[] buffer = new byte[2048];
			for (;;) {
				int left = (int) (end - System.currentTimeMillis());
				if (left <= 0) {
					break;
				}
				socket.setSoTimeout(left);
				DatagramPacket answer = new DatagramPacket(buffer, buffer.length);
				try {
					socket.receive(answer);
				} catch (SocketTimeoutException e) {
					break;
				}
				String location;
				try {
					MultiTypeHolder message = new MultiTypeHolder(new String(buffer, 0, answer.getLength(), "UTF-8"));
					location = message.getHeader("LOCATION");
				} catch (IllegalArgumentException e) {
					// not an SSDP answer with a location
					continue;
				}
				if (!locations.add(location)) {
					continue;
				}
				ProfileEntry entry;
				try {
					entry = load(new URL(location));
				} catch (IOException e) {
					// this device's description could not be read; keep listening for others
					continue;
				}
				if (entry != null) {
					found.add(entry);
				}
			}
		} finally {
			socket.close();
		}
		return found.isEmpty() ? null : found.toArray(new ProfileEntry[found.size()]);
	}

	/** Reads a root device description and keeps its WAN IP (or PPP) connection service. */
	private static ProfileEntry load(URL location) throws IOException {
		URLConnection conn = location.openConnection();
		conn.setConnectTimeout(5000);
		conn.setReadTimeout(5000);
		InputStream in = conn.getInputStream();
		ProfileEntry entry = new ProfileEntry();
		try {
			XmlPullParser parser = Xml.newPullParser();
			parser.setInput(in, null);
			URL base = location;
			String name = null;
			String udn = null;
			for (int event = parser.getEventType(); event != XmlPullParser.END_DOCUMENT; event = parser.next()) {
				if (event != XmlPullParser.START_TAG) {
					continue;
				}
				String tag = parser.getName();
				if (tag.equalsIgnoreCase("URLBase")) {
					base = new URL(parser.nextText().trim());
				} else if (tag.equalsIgnoreCase("friendlyName") && name == null) {
					name = parser.nextText().trim();
				} else if (tag.equalsIgnoreCase("UDN") && udn == null) {
					udn = parser.nextText().trim();
				} else if (tag.equalsIgnoreCase("service")) {
					ServiceDescription service = new ServiceDescription(parser, base, new UrlResolver(udn == null ? "" : udn));
					String type = service.serviceType;
					if (type != null && (type.contains(":WANIPConnection:") || type.contains(":WANPPPConnection:"))) {
						entry.service = service;
						break;
					}
				}
			}
			if (entry.service == null) {
				return null;
			}
			entry.account = new RouterInfo();
			entry.account.name = name;
		} catch (XmlPullParserException e) {
			throw new IOException("Bad device description at " + location + ": " + e.getMessage());
		} finally {
			in.close();
		}

		// the address this device uses towards the router
		DatagramSocket probe = new DatagramSocket();
		try {
			probe.connect(InetAddress.getByName(entry.service.controlUrl.getHost()), 1900);
			localAddress = InetAddress.getByAddress(probe.getLocalAddress().getAddress());
		} finally {
			probe.close();
		}
		entry.info = new LocalInfo();
		entry.info.ipAddress = localAddress.getHostAddress();
		return entry;
	}

	/** Refuses a port outside 1..65535. */
	public static void checkPort(int port) {
		if (port < 1 || port > 65535) {
			throw new IllegalArgumentException("Port out of range: " + port);
		}
	}

	/**
	 * This device's address towards the router found last, or else the first IPv4 address of an
	 * interface that is up and not loopback; null when there is none.
	 */
	public static InetAddress getLocalAddress() {
		if (localAddress != null) {
			return localAddress;
		}
		try {
			for (NetworkInterface nif : Collections.list(NetworkInterface.getNetworkInterfaces())) {
				if (!nif.isUp() || nif.isLoopback()) {
					continue;
				}
				for (InetAddress a : Collections.list(nif.getInetAddresses())) {
					if (a instanceof Inet4Address) {
						return InetAddress.getByAddress(a.getAddress());
					}
				}
			}
		} catch (IOException e) {
		}
		return null;
	}
}
