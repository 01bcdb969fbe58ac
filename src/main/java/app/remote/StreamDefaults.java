package app.remote;

/**
 * Stream defaults of a managed session (a PC reached by its connection id): flag takes the place
 * of setting 37 when StreamStarter builds the session config; no code changes it, so it stays 0.
 */
public final class StreamDefaults {
	public static final StreamDefaults instance = new StreamDefaults();

	public int flag;
}
