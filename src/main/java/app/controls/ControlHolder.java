/*
 * Holds one ControlDefaults instance, created once at class initialisation and shared statically.
 */
package app.controls;

public abstract class ControlHolder
{
	public static final ControlDefaults defaults;

	static {
		defaults = new ControlDefaults();
	}
}
