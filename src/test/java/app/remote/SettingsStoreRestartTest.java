package app.remote;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.rennezo.alrevel.ARC2;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

import java.security.Permission;

import stand.AndroidKeyStoreProvider;

/**
 * When the encrypted settings cannot be opened, twice, AppHolder relaunches the app in a fresh
 * task and exits. AppHolder opens the store once per class loader (its static block), so this
 * class asks for a sandbox of its own (the extra instrumented package exists only for that).
 */
@RunWith(RobolectricTestRunner.class)
@Config(instrumentedPackages = "app.remote.settingsrestart")
public class SettingsStoreRestartTest {

	/** Turns exit(status) into an exception, so the test outlives it. */
	static final class ExitTrap extends SecurityManager {
		Integer status;

		@Override
		public void checkPermission(Permission permission) {
		}

		@Override
		public void checkExit(int status) {
			this.status = status;
			throw new SecurityException("exit " + status);
		}
	}

	@SuppressWarnings("removal")
	@Test
	public void unreadableSettingsRelaunchTheAppAndExit() {
		AndroidKeyStoreProvider.install();
		org.robolectric.shadows.ShadowChoreographer.setPaused(true);
		ActivityController<ARC2> start = Robolectric.buildActivity(ARC2.class);
		ARC2 activity = start.get();
		// the keyset that EncryptedSharedPreferences keeps in the file is damaged
		activity.getSharedPreferences("remotlypref", 0).edit()
			.putString("__androidx_security_crypto_encrypted_prefs_key_keyset__", "damaged").commit();
		ExitTrap trap = new ExitTrap();
		System.setSecurityManager(trap);
		try {
			start.setup();  // the start-up reads the settings
			fail("the settings store opened from a damaged file");
		} catch (ExceptionInInitializerError expected) {
		} finally {
			System.setSecurityManager(null);
		}
		assertEquals(Integer.valueOf(0), trap.status);
		Intent relaunch = shadowOf(activity.getApplication()).getNextStartedActivity();
		assertEquals(ARC2.class.getName(), relaunch.getComponent().getClassName());
		assertTrue((relaunch.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TASK) != 0);
	}
}
