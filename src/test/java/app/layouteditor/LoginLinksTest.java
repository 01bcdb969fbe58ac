package app.layouteditor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static app.controls.LiveSession.runUntil;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.os.Looper;
import android.widget.TextView;


import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import com.rennezo.alrevel.ARC2;
import com.rennezo.alrevel.R;

import app.core.AppHolder;
import stand.AccountServer;

/**
 * What LOGIN leads to besides logging in: the licence terms, the register and forgot-password
 * pages, the help and an empty field.
 */
@RunWith(RobolectricTestRunner.class)
public class LoginLinksTest {
	AccountServer server;
	ARC2 activity;
	LoginScreen login;

	@Before
	public void start() throws Exception {
		stand.AndroidKeyStoreProvider.install();
		server = AccountServer.demo();
		AppHolder.serverUrl = server.baseUrl();
		org.robolectric.shadows.ShadowChoreographer.setPaused(true);
		activity = Robolectric.buildActivity(ARC2.class).setup().get();
		runUntil(() -> PageManager.isPageActive(ScreenType.LOGIN));
		login = (LoginScreen) PageManager.findPage(ScreenType.LOGIN);
	}

	@After
	public void stop() throws Exception {
		app.controls.LiveSession.closeAccount(server);
	}

	@Test
	public void eulaLinkShowsTheTermsAndBackReturnsToLogin() {
		login.eulaView.performClick();
		EulaScreen eula = (EulaScreen) PageManager.findPage(ScreenType.EULA);
		assertTrue(eula.isShown());
		assertTrue(eula.eulaText.getText().toString().startsWith("This app is provided as is, without warranty"));

		eula.backButton.performClick();
		assertFalse(eula.isShown());
		assertTrue(PageManager.isPageActive(ScreenType.LOGIN));
	}

	@Test
	public void registerAndForgotPasswordOpenTheirPagesAndBackReturnsToLogin() {
		WebBrowserScreen browser = (WebBrowserScreen) PageManager.findPage(ScreenType.WEB_BROWSER);

		login.createAccountView.performClick();
		assertTrue(browser.isShown());
		assertFalse(PageManager.isPageActive(ScreenType.LOGIN));
		assertTrue(shadowOf(browser.webView).getLastLoadedUrl().endsWith("/register?app=android"));
		browser.backButton.performClick();
		assertFalse(browser.isShown());
		assertTrue(PageManager.isPageActive(ScreenType.LOGIN));

		login.forgotPasswordView.performClick();
		assertTrue(browser.isShown());
		assertTrue(shadowOf(browser.webView).getLastLoadedUrl().endsWith("/login-with-token?app=android"));
		browser.backButton.performClick();
		assertTrue(PageManager.isPageActive(ScreenType.LOGIN));
	}

	@Test
	public void helpIconOpensTheTutorial() {
		login.helpImage.performClick();
		assertTrue(PageManager.isPageActive(ScreenType.TUTORIAL));
		activity.findViewById(R.id.imageView_tutorial_close_page).performClick();
		assertFalse(PageManager.isPageActive(ScreenType.TUTORIAL));
		assertTrue(PageManager.isPageActive(ScreenType.LOGIN));
	}

	@Test
	public void emptyFieldsGoToTheServerAndAreRefused() throws Exception {
		login.usernameField.setText("");
		login.passwordField.setText("");
		login.loginButton.performClick();
		runUntil(() -> ShadowDialog.getLatestDialog() != null
				&& ShadowDialog.getLatestDialog().findViewById(R.id.textView_login_fail_reason) != null);
		Dialog dialog = ShadowDialog.getLatestDialog();
		assertEquals(activity.getString(R.string.dialog_loginfail_invalid_username),
				((TextView) dialog.findViewById(R.id.textView_login_fail_reason)).getText().toString());

		dialog.findViewById(R.id.textView_login_fail_back).performClick();
		assertTrue(PageManager.isPageActive(ScreenType.LOGIN));
		assertTrue(login.loginButton.isEnabled());
	}
}
