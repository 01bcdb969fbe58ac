/*
 * A single shared instance holding one mutable int that starts at 0.
 */
package app.remote;

public final class DefaultHolder {
	public static final DefaultHolder DEFAULT = new DefaultHolder();

	public int value = 0;

	public DefaultHolder() {}
}
