/*
 * Pairs a path with a title; list mode 0 passes on only the path.
 */
package app.dialog;

public final class LabeledItem {
  public String path;
  public String title;
}
