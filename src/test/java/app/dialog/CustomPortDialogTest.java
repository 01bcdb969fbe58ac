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
import app.remote.PrefsStore;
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
		PrefsStore.appInstance = activity;
		AppHolder.settings.setString(router.discoveryAddress(), 58);
		AppHolder.settings.setBoolean(56, true);
		AppHolder.settings.setInt(41, 0);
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

	@Test
	public void mapsThePortAndMovesOnFromATakenOne() throws Exception {
		router.taken.add(50000);
		CustomPortDialog dialog = new CustomPortDialog(activity, null, status);
		waitFor(() -> dialog.upnpSwitch.isEnabled());
		assertEquals("UPnP (198.51.100.7)", dialog.upnpLabel.getText().toString());

		dialog.portField.setText("50000");
		dialog.okButton.performClick();
		waitFor(() -> !dialog.dialog.isShowing());

		assertEquals("127.0.0.1:50001", router.mappings.get(50001));
		assertEquals(50001, AppHolder.settings.getInt(41));
		assertEquals("50001", status.getText().toString());
	}

	@Test
	public void removeDropsTheMapping() throws Exception {
		router.mappings.put(50001, "127.0.0.1:50001");
		AppHolder.settings.setInt(41, 50001);
		CustomPortDialog dialog = new CustomPortDialog(activity, null, status);
		waitFor(() -> dialog.upnpSwitch.isEnabled());

		dialog.removeButton.performClick();
		waitFor(() -> router.mappings.isEmpty());
		assertEquals(0, AppHolder.settings.getInt(41));
		assertFalse(dialog.dialog.isShowing());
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
		CustomPortDialog dialog = new CustomPortDialog(activity, null, status);
		waitFor(() -> dialog.upnpLabel.getText().toString().startsWith("UPnP ("));
		assertFalse(dialog.upnpSwitch.isEnabled());
		assertEquals("UPnP (" + activity.getString(com.rennezo.alrevel.R.string.dialog_permissiondenied_content) + ")", dialog.upnpLabel.getText().toString());
		assertTrue(router.mappings.isEmpty());
	}
}
