package app.util;

/**
 * String joins used when building requests and labels. The two-argument builders return a
 * StringBuilder already holding both parts, so the caller can keep appending.
 */
public abstract class StringUtils {

	/** first followed by second. */
	public static String concat(String first, String second) {
		return first + second;
	}

	/** text followed by a separator such as " : ". */
	public static String joinWith(String text, String separator) {
		return concat(text, separator);
	}

	/** text followed by a separator such as " + ". */
	public static String appendSeparator(String text, String separator) {
		return concat(text, separator);
	}

	/** A builder that starts with text. */
	public static StringBuilder builder(String text) {
		return new StringBuilder(text);
	}

	/** A builder that starts with text. */
	public static StringBuilder toBuilder(String text) {
		return builder(text);
	}

	/** A builder that starts with first followed by second. */
	public static StringBuilder builderOf(String first, String second) {
		StringBuilder sb = new StringBuilder(first);
		sb.append(second);
		return sb;
	}

	/** A builder holding text and an opening part such as " (". */
	public static StringBuilder builderOfPair(String text, String open) {
		return builderOf(text, open);
	}

	/** A builder holding text and a quote or separator to continue from. */
	public static StringBuilder builderWith(String text, String suffix) {
		return builderOf(text, suffix);
	}

	/** A builder holding text and a separator such as " - ". */
	public static StringBuilder withSeparator(String text, String separator) {
		return builderOf(text, separator);
	}

	/** A builder holding text and a separator such as " - ". */
	public static StringBuilder concatWithSeparator(String text, String separator) {
		return builderOf(text, separator);
	}
}
