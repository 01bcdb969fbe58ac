package app.layouteditor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.widget.ListView;
import android.widget.TextView;

import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import com.rennezo.alrevel.ARC2;
import com.rennezo.alrevel.R;

import app.core.AppHolder;
import app.sheet.MenuDialog;
import stand.AccountServer;

/** Logging in from the LOGIN screen against the stand-in account server. */
@RunWith(RobolectricTestRunner.class)
public class LoginScreenTest {
	AccountServer server;
	ARC2 activity;

	@Before
	public void start() throws Exception {
		stand.AndroidKeyStoreProvider.install();
		server = AccountServer.demo();
		AppHolder.serverUrl = server.baseUrl();
		org.robolectric.shadows.ShadowChoreographer.setPaused(true);
		activity = Robolectric.buildActivity(ARC2.class).setup().get();
		runUntil(() -> PageManager.isPageActive(ScreenType.LOGIN));
	}

	@After
	public void stop() throws Exception {
		app.controls.LiveSession.closeAccount(server);
	}

	@Test
	public void loginShowsBothPcs() throws Exception {
		login("demo@example.com", "demo");
		runUntil(() -> PageManager.isPageActive(ScreenType.PCLIST));
		ListView list = activity.pcListLayout.findViewById(R.id.listView_pclist);
		runUntil(() -> list.getAdapter() != null && list.getAdapter().getCount() == 2);
	}

	@Test
	public void wrongPasswordShowsItsDialog() throws Exception {
		login("demo@example.com", "wrong");
		assertEquals(activity.getString(R.string.InvalidUsernameOrPassword), failReason());
	}

	@Test
	public void stoppedServerShowsTheConnectionErrorAndALoginWorksOnceItIsBack() throws Exception {
		server.close();
		login("demo@example.com", "demo");
		String reason = failReason();
		assertTrue(reason, reason.equals(activity.getString(R.string.dialog_loginfail_connection_error))
				|| reason.equals(activity.getString(R.string.nonetwork_error_text)));
		ShadowDialog.getLatestDialog().findViewById(R.id.textView_login_fail_back).performClick();

		server.start();
		login("demo@example.com", "demo");
		runUntil(() -> PageManager.isPageActive(ScreenType.PCLIST));
	}

	@Test
	public void tooManyFailedAttemptsShowTheirDialog() throws Exception {
		server.maxFailures = 0;
		login("demo@example.com", "demo");
		assertEquals(activity.getString(R.string.dialog_loginfail_too_many_attempts), failReason());
	}

	@Test
	public void rememberMeLogsInOnTheNextStartUntilTheUserLogsOut() throws Exception {
		LoginScreen screen = (LoginScreen) PageManager.findPage(ScreenType.LOGIN);
		screen.rememberPasswordBox.setChecked(true);
		login("demo@example.com", "demo");
		runUntil(() -> PageManager.isPageActive(ScreenType.PCLIST));
		activity.finish();
		org.robolectric.shadows.ShadowChoreographer.setPaused(true);
		activity = Robolectric.buildActivity(ARC2.class).setup().get();
		runUntil(() -> PageManager.isPageActive(ScreenType.PCLIST));

		// Taps within 300 ms of the last are ignored; the test clock starts at 100 ms
		ShadowLooper.idleMainLooper(300, TimeUnit.MILLISECONDS);
		((PcListFragment) PageManager.findPage(ScreenType.PCLIST)).userMenuLayout.performClick();
		MenuDialog sheet = (MenuDialog) ShadowDialog.getLatestDialog();
		shadowOf((ListView) sheet.findViewById(R.id.listView_usermenu_commands)).performItemClick(3);
		assertFalse(sheet.isShowing());
		assertTrue(PageManager.isPageActive(ScreenType.LOGIN));
		assertFalse(PageManager.isPageActive(ScreenType.PCLIST));
		assertTrue(((LoginScreen) PageManager.findPage(ScreenType.LOGIN)).loginButton.isEnabled());
		assertFalse(app.remote.AppHolder.settings.getBoolean(13));
	}

	void login(String user, String password) {
		LoginScreen screen = (LoginScreen) PageManager.findPage(ScreenType.LOGIN);
		screen.usernameField.setText(user);
		screen.passwordField.setText(password);
		screen.loginButton.performClick();
	}

	String failReason() throws Exception {
		runUntil(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().findViewById(R.id.textView_login_fail_reason) != null);
		Dialog dialog = ShadowDialog.getLatestDialog();
		return ((TextView) dialog.findViewById(R.id.textView_login_fail_reason)).getText().toString();
	}

	static void runUntil(Callable<Boolean> condition) throws Exception {
		for (int i = 0; i < 200; i++) {
			ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
			if (condition.call()) {
				return;
			}
			Thread.sleep(50);
		}
		throw new AssertionError("timed out");
	}
}
