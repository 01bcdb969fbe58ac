package app.layouteditor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.widget.Button;
import android.widget.EditText;

import com.rennezo.alrevel.ARC2;
import com.rennezo.alrevel.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import app.remote.AppHolder;
import stand.AccountServer;
import stand.AndroidKeyStoreProvider;

/**
 * The program's start: the first start opens the tutorial, a later one shows the splash and then
 * the login screen, one asked to skip the intro the login at once. AppHolder opens the settings
 * once per class loader, so this class asks for a sandbox of its own (the extra instrumented
 * package exists only for that): its first start is the first one of fresh settings.
 */
@RunWith(RobolectricTestRunner.class)
@Config(instrumentedPackages = "app.layouteditor.startscreens")
public class StartScreensTest {
	private AccountServer server;

	@Before
	public void standIns() throws Exception {
		AndroidKeyStoreProvider.install();
		// whatever the screens fetch goes to the stand-in account server on 127.0.0.1
		server = AccountServer.demo();
		app.core.AppHolder.serverUrl = server.baseUrl();
	}

	@After
	public void stop() throws Exception {
		server.close();
		app.core.AppHolder.serverUrl = null;
	}

	/** Starts ARC2 and runs what the start-up posted. */
	static ARC2 start(Intent intent) {
		org.robolectric.shadows.ShadowChoreographer.setPaused(true);
		ARC2 activity = Robolectric.buildActivity(ARC2.class, intent).setup().get();
		shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(50));
		return activity;
	}

	/** The splash is hidden by a java.util.Timer 1.5 s (real time) after the start. */
	static void waitPastSplash() throws InterruptedException {
		for (int i = 0; i < 200 && PageManager.isPageActive(ScreenType.INIT); i++) {
			Thread.sleep(50);
			shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(50));
		}
		assertFalse(PageManager.isPageActive(ScreenType.INIT));
	}

	@Test
	public void firstStartShowsTheTutorialLaterOnesTheSplashThenTheLogin() throws Exception {
		ARC2 activity = start(new Intent());
		assertTrue(PageManager.isPageActive(ScreenType.TUTORIAL));
		assertEquals(1, AppHolder.settings.getInt(30));
		TutorialPage tutorial = (TutorialPage) PageManager.findPage(ScreenType.TUTORIAL);
		activity.findViewById(R.id.imageView_tutorial_right_page).performClick();
		assertEquals(1, tutorial.pager.getCurrentItem());
		activity.findViewById(R.id.imageView_tutorial_left_page).performClick();
		assertEquals(0, tutorial.pager.getCurrentItem());
		activity.findViewById(R.id.imageView_tutorial_close_page).performClick();
		assertFalse(PageManager.isPageActive(ScreenType.TUTORIAL));
		waitPastSplash();  // the first start's splash timer has run before the next start

		long started = System.nanoTime();
		activity = start(new Intent());
		assertFalse(PageManager.isPageActive(ScreenType.TUTORIAL));
		if (System.nanoTime() - started < 1_000_000_000L) {  // the splash's 1.5 s have not passed
			assertTrue(PageManager.isPageActive(ScreenType.INIT));
			assertFalse(PageManager.isPageActive(ScreenType.LOGIN));
		}
		waitPastSplash();
		assertTrue(PageManager.isPageActive(ScreenType.LOGIN));
		assertTrue(((Button) activity.findViewById(R.id.button_login)).isShown());
		assertTrue(((EditText) activity.findViewById(R.id.editText_login_name)).isShown());

		start(new Intent().putExtra("skipIntro", true));
		assertFalse(PageManager.isPageActive(ScreenType.INIT));
		assertTrue(PageManager.isPageActive(ScreenType.LOGIN));
	}
}
