/*
 * Holds one fixed, shared table of twelve integer ids on an abstract class with no other members.
 */
package app.theme;

public abstract class ThemeAttrs {

  public static final int[] attrIds = {16842948,
      16842987,
      16842993,
      2130968910,
      2130968911,
      2130968912,
      2130968913,
      2130968914,
      2130969029,
      2130969256,
      2130969294,
      2130969300
  };

}
