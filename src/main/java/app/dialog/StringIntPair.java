package app.dialog;

/**
 * An immutable pair of a string and an int.
 */
public final class StringIntPair {
	public final String first;
	public final int second;

	public StringIntPair(String first, int second) {
		this.first = first;
		this.second = second;
	}
}
