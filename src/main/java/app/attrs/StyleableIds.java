/*
 * Holds two static lists of attribute resource ids, one for containers and one for their children.
 */
package app.attrs;

public abstract class StyleableIds {
    public static final int[] containerAttrs = {2130969021, 2130969313};

    public static final int[] childAttrs = {16842931, 2130969030, 2130969031, 2130969032, 2130969077, 2130969086, 2130969087};
}
