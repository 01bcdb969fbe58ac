/*
 * Plain mutable record of one choice: its index, display label and value.
 */
package app.dialog;

public final class ChoiceItem {
	public int index = 0;
	public String label = null;
	public String value = null;
}
