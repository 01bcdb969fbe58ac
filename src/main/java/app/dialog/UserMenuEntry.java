/*
 * One user menu row: MenuAdapter mode 1 shows its title, details and icon.
 */
package app.dialog;

public final class UserMenuEntry {
  public String details = null;
  public int iconResource = 0;
  public String title = null;
}
