package soap;

import android.util.Xml;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.StringReader;
import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.HashMap;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import app.alrevel.support.MultiTypeHolder;
import upnp.Action;
import upnp.Argument;
import upnp.ServiceDescription;

/**
 * One SOAP call of a UPnP action: the in arguments are set, execute() posts the envelope to the
 * service's control URL and returns the out arguments (a kind 24 holder, names -> values in second).
 */
public final class UpnpAction {
	public final ServiceDescription service;
	public final Action action;
	private final HashMap<String, String> inputs = new HashMap<String, String>();

	public UpnpAction(ServiceDescription service, Action action) {
		this.service = service;
		this.action = action;
	}

	public void setInput(String name, String value) {
		inputs.put(name, value);
	}

	/**
	 * Sends the action; a UPnP error in the answer is thrown as ProtocolException with its
	 * errorCode, any other failed answer as IOException.
	 */
	public MultiTypeHolder execute() throws IOException, ProtocolException {
		StringBuilder body = new StringBuilder();
		body.append("<?xml version=\"1.0\" encoding=\"utf-8\"?>\r\n");
		body.append("<s:Envelope xmlns:s=\"http://schemas.xmlsoap.org/soap/envelope/\" s:encodingStyle=\"http://schemas.xmlsoap.org/soap/encoding/\">");
		body.append("<s:Body><u:").append(action.name).append(" xmlns:u=\"").append(service.serviceType).append("\">");
		// arguments go in the order of the service description
		if (action.inArguments != null) {
			for (Object o : action.inArguments) {
				String name = ((Argument) o).name;
				String value = inputs.get(name);
				body.append('<').append(name).append('>').append(escape(value == null ? "" : value)).append("</").append(name).append('>');
			}
		}
		body.append("</u:").append(action.name).append("></s:Body></s:Envelope>");
		byte[] data = body.toString().getBytes("UTF-8");

		HttpURLConnection conn = (HttpURLConnection) service.controlUrl.openConnection();
		conn.setConnectTimeout(5000);
		conn.setReadTimeout(5000);
		conn.setRequestMethod("POST");
		conn.setDoOutput(true);
		conn.setRequestProperty("Content-Type", "text/xml; charset=\"utf-8\"");
		conn.setRequestProperty("SOAPAction", "\"" + service.serviceType + "#" + action.name + "\"");
		conn.setFixedLengthStreamingMode(data.length);
		try {
			OutputStream out = conn.getOutputStream();
			out.write(data);
			out.flush();
			int status = conn.getResponseCode();
			String answer = read(status >= 400 ? conn.getErrorStream() : conn.getInputStream());
			HashMap<String, String> values = parse(answer);
			if (values.containsKey("errorCode")) {
				int code;
				try {
					code = Integer.parseInt(values.get("errorCode").trim());
				} catch (NumberFormatException e) {
					throw new IOException("Bad UPnP error code in answer to " + action.name);
				}
				throw new ProtocolException(code, values.get("errorDescription"));
			}
			if (status != HttpURLConnection.HTTP_OK) {
				throw new IOException("HTTP " + status + " for " + action.name);
			}
			MultiTypeHolder result = new MultiTypeHolder(new HashMap<String, Argument>(), new HashMap<String, String>(), 24, false);
			for (String name : values.keySet()) {
				result.putHeader(outArgument(name), values.get(name));
			}
			return result;
		} finally {
			conn.disconnect();
		}
	}

	/** The out argument of the description with this name, or a new one. */
	private Argument outArgument(String name) {
		ArrayList arguments = action.arguments;
		if (arguments != null) {
			for (Object o : arguments) {
				Argument a = (Argument) o;
				if (name.equals(a.name)) {
					return a;
				}
			}
		}
		Argument a = new Argument();
		a.name = name;
		a.direction = "out";
		return a;
	}

	/**
	 * Element texts of the answer: the children of the ...Response element, or those of the
	 * UPnPError element of a fault.
	 */
	private HashMap<String, String> parse(String xml) throws IOException {
		HashMap<String, String> values = new HashMap<String, String>();
		try {
			XmlPullParser parser = Xml.newPullParser();
			parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, true);
			parser.setInput(new StringReader(xml));
			int depth = -1;
			for (int event = parser.getEventType(); event != XmlPullParser.END_DOCUMENT; event = parser.next()) {
				if (event == XmlPullParser.START_TAG) {
					String name = parser.getName();
					if (depth < 0 && (name.equals(action.name + "Response") || name.equals("UPnPError"))) {
						depth = parser.getDepth();
					} else if (depth >= 0 && parser.getDepth() == depth + 1) {
						values.put(name, parser.nextText());
					}
				} else if (event == XmlPullParser.END_TAG && parser.getDepth() == depth) {
					break;
				}
			}
		} catch (XmlPullParserException e) {
			throw new IOException("Bad answer to " + action.name + ": " + e.getMessage());
		}
		return values;
	}

	private static String read(InputStream in) throws IOException {
		ByteArrayOutputStream buffer = new ByteArrayOutputStream();
		if (in != null) {
			byte[] chunk = new byte[4096];
			int n;
			while ((n = in.read(chunk)) > 0) {
				buffer.write(chunk, 0, n);
			}
			in.close();
		}
		return buffer.toString("UTF-8");
	}

	private static String escape(String s) {
		return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
	}
}
