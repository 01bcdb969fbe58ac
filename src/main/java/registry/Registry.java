package registry;

import java.util.HashMap;
import java.util.Map;

/**
 * Parsers registered by model name ("DOM").
 */
public final class Registry {
	public static final Map entries = new HashMap();
}
