package app.dialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.os.Looper;
import android.widget.ListView;
import android.widget.TextView;

import com.rennezo.alrevel.ARC2;
import com.rennezo.alrevel.R;

import java.util.concurrent.Callable;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import app.layouteditor.LoginScreen;
import app.layouteditor.PageManager;
import app.layouteditor.PcListFragment;
import app.layouteditor.ScreenType;
import app.remote.AppHolder;
import stand.AccountServer;
import stand.AndroidKeyStoreProvider;

/**
 * The connect-by-id settings, opened from the connection id dialog after a login: the video size
 * and frame rate picked in their lists are saved and shown again when the settings open anew.
 */
@RunWith(RobolectricTestRunner.class)
public class SettingsDialogTest {
	private AccountServer server;

	@After
	public void stop() throws Exception {
		app.controls.LiveSession.closeAccount(server);
	}

	private static void runUntil(Callable<Boolean> condition) throws Exception {
		for (int i = 0; i < 200 && !condition.call(); i++) {
			Thread.sleep(50);
			shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(100));
		}
		if (!condition.call()) throw new AssertionError("timed out");
	}

	@Test
	public void keepsTheChosenSizeAndFrameRate() throws Exception {
		server = AccountServer.demo();
		app.core.AppHolder.serverUrl = server.baseUrl();
		AndroidKeyStoreProvider.install();
		org.robolectric.shadows.ShadowChoreographer.setPaused(true);
		Robolectric.buildActivity(ARC2.class).setup();
		runUntil(() -> PageManager.isPageActive(ScreenType.LOGIN));
		LoginScreen login = (LoginScreen) PageManager.findPage(ScreenType.LOGIN);
		login.usernameField.setText("demo@example.com");
		login.passwordField.setText("demo");
		login.loginButton.performClick();
		runUntil(() -> PageManager.isPageActive(ScreenType.PCLIST));
		// Taps within 300 ms of the last are ignored; the test clock starts at 100 ms
		shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(300));
		((PcListFragment) PageManager.findPage(ScreenType.PCLIST)).connectionIdButton.performClick();
		Dialog connectById = ShadowDialog.getLatestDialog();

		connectById.findViewById(R.id.textView_dialog_connectid_settings).performClick();
		Dialog settings = ShadowDialog.getLatestDialog();
		settings.findViewById(R.id.layout_video_size_conan).performClick();
		ShadowDialog.getLatestDialog().findViewById(R.id.layout_resolution_list_720p).performClick();
		settings.findViewById(R.id.layout_video_framerate_conan).performClick();
		// 30 fps, the fastest the free plan allows
		ListView rates = (ListView) ShadowDialog.getLatestDialog().findViewById(R.id.listView_framerates);
		int position = 0;
		while (((StringIntPair) rates.getAdapter().getItem(position)).second != 30) {
			position++;
		}
		rates.performItemClick(null, position, position);
		settings.findViewById(R.id.textView_dialog_connectid_settings_ok).performClick();
		assertFalse(settings.isShowing());
		assertEquals(720, AppHolder.settings.getInt(55));
		assertEquals(30, AppHolder.settings.getInt(54));

		connectById.findViewById(R.id.textView_dialog_connectid_settings).performClick();
		Dialog again = ShadowDialog.getLatestDialog();
		assertEquals("720p", ((TextView) again.findViewById(R.id.textView_video_size_conan_value)).getText().toString());
		assertEquals("30", ((TextView) again.findViewById(R.id.textView_video_framerate_conan_value)).getText().toString());
	}
}
