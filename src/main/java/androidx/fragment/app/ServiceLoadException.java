package androidx.fragment.app;

/**
 * Thrown when a UPnP service description can't be loaded (no SCPD URL).
 */
public class ServiceLoadException extends RuntimeException {
	public ServiceLoadException(String message) {
		super(message);
	}
}
