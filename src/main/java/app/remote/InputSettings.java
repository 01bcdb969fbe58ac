package app.remote;

/**
 * The session's touch input state the slide menu shows: whether the PC allows multitouch and
 * whether multitouch (rather than touchpad) mode is on.
 */
public final class InputSettings {
	public boolean multitouchAvailable = false;
	public boolean multitouchMode = false;
}
