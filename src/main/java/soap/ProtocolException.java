package soap;

/**
 * A UPnP error answered by the router to a SOAP action (for example 718, the port mapping is
 * already taken, or 714, no such mapping).
 */
public class ProtocolException extends Exception {
	public final int errorCode;

	public ProtocolException(int errorCode, String description) {
		super(errorCode + " " + description);
		this.errorCode = errorCode;
	}
}
