package xml;

/**
 * The DOM parser registered under "DOM" while a service description loads.
 */
public final class DomParser {
	public DomParser() {
	}
}
