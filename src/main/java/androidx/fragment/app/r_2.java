package androidx.fragment.app;

/**
 * Thrown when a UPnP service description can't be loaded (no SCPD URL).
 */
public class r_2 extends RuntimeException {
	public r_2(String message) {
		super(message);
	}
}
