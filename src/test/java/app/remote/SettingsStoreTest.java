package app.remote;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import androidx.security.crypto.EncryptedSharedPreferences;
import androidx.security.crypto.MasterKeys;

import com.rennezo.alrevel.ARC2;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import stand.AndroidKeyStoreProvider;

/**
 * The settings store keeps what the app writes in its encrypted preferences. AppHolder opens the
 * store once per class loader (its static block), so this class asks for a sandbox of its own
 * (the extra instrumented package exists only for that).
 */
@RunWith(RobolectricTestRunner.class)
@Config(instrumentedPackages = "app.remote.settingsstore")
public class SettingsStoreTest {

	@Test
	public void keepsAValueAcrossAFreshRead() throws Exception {
		AndroidKeyStoreProvider.install();
		org.robolectric.shadows.ShadowChoreographer.setPaused(true);
		// the first start counts itself (num_starts) and marks the tutorial read
		ARC2 activity = Robolectric.buildActivity(ARC2.class).setup().get();
		PrefsStore settings = AppHolder.settings;

		// the next start opens the same file again with the master key from the keystore
		PrefsStore reopened = new PrefsStore();
		reopened.keyMap = settings.keyMap;
		reopened.prefs = EncryptedSharedPreferences.create("remotlypref", MasterKeys.getOrCreate(MasterKeys.AES256_GCM_SPEC),
			activity, EncryptedSharedPreferences.PrefKeyEncryptionScheme.AES256_SIV,
			EncryptedSharedPreferences.PrefValueEncryptionScheme.AES256_GCM);
		assertEquals(1, reopened.getInt(42));
		assertEquals(1, reopened.getInt(30));
		String file = activity.getSharedPreferences("remotlypref", 0).getAll().toString();
		assertFalse(file, file.contains("num_starts") || file.contains("tutorials_read"));
	}
}
