/*
 * Name and direction text of one action argument, both initially null.
 */
package upnp;

public final class Argument {
	public String name;
	public String direction;
	
	public Argument()
	{		
	}
}
