/*
 * Mutable holder pairing a string key with a string value.
 */
package app.dialog;

public final class KeyValuePair
{
   public String key = null;
   public String value = null;
}
