/*
 * Exposes one shared BufferHolder built with kind 0, the encoding-table variant.
 */
package app.codec.base;

public abstract class Base64Constants {
   public static final BufferHolder base64 = new BufferHolder(0);
}
