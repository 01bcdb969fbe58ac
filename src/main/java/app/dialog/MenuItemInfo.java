/*
 * Pairs a control id with a name; the id goes to addControl.
 */
package app.dialog;

public final class MenuItemInfo {
  public int id;
  public String name;
}
