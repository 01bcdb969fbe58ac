package app.dialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.widget.TextView;

import com.rennezo.alrevel.ARC2;

import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import app.remote.AppHolder;
import stand.AndroidKeyStoreProvider;
import stand.UpnpRouter;

/**
 * The custom port dialog with UPnP on, against the stand-in router on 127.0.0.1.
 */
@RunWith(RobolectricTestRunner.class)
public class CustomPortDialogTest {
	private UpnpRouter router;
	private ARC2 activity;
	private TextView status;

	@Before
	public void start() throws Exception {
		AndroidKeyStoreProvider.install();
		router = new UpnpRouter();
		org.robolectric.shadows.ShadowChoreographer.setPaused(true);
		activity = Robolectric.buildActivity(ARC2.class).setup().get();
		// the setting that points the UPnP discovery at the stand-in router
		AppHolder.settings.setString(router.discoveryAddress(), 58);
		status = new TextView(activity);
	}

	@After
	public void stop() {
		router.stop();
	}

	/** Runs the main looper until the condition holds (the dialog's work runs on threads). */
	private static void waitFor(BooleanSupplier condition) throws InterruptedException {
		for (int i = 0; i < 200 && !condition.getAsBoolean(); i++) {
			Thread.sleep(50);
			shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(50));
		}
		assertTrue(condition.getAsBoolean());
	}

	/** Opens the dialog with UPnP on: its switch turned on, unless a dialog before turned it on. */
	private CustomPortDialog openWithUpnp() {
		CustomPortDialog dialog = new CustomPortDialog(activity, null, status);
		if (!dialog.upnpSwitch.isChecked()) {
			dialog.upnpSwitch.performClick();
		}
		return dialog;
	}

	@Test
	public void mapsThePortMovingOnFromATakenOneAndRemoveDropsIt() throws Exception {
		router.taken.add(50000);
		router.compact = true;
		CustomPortDialog dialog = openWithUpnp();
		waitFor(() -> dialog.upnpSwitch.isEnabled());
		assertEquals("UPnP (198.51.100.7)", dialog.upnpLabel.getText().toString());

		dialog.portField.setText("50000");
		dialog.okButton.performClick();
		waitFor(() -> !dialog.dialog.isShowing());
		assertEquals("127.0.0.1:50001", router.mappings.get(50001));
		assertEquals(50001, AppHolder.settings.getInt(41));
		assertEquals("50001", status.getText().toString());

		CustomPortDialog again = new CustomPortDialog(activity, null, status);
		waitFor(() -> again.upnpSwitch.isEnabled());
		assertEquals("50001", again.portField.getText().toString());
		again.removeButton.performClick();
		waitFor(() -> router.mappings.isEmpty());
		assertEquals(0, AppHolder.settings.getInt(41));
		assertFalse(again.dialog.isShowing());
	}

	@Test
	public void refusesAPortOutOfRange() throws Exception {
		CustomPortDialog dialog = new CustomPortDialog(activity, null, status);
		dialog.portField.setText("70000");
		assertFalse(dialog.okButton.isEnabled());
		dialog.portField.setText("7000");
		assertTrue(dialog.okButton.isEnabled());
	}

	@Test
	public void showsUpnpUnavailableWhenTheRouterAnswersAnError() throws Exception {
		router.externalIpError = 501;
		CustomPortDialog dialog = openWithUpnp();
		waitFor(() -> dialog.upnpLabel.getText().toString().startsWith("UPnP ("));
		assertFalse(dialog.upnpSwitch.isEnabled());
		assertEquals("UPnP (" + activity.getString(com.rennezo.alrevel.R.string.dialog_permissiondenied_content) + ")", dialog.upnpLabel.getText().toString());
		assertTrue(router.mappings.isEmpty());
	}
}
