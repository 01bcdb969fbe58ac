package errors;

/**
 * Unchecked error of the hex/base64 encoders (app.codec.base); code tells which step failed.
 */
public class RelayConfig extends IllegalStateException {
	public final int code;

	public RelayConfig(String message, Throwable cause, int code) {
		super(message, cause);
		this.code = code;
	}
}
