package app.dialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.widget.ListView;
import android.widget.TextView;

import com.rennezo.alrevel.ARC2;
import com.rennezo.alrevel.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import app.remote.AppHolder;
import app.remote.PrefsStore;
import stand.AndroidKeyStoreProvider;

/**
 * The connect-by-id settings: the video size and frame rate picked in their lists are saved and
 * shown again when the dialog opens anew.
 */
@RunWith(RobolectricTestRunner.class)
public class SettingsDialogTest {

	@Test
	public void keepsTheChosenSizeAndFrameRate() {
		AndroidKeyStoreProvider.install();
		org.robolectric.shadows.ShadowChoreographer.setPaused(true);
		ARC2 activity = Robolectric.buildActivity(ARC2.class).setup().get();
		PrefsStore.appInstance = activity;
		activity.maxFrameRate = 60;
		SettingsDialog settings = new SettingsDialog(activity);

		settings.videoSizeLayout.performClick();
		AlertDialog sizes = (AlertDialog) ShadowDialog.getLatestDialog();
		sizes.findViewById(R.id.layout_resolution_list_720p).performClick();

		settings.framerateLayout.performClick();
		ListView rates = (ListView) ShadowDialog.getLatestDialog().findViewById(R.id.listView_framerates);
		int position = 0;
		while (((StringIntPair) rates.getAdapter().getItem(position)).second != 30) {
			position++;
		}
		rates.performItemClick(null, position, position);
		settings.okButton.performClick();
		assertTrue(!settings.dialog.isShowing());

		assertEquals(720, AppHolder.settings.getInt(55));
		assertEquals(30, AppHolder.settings.getInt(54));
		SettingsDialog again = new SettingsDialog(activity);
		assertEquals("720p", ((TextView) again.dialogView.findViewById(R.id.textView_video_size_conan_value)).getText().toString());
		assertEquals("30", ((TextView) again.dialogView.findViewById(R.id.textView_video_framerate_conan_value)).getText().toString());
	}
}
