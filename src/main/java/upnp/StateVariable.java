/*
 * Named state variable with an optional set of allowed value strings.
 */
package upnp;

import java.util.HashSet;

public final class StateVariable {
	public String name;
	public HashSet allowedValues;
}
