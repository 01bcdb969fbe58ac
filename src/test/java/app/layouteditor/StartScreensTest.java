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

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import app.remote.AppHolder;
import app.remote.PrefsStore;
import stand.AccountServer;
import stand.AndroidKeyStoreProvider;

/**
 * The program's start: the first start opens the tutorial, a later one shows the splash and then
 * the login screen. Setting 30 (tutorial read) tells the two apart.
 */
@RunWith(RobolectricTestRunner.class)
public class StartScreensTest {

	@Before
	public void standIns() throws Exception {
		AndroidKeyStoreProvider.install();
		// whatever the screens fetch goes to the stand-in account server on 127.0.0.1
		app.core.AppHolder.serverUrl = AccountServer.demo().baseUrl();
	}

	/** Starts ARC2 with setting 30 at the given value and runs what the start-up posted. */
	static ARC2 start(int tutorialRead) {
		return start(tutorialRead, new Intent());
	}

	static ARC2 start(int tutorialRead, Intent intent) {
		org.robolectric.shadows.ShadowChoreographer.setPaused(true);
		ActivityController<ARC2> controller = Robolectric.buildActivity(ARC2.class, intent);
		PrefsStore.appInstance = controller.get();
		AppHolder.settings.setInt(30, tutorialRead);
		controller.setup();
		shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(50));
		return controller.get();
	}

	/** The splash is hidden by a java.util.Timer 1.5 s after the start. */
	static void waitPastSplash() throws InterruptedException {
		Thread.sleep(1700);
		for (int i = 0; i < 100 && PageManager.isPageActive(ScreenType.INIT); i++) {
			Thread.sleep(50);
			shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(50));
		}
		shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(50));
	}

	@Test
	public void firstStartShowsTheTutorial() {
		ARC2 activity = start(0);
		assertTrue(PageManager.isPageActive(ScreenType.TUTORIAL));
		assertEquals(1, AppHolder.settings.getInt(30));

		TutorialPage tutorial = (TutorialPage) PageManager.findPage(ScreenType.TUTORIAL);
		activity.findViewById(R.id.imageView_tutorial_right_page).performClick();
		assertEquals(1, tutorial.pager.getCurrentItem());
		activity.findViewById(R.id.imageView_tutorial_left_page).performClick();
		assertEquals(0, tutorial.pager.getCurrentItem());
		activity.findViewById(R.id.imageView_tutorial_close_page).performClick();
		assertFalse(PageManager.isPageActive(ScreenType.TUTORIAL));
	}

	@Test
	public void laterStartShowsTheSplashThenTheLogin() throws Exception {
		// the splash timers of earlier starts in this JVM fire, and what they post runs, before this start
		Thread.sleep(1600);
		shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(50));
		long started = System.nanoTime();
		ARC2 activity = start(1);
		assertFalse(PageManager.isPageActive(ScreenType.TUTORIAL));
		if (System.nanoTime() - started < 1_000_000_000L) {  // the splash's 1.5 s (real time) have not passed
			assertTrue(PageManager.isPageActive(ScreenType.INIT));
			assertFalse(PageManager.isPageActive(ScreenType.LOGIN));
		}

		waitPastSplash();
		assertFalse(PageManager.isPageActive(ScreenType.INIT));
		assertTrue(PageManager.isPageActive(ScreenType.LOGIN));
		Button login = (Button) activity.findViewById(R.id.button_login);
		EditText name = (EditText) activity.findViewById(R.id.editText_login_name);
		assertTrue(login.isShown());
		assertTrue(name.isShown());
	}

	@Test
	public void skipIntroGoesStraightToTheLogin() {
		start(1, new Intent().putExtra("skipIntro", true));
		assertFalse(PageManager.isPageActive(ScreenType.INIT));
		assertTrue(PageManager.isPageActive(ScreenType.LOGIN));
	}
}
