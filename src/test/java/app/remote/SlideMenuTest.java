package app.remote;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.os.Looper;

import com.rennezo.alrevel.ARC2;
import com.rennezo.alrevel.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import stand.AndroidKeyStoreProvider;

/** The in-session slide menu: its Exit item reaches the activity, which asks and then ends. */
@RunWith(RobolectricTestRunner.class)
public class SlideMenuTest {

	@Test
	public void exitItemAsksAndEndsTheActivity() throws Exception {
		AndroidKeyStoreProvider.install();
		org.robolectric.shadows.ShadowChoreographer.setPaused(true);
		ARC2 activity = Robolectric.buildActivity(ARC2.class).setup().get();
		PrefsStore.appInstance = activity;
		shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(50));
		SlideMenu menu = activity.slideMenu;

		menu.showMenu(false);
		activity.findViewById(R.id.menu_item_exit).performClick();
		assertFalse(menu.menuShown);

		AlertDialog exit = (AlertDialog) ShadowDialog.getLatestDialog();
		exit.findViewById(R.id.textView_dialog_exit_app_ok).performClick();
		for (int i = 0; i < 50 && !activity.isFinishing(); i++) {
			Thread.sleep(20);
			shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(50));
		}
		assertTrue(activity.isFinishing());
	}
}
