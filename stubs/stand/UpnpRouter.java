package stand;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Stands in for a home router with UPnP IGD (an InternetGatewayDevice:1 with a WANIPConnection:1
 * service), on 127.0.0.1 only: it answers an SSDP M-SEARCH on its UDP port with the LOCATION of
 * its device description, serves that description and the service's SCPD over HTTP, and answers
 * the SOAP actions GetExternalIPAddress, AddPortMapping (error 718 for a port already mapped or
 * listed in taken) and DeletePortMapping (error 714 for a port not mapped). The app finds it when
 * its discovery setting (58) holds discoveryAddress().
 */
public final class UpnpRouter {
	public static final String SERVICE_TYPE = "urn:schemas-upnp-org:service:WANIPConnection:1";

	/** The address GetExternalIPAddress reports (a documentation address; nothing is sent to it). */
	public String externalIp = "198.51.100.7";
	/** Ports some other host holds already: AddPortMapping answers 718 for them. */
	public final Set<Integer> taken = Collections.synchronizedSet(new HashSet<Integer>());
	/** When set, GetExternalIPAddress answers this UPnP error code instead. */
	public volatile int externalIpError = 0;
	/** Mapped external port -> internal client. */
	public final Map<Integer, String> mappings = Collections.synchronizedMap(new HashMap<Integer, String>());
	/** SOAP action names in the order received. */
	public final List<String> actions = Collections.synchronizedList(new ArrayList<String>());
	/** When set, the device description has no whitespace between its tags, as many routers send it. */
	public volatile boolean compact;

	private final DatagramSocket ssdp;
	private final HttpServer http;
	private final Thread ssdpThread;

	public UpnpRouter() throws IOException {
		InetAddress loopback = InetAddress.getByName("127.0.0.1");
		ssdp = new DatagramSocket(0, loopback);
		http = HttpServer.create(new InetSocketAddress(loopback, 0), 0);
		http.createContext("/rootDesc.xml", exchange -> reply(exchange, 200, compact ? description().replaceAll(">\\s+<", "><") : description()));
		http.createContext("/WANIPCn.xml", exchange -> reply(exchange, 200, SCPD));
		http.createContext("/ctl/IPConn", this::control);
		http.start();
		ssdpThread = new Thread(this::answerSearches, "UpnpRouter-ssdp");
		ssdpThread.setDaemon(true);
		ssdpThread.start();
	}

	/** "127.0.0.1:port" of the SSDP socket, for the app's discovery setting. */
	public String discoveryAddress() {
		return "127.0.0.1:" + ssdp.getLocalPort();
	}

	public void stop() {
		ssdp.close();
		http.stop(0);
	}

	private void answerSearches() {
		byte[] buffer = new byte[2048];
		while (!ssdp.isClosed()) {
			try {
				DatagramPacket packet = new DatagramPacket(buffer, buffer.length);
				ssdp.receive(packet);
				String request = new String(buffer, 0, packet.getLength(), "UTF-8");
				if (!request.startsWith("M-SEARCH") || !request.contains("ssdp:discover")) {
					continue;
				}
				String answer = "HTTP/1.1 200 OK\r\n"
						+ "CACHE-CONTROL: max-age=120\r\n"
						+ "ST: urn:schemas-upnp-org:device:InternetGatewayDevice:1\r\n"
						+ "USN: uuid:stand-router::urn:schemas-upnp-org:device:InternetGatewayDevice:1\r\n"
						+ "EXT:\r\n"
						+ "SERVER: stand/1.0 UPnP/1.0\r\n"
						+ "LOCATION: http://127.0.0.1:" + http.getAddress().getPort() + "/rootDesc.xml\r\n"
						+ "\r\n";
				byte[] data = answer.getBytes("UTF-8");
				ssdp.send(new DatagramPacket(data, data.length, packet.getAddress(), packet.getPort()));
			} catch (IOException e) {
				// socket closed by stop()
			}
		}
	}

	private String description() {
		return "<?xml version=\"1.0\"?>\n"
				+ "<root xmlns=\"urn:schemas-upnp-org:device-1-0\">\n"
				+ "  <specVersion>\n    <major>1</major>\n    <minor>0</minor>\n  </specVersion>\n"
				+ "  <device>\n"
				+ "    <deviceType>urn:schemas-upnp-org:device:InternetGatewayDevice:1</deviceType>\n"
				+ "    <friendlyName>Stand-in router</friendlyName>\n"
				+ "    <UDN>uuid:stand-router</UDN>\n"
				+ "    <deviceList>\n      <device>\n"
				+ "        <deviceType>urn:schemas-upnp-org:device:WANDevice:1</deviceType>\n"
				+ "        <deviceList>\n          <device>\n"
				+ "            <deviceType>urn:schemas-upnp-org:device:WANConnectionDevice:1</deviceType>\n"
				+ "            <serviceList>\n"
				+ "              <service>\n"
				+ "                <serviceType>" + SERVICE_TYPE + "</serviceType>\n"
				+ "                <serviceId>urn:upnp-org:serviceId:WANIPConn1</serviceId>\n"
				+ "                <controlURL>/ctl/IPConn</controlURL>\n"
				+ "                <eventSubURL>/evt/IPConn</eventSubURL>\n"
				+ "                <SCPDURL>/WANIPCn.xml</SCPDURL>\n"
				+ "              </service>\n"
				+ "            </serviceList>\n"
				+ "          </device>\n        </deviceList>\n"
				+ "      </device>\n    </deviceList>\n"
				+ "  </device>\n"
				+ "</root>\n";
	}

	private static String argument(String name, String direction, String variable) {
		return "        <argument>\n          <name>" + name + "</name>\n          <direction>" + direction
				+ "</direction>\n          <relatedStateVariable>" + variable + "</relatedStateVariable>\n        </argument>\n";
	}

	private static String variable(String name, String type) {
		return "    <stateVariable sendEvents=\"no\">\n      <name>" + name + "</name>\n      <dataType>" + type + "</dataType>\n    </stateVariable>\n";
	}

	private static final String SCPD = "<?xml version=\"1.0\"?>\n"
			+ "<scpd xmlns=\"urn:schemas-upnp-org:service-1-0\">\n"
			+ "  <specVersion>\n    <major>1</major>\n    <minor>0</minor>\n  </specVersion>\n"
			+ "  <actionList>\n"
			+ "    <action>\n      <name>AddPortMapping</name>\n      <argumentList>\n"
			+ argument("NewRemoteHost", "in", "RemoteHost")
			+ argument("NewExternalPort", "in", "ExternalPort")
			+ argument("NewProtocol", "in", "PortMappingProtocol")
			+ argument("NewInternalPort", "in", "InternalPort")
			+ argument("NewInternalClient", "in", "InternalClient")
			+ argument("NewEnabled", "in", "PortMappingEnabled")
			+ argument("NewPortMappingDescription", "in", "PortMappingDescription")
			+ argument("NewLeaseDuration", "in", "PortMappingLeaseDuration")
			+ "      </argumentList>\n    </action>\n"
			+ "    <action>\n      <name>DeletePortMapping</name>\n      <argumentList>\n"
			+ argument("NewRemoteHost", "in", "RemoteHost")
			+ argument("NewExternalPort", "in", "ExternalPort")
			+ argument("NewProtocol", "in", "PortMappingProtocol")
			+ "      </argumentList>\n    </action>\n"
			+ "    <action>\n      <name>GetExternalIPAddress</name>\n      <argumentList>\n"
			+ argument("NewExternalIPAddress", "out", "ExternalIPAddress")
			+ "      </argumentList>\n    </action>\n"
			+ "  </actionList>\n"
			+ "  <serviceStateTable>\n"
			+ variable("RemoteHost", "string")
			+ variable("ExternalPort", "ui2")
			+ variable("PortMappingProtocol", "string")
			+ variable("InternalPort", "ui2")
			+ variable("InternalClient", "string")
			+ variable("PortMappingEnabled", "boolean")
			+ variable("PortMappingDescription", "string")
			+ variable("PortMappingLeaseDuration", "ui4")
			+ variable("ExternalIPAddress", "string")
			+ "  </serviceStateTable>\n"
			+ "</scpd>\n";

	private void control(HttpExchange exchange) throws IOException {
		String soapAction = exchange.getRequestHeaders().getFirst("SOAPAction");
		String body = read(exchange.getRequestBody());
		String action = soapAction == null ? "" : soapAction.replace("\"", "");
		action = action.substring(action.indexOf('#') + 1);
		actions.add(action);
		if (action.equals("GetExternalIPAddress")) {
			if (externalIpError != 0) {
				fault(exchange, externalIpError, "ActionFailed");
			} else {
				answer(exchange, action, "<NewExternalIPAddress>" + externalIp + "</NewExternalIPAddress>");
			}
		} else if (action.equals("AddPortMapping")) {
			int port = Integer.parseInt(value(body, "NewExternalPort"));
			if (taken.contains(port) || mappings.containsKey(port)) {
				fault(exchange, 718, "ConflictInMappingEntry");
			} else {
				mappings.put(port, value(body, "NewInternalClient") + ":" + value(body, "NewInternalPort"));
				answer(exchange, action, "");
			}
		} else if (action.equals("DeletePortMapping")) {
			int port = Integer.parseInt(value(body, "NewExternalPort"));
			if (mappings.remove(port) == null) {
				fault(exchange, 714, "NoSuchEntryInArray");
			} else {
				answer(exchange, action, "");
			}
		} else {
			fault(exchange, 401, "Invalid Action");
		}
	}

	private static String value(String body, String name) {
		Matcher m = Pattern.compile("<" + name + ">([^<]*)</" + name + ">").matcher(body);
		return m.find() ? m.group(1) : "";
	}

	private static void answer(HttpExchange exchange, String action, String out) throws IOException {
		reply(exchange, 200, envelope("<u:" + action + "Response xmlns:u=\"" + SERVICE_TYPE + "\">" + out + "</u:" + action + "Response>"));
	}

	private static void fault(HttpExchange exchange, int code, String description) throws IOException {
		reply(exchange, 500, envelope("<s:Fault><faultcode>s:Client</faultcode><faultstring>UPnPError</faultstring><detail>"
				+ "<UPnPError xmlns=\"urn:schemas-upnp-org:control-1-0\"><errorCode>" + code + "</errorCode><errorDescription>"
				+ description + "</errorDescription></UPnPError></detail></s:Fault>"));
	}

	private static String envelope(String content) {
		return "<?xml version=\"1.0\"?>\n<s:Envelope xmlns:s=\"http://schemas.xmlsoap.org/soap/envelope/\" "
				+ "s:encodingStyle=\"http://schemas.xmlsoap.org/soap/encoding/\"><s:Body>" + content + "</s:Body></s:Envelope>";
	}

	private static void reply(HttpExchange exchange, int status, String text) throws IOException {
		byte[] data = text.getBytes("UTF-8");
		exchange.getResponseHeaders().set("Content-Type", "text/xml; charset=\"utf-8\"");
		exchange.sendResponseHeaders(status, data.length);
		OutputStream out = exchange.getResponseBody();
		out.write(data);
		out.close();
	}

	private static String read(InputStream in) throws IOException {
		ByteArrayOutputStream buffer = new ByteArrayOutputStream();
		byte[] chunk = new byte[4096];
		int n;
		while ((n = in.read(chunk)) > 0) {
			buffer.write(chunk, 0, n);
		}
		return buffer.toString("UTF-8");
	}
}
