package stand;

import android.security.keystore.KeyGenParameterSpec;

import java.io.InputStream;
import java.io.OutputStream;
import java.security.Key;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.KeyStoreSpi;
import java.security.Provider;
import java.security.SecureRandom;
import java.security.Security;
import java.security.cert.Certificate;
import java.security.spec.AlgorithmParameterSpec;
import java.util.Collections;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Map;

import javax.crypto.KeyGeneratorSpi;
import javax.crypto.SecretKey;
import javax.crypto.spec.SecretKeySpec;

/**
 * Stands in for the device's Android keystore (the "AndroidKeyStore" security provider), which
 * Robolectric does not have. The settings store (app.remote.AppHolder) opens its encrypted
 * preferences with a master key made by androidx.security's MasterKeys and read back by Tink;
 * both go through this provider. Keys are AES secret keys kept in memory by alias for the life of
 * the JVM, so they never leave the process. Tests and Start call install() before the app opens
 * its settings.
 */
public final class AndroidKeyStoreProvider extends Provider {
	public static final String NAME = "AndroidKeyStore";

	/** Secret keys by alias, shared by every KeyStore and KeyGenerator of this provider. */
	static final Map<String, SecretKey> keys = Collections.synchronizedMap(new HashMap<String, SecretKey>());

	public AndroidKeyStoreProvider() {
		super(NAME, "1.0", "stand-in Android keystore (in-memory AES keys)");
		put("KeyStore." + NAME, Store.class.getName());
		put("KeyGenerator.AES", Generator.class.getName());
	}

	/** Registers the stand-in in place of any provider of the same name. */
	public static void install() {
		Security.removeProvider(NAME);
		Security.addProvider(new AndroidKeyStoreProvider());
	}

	/** KeyGenerator "AES": makes a key of the spec's size and stores it under the spec's alias. */
	public static final class Generator extends KeyGeneratorSpi {
		private KeyGenParameterSpec spec;
		private SecureRandom random;

		@Override
		protected void engineInit(SecureRandom random) {
			throw new IllegalStateException("the Android keystore needs a KeyGenParameterSpec");
		}

		@Override
		protected void engineInit(AlgorithmParameterSpec params, SecureRandom random) throws java.security.InvalidAlgorithmParameterException {
			if (!(params instanceof KeyGenParameterSpec)) {
				throw new java.security.InvalidAlgorithmParameterException("KeyGenParameterSpec expected");
			}
			this.spec = (KeyGenParameterSpec) params;
			this.random = random != null ? random : new SecureRandom();
		}

		@Override
		protected void engineInit(int keySize, SecureRandom random) {
			throw new IllegalStateException("the Android keystore needs a KeyGenParameterSpec");
		}

		@Override
		protected SecretKey engineGenerateKey() {
			int size = spec.getKeySize() > 0 ? spec.getKeySize() : 256;
			byte[] material = new byte[size / 8];
			random.nextBytes(material);
			SecretKey key = new SecretKeySpec(material, "AES");
			keys.put(spec.getKeystoreAlias(), key);
			return key;
		}
	}

	/** KeyStore "AndroidKeyStore": the in-memory keys by alias; load() reads nothing. */
	public static final class Store extends KeyStoreSpi {
		@Override
		public Key engineGetKey(String alias, char[] password) {
			return keys.get(alias);
		}

		@Override
		public Certificate[] engineGetCertificateChain(String alias) {
			return null;
		}

		@Override
		public Certificate engineGetCertificate(String alias) {
			return null;
		}

		@Override
		public Date engineGetCreationDate(String alias) {
			return keys.containsKey(alias) ? new Date() : null;
		}

		@Override
		public void engineSetKeyEntry(String alias, Key key, char[] password, Certificate[] chain) throws KeyStoreException {
			if (!(key instanceof SecretKey)) {
				throw new KeyStoreException("only secret keys are kept");
			}
			keys.put(alias, (SecretKey) key);
		}

		@Override
		public void engineSetKeyEntry(String alias, byte[] key, Certificate[] chain) throws KeyStoreException {
			throw new KeyStoreException("encoded keys are not supported");
		}

		@Override
		public void engineSetCertificateEntry(String alias, Certificate cert) throws KeyStoreException {
			throw new KeyStoreException("certificates are not supported");
		}

		@Override
		public void engineDeleteEntry(String alias) {
			keys.remove(alias);
		}

		@Override
		public Enumeration<String> engineAliases() {
			synchronized (keys) {
				return Collections.enumeration(new java.util.ArrayList<String>(keys.keySet()));
			}
		}

		@Override
		public boolean engineContainsAlias(String alias) {
			return keys.containsKey(alias);
		}

		@Override
		public int engineSize() {
			return keys.size();
		}

		@Override
		public boolean engineIsKeyEntry(String alias) {
			return keys.containsKey(alias);
		}

		@Override
		public boolean engineIsCertificateEntry(String alias) {
			return false;
		}

		@Override
		public String engineGetCertificateAlias(Certificate cert) {
			return null;
		}

		@Override
		public void engineStore(OutputStream stream, char[] password) {
		}

		@Override
		public void engineLoad(InputStream stream, char[] password) {
		}

		@Override
		public void engineLoad(KeyStore.LoadStoreParameter param) {
		}
	}
}
