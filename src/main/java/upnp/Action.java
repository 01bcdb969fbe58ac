/*
 * Holds one parsed action's name and arguments. The static helpers pick the arguments whose
 * direction equals a given string, or just their names, and return null rather than an empty list.
 */
package upnp;

import java.util.ArrayList;
import java.util.Iterator;

public final class Action {
	public String name;
	public ArrayList arguments;
	public ArrayList inArgumentNames;
	public ArrayList inArguments;

	public static ArrayList filterByDirection(String direction, ArrayList arguments){		
		ArrayList result = new ArrayList();
		Iterator i =  arguments.iterator();
		while(i.hasNext()) {
			Argument x = (Argument) i.next();
			if(x.direction != null && x.direction.equals(direction)) {
				result.add(x);
			}
		}
		
		if (result.size() == 0) {
			return null;
		} else {
			return result;
		}
	}

	public static ArrayList argumentNamesByDirection(String dir, ArrayList arguments){
		Iterator it;
		
		ArrayList names = new ArrayList();
		it =  arguments.iterator();
		while(it.hasNext()) {
			Argument x = (Argument) it.next();
			// A null argument direction simply fails to match here, but a null dir throws
			// NullPointerException.
			if(dir.equals(x.direction)) {
				names.add(x.name);
			}
		}
		
		if(names.size()==0)
			return null;
		else
			return names;
	}
}
