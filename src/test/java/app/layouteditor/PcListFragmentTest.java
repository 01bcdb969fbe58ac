package app.layouteditor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static app.controls.LiveSession.runUntil;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.rennezo.alrevel.ARC2;
import com.rennezo.alrevel.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;


import app.remote.AppHolder;
import stand.AccountServer;
import stand.AndroidKeyStoreProvider;

/** The PC list screen after a login: the PCs of the account, the search box, the empty state. */
@RunWith(RobolectricTestRunner.class)
public class PcListFragmentTest {
	private final AccountServer.Pc office = new AccountServer.Pc("Office PC", "ABCDEFGHIJKLMN");
	private AccountServer server;
	private PcListFragment pcList;

	@Before
	public void setUp() throws Exception {
		server = new AccountServer().addUser("demo@example.com", "demo", office, new AccountServer.Pc("Gaming rig", "OPQRSTUVWXYZAB"))
				.addUser("new@example.com", "new").start();
		app.core.AppHolder.serverUrl = server.baseUrl();
		AndroidKeyStoreProvider.install();
		org.robolectric.shadows.ShadowChoreographer.setPaused(true);
		Robolectric.buildActivity(ARC2.class).setup();
		runUntil(() -> PageManager.isPageActive(ScreenType.LOGIN));
		pcList = (PcListFragment) PageManager.findPage(ScreenType.PCLIST);
	}

	@After
	public void stop() throws Exception {
		app.controls.LiveSession.closeAccount(server);
	}

	/** Logs in from the LOGIN screen and waits for the PC list to show what the condition asks. */
	private void login(String user, String password, java.util.function.BooleanSupplier shown) throws Exception {
		LoginScreen login = (LoginScreen) PageManager.findPage(ScreenType.LOGIN);
		login.usernameField.setText(user);
		login.passwordField.setText(password);
		login.loginButton.performClick();
		runUntil(() -> PageManager.isPageActive(ScreenType.PCLIST) && shown.getAsBoolean());
		// Taps within 300 ms of the last are ignored; the test clock starts at 100 ms
		shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(300));
	}


	private boolean listsTwo() {
		return pcList.pcListView.getAdapter() != null && pcList.pcListView.getAdapter().getCount() == 2;
	}

	private static String name(ListAdapter adapter, int row) {
		View view = adapter.getView(row, null, null);
		return ((TextView) view.findViewById(R.id.textView_pclist_item_pc_name)).getText().toString();
	}

	@Test
	public void showsThePcsAndTheSearchBoxNarrowsTheList() throws Exception {
		login("demo@example.com", "demo", this::listsTwo);
		pcList.searchEdit.setText("gaming");
		ListAdapter filtered = pcList.pcListView.getAdapter();
		assertEquals(1, filtered.getCount());
		assertEquals("Gaming rig", name(filtered, 0));

		pcList.searchEdit.setText("");
		assertEquals(2, pcList.pcListView.getAdapter().getCount());
	}

	@Test
	public void anEmptyListShowsTheNoPcHelp() throws Exception {
		login("new@example.com", "new", () -> pcList.view.findViewById(R.id.layout_pclist_no_pc).getVisibility() == View.VISIBLE);
		assertEquals(View.GONE, pcList.pcListView.getVisibility());
	}

	@Test
	public void contextSheetSettingsOpensTheAvSettingsOfThatPc() throws Exception {
		login("demo@example.com", "demo", this::listsTwo);
		ListView list = pcList.pcListView;
		int row = name(list.getAdapter(), 0).equals("Office PC") ? 0 : 1;
		list.getOnItemLongClickListener().onItemLongClick(list, list.getAdapter().getView(row, null, list), row, row);

		assertTrue(pcList.deviceMenu.sheet.isShowing());
		pcList.deviceMenu.settingsButton.performClick();

		assertFalse(pcList.deviceMenu.sheet.isShowing());
		assertEquals(office.clientId, AppHolder.settings.keyPrefix);
		assertTrue(PageManager.isPageActive(ScreenType.AVSETTINGS));
	}
}
