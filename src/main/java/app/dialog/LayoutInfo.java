/*
 * Mutable holder for a layout's name, content and path strings.
 */
package app.dialog;

public final class LayoutInfo
{
   public String name = null;
   public String content = null;
   public String path = null;
}
