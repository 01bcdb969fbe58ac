package app.dialog;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.os.Looper;
import android.widget.CheckBox;

import com.rennezo.alrevel.ARC2;
import com.rennezo.alrevel.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import app.remote.AppHolder;
import stand.AndroidKeyStoreProvider;

/** The move-window tip (setting 23): shown, then not again once "don't show again" is ticked. */
@RunWith(RobolectricTestRunner.class)
public class TipDialogTest {

	@Test
	public void tipShowsUntilTheUserTicksDontShowAgain() {
		AndroidKeyStoreProvider.install();
		org.robolectric.shadows.ShadowChoreographer.setPaused(true);
		ARC2 activity = Robolectric.buildActivity(ARC2.class).setup().get();

		TipDialog tip = new TipDialog(activity, 23);
		tip.show();
		AlertDialog shown = (AlertDialog) ShadowDialog.getLatestDialog();
		assertSame(tip.dialog, shown);
		assertTrue(shown.isShowing());
		assertTrue(activity.openDialogs.contains(shown));

		((CheckBox) shown.findViewById(R.id.checkBox_tip_dontshow)).setChecked(true);
		tip.okButton.performClick();
		shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(50));
		assertFalse(shown.isShowing());
		assertFalse(activity.openDialogs.contains(shown));
		assertFalse(AppHolder.settings.getBoolean(23));

		ShadowDialog.reset();
		new TipDialog(activity, 23).show();
		assertNull(ShadowDialog.getLatestDialog());
	}
}
