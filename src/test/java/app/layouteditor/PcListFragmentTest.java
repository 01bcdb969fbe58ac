package app.layouteditor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.rennezo.alrevel.ARC2;
import com.rennezo.alrevel.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;

import app.relay.DeviceInfo;
import app.remote.AppHolder;
import app.remote.PrefsStore;
import app.sheet.MenuDialog;
import stand.AndroidKeyStoreProvider;

/** The PC list screen: the PCs handed to it, the search box, the empty state. */
@RunWith(RobolectricTestRunner.class)
public class PcListFragmentTest {
	private ARC2 activity;
	private PcListFragment pcList;

	@Before
	public void setUp() {
		AndroidKeyStoreProvider.install();
		org.robolectric.shadows.ShadowChoreographer.setPaused(true);
		activity = Robolectric.buildActivity(ARC2.class).setup().get();
		PrefsStore.appInstance = activity;
		shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(50));
		pcList = (PcListFragment) PageManager.findPage(ScreenType.PCLIST);
	}

	private static DeviceInfo pc(String id, String name, String state) {
		DeviceInfo pc = new DeviceInfo();
		pc.id = id;
		pc.imsi = id;
		pc.mac = id;
		pc.ssid = name;
		pc.ipAddress = state;
		pc.vendor = "streamer:1";
		pc.hostname = "";
		return pc;
	}

	private static String name(ListAdapter adapter, int row) {
		View view = adapter.getView(row, null, null);
		return ((TextView) view.findViewById(R.id.textView_pclist_item_pc_name)).getText().toString();
	}

	@Test
	public void showsThePcsAndTheSearchBoxNarrowsTheList() {
		ArrayList<DeviceInfo> pcs = new ArrayList<DeviceInfo>();
		pcs.add(pc("A1", "Office PC", "online"));
		pcs.add(pc("B2", "Gaming rig", "sleeping"));
		pcList.showDevices(pcs, null, true, false, null);

		assertTrue(PageManager.isPageActive(ScreenType.PCLIST));
		assertEquals(2, pcList.pcListView.getAdapter().getCount());

		pcList.searchEdit.setText("gaming");
		ListAdapter filtered = pcList.pcListView.getAdapter();
		assertEquals(1, filtered.getCount());
		assertEquals("Gaming rig", name(filtered, 0));

		pcList.searchEdit.setText("");
		assertEquals(2, pcList.pcListView.getAdapter().getCount());
	}

	@Test
	public void anEmptyListShowsTheNoPcHelp() {
		pcList.showDevices(new ArrayList<DeviceInfo>(), null, true, false, null);
		assertEquals(View.VISIBLE, pcList.view.findViewById(R.id.layout_pclist_no_pc).getVisibility());
	}
	@Test
	public void contextSheetSettingsOpensTheAvSettingsOfThatPc() {
		ArrayList<DeviceInfo> pcs = new ArrayList<DeviceInfo>();
		pcs.add(pc("A1", "Office PC", "online"));
		pcList.showDevices(pcs, null, true, false, null);
		View row = pcList.pcListView.getAdapter().getView(0, null, pcList.pcListView);
		pcList.onItemLongClick(pcList.pcListView, row, 0, 0);

		assertTrue(pcList.deviceMenu.sheet.isShowing());
		pcList.deviceMenu.settingsButton.performClick();

		assertFalse(pcList.deviceMenu.sheet.isShowing());
		assertEquals("A1", AppHolder.settings.keyPrefix);
		assertTrue(PageManager.isPageActive(ScreenType.AVSETTINGS));
	}

	@Test
	public void userMenuInfoOpensTheInformationScreen() {
		pcList.showDevices(new ArrayList<DeviceInfo>(), null, true, false, null);
		// Taps within 300 ms of the last are ignored; the test clock starts at 100 ms
		shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(300));
		pcList.userMenuLayout.performClick();
		MenuDialog sheet = (MenuDialog) ShadowDialog.getLatestDialog();
		ListView commands = (ListView) sheet.findViewById(R.id.listView_usermenu_commands);
		shadowOf(commands).performItemClick(1);

		assertFalse(sheet.isShowing());
		assertTrue(PageManager.isPageActive(ScreenType.INFO));
	}
}
