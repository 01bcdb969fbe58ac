package app.crypto;

/**
 * Stream key and IV from the key exchange.
 */
public final class KeyMaterial {
    public byte[] key;
    public byte[] iv;
}
