/*
 * Holds two short values that both start at zero.
 */
package app.dialog;

public final class ShortPair
{
    public short first = 0;
    public short second = 0;

    public ShortPair() { super(); }
}
