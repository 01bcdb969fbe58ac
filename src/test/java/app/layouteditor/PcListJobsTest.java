package app.layouteditor;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;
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
import org.robolectric.shadows.ShadowMediaCodec;
import org.robolectric.shadows.ShadowNetworkInfo;

import com.rennezo.alrevel.ARC2;
import com.rennezo.alrevel.R;

import app.core.AppHolder;
import app.relay.DeviceInfo;
import app.remote.RemoteSession;
import app.sheet.MenuDialog;
import stand.AccountServer;
import stand.RelayHost;

/** The PC list's jobs after a login against the stand-in account server. */
@RunWith(RobolectricTestRunner.class)
public class PcListJobsTest {
	AccountServer server;
	AccountServer.Pc office = new AccountServer.Pc("Office PC", "ABCDEFGHIJKLMN");
	AccountServer.Pc home = new AccountServer.Pc("Home PC", "OPQRSTUVWXYZAB");
	/** Asleep; its last addresses are on loopback, so waking it sends only there. */
	AccountServer.Pc sleeper = new AccountServer.Pc("Sleeping PC", "SLEEPINGPCXXYY");
	ARC2 activity;
	PcListFragment pcList;
	RelayHost host;

	@Before
	public void start() throws Exception {
		sleeper.online = false;
		sleeper.privateAddr = "127.0.0.3:27000";
		sleeper.publicAddr = "127.0.0.2:27000";
		office.groups = "Work";
		home.groups = "Workshop";
		server = new AccountServer().addUser("demo@example.com", "demo", office, home, sleeper).start();
		AppHolder.serverUrl = server.baseUrl();
		stand.AndroidKeyStoreProvider.install();
		org.robolectric.shadows.ShadowChoreographer.setPaused(true);
		activity = Robolectric.buildActivity(ARC2.class).setup().get();
		runUntil(() -> PageManager.isPageActive(ScreenType.LOGIN));
		LoginScreen screen = (LoginScreen) PageManager.findPage(ScreenType.LOGIN);
		screen.usernameField.setText("demo@example.com");
		screen.passwordField.setText("demo");
		screen.loginButton.performClick();
		runUntil(() -> PageManager.isPageActive(ScreenType.PCLIST));
		pcList = (PcListFragment) PageManager.findPage(ScreenType.PCLIST);
		runUntil(() -> names().size() == 3);
		// Taps within 300 ms of the last are ignored; the test clock starts at 100 ms
		shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(300));
	}

	@After
	public void stop() throws Exception {
		RemoteSession.instance.disconnect();
		if (host != null) host.close();
		app.controls.LiveSession.closeAccount(server);
	}

	List<String> names() {
		List<String> names = new ArrayList<>();
		ListAdapter adapter = pcList.pcListView.getAdapter();
		for (int i = 0; adapter != null && i < adapter.getCount(); i++) {
			names.add(((DeviceInfo) adapter.getItem(i)).ssid);
		}
		return names;
	}

	/** The state line of the named PC's row. */
	String state(String name) {
		ListView list = pcList.pcListView;
		View row = list.getAdapter().getView(names().indexOf(name), null, list);
		return ((TextView) row.findViewById(R.id.textView_pclist_item_pc_state)).getText().toString();
	}

	/** Long-presses the row of the named PC, through the listener the list registered. */
	void longPress(String name) {
		ListView list = pcList.pcListView;
		int row = names().indexOf(name);
		View view = list.getAdapter().getView(row, null, list);
		list.getOnItemLongClickListener().onItemLongClick(list, view, row, row);
		assertTrue(pcList.deviceMenu.sheet.isShowing());
	}

	@Test
	public void eachPcShowsItsStateAndTheListFollowsItsChanges() throws Exception {
		assertEquals("Ready to connect", state("Office PC"));
		assertEquals("Ready to connect", state("Home PC"));
		assertEquals("Offline", state("Sleeping PC"));

		home.busy = true;  // another client streams from it
		server.announce(home);
		runUntil(() -> state("Home PC").equals("Already connected"));
		office.online = false;
		server.announce(office);
		runUntil(() -> state("Office PC").equals("Offline"));
		assertEquals("Already connected", state("Home PC"));
	}

	@Test
	public void connectionIdOnWifiConnectsStraightToThePc() throws Exception {
		ShadowMediaCodec.addDecoder("video/avc", new ShadowMediaCodec.CodecConfig(1 << 20, 1 << 10, (in, out) -> in.position(in.limit())));
		ShadowMediaCodec.addDecoder("audio/mp4a-latm", new ShadowMediaCodec.CodecConfig(1 << 16, 1 << 12, (in, out) -> in.position(in.limit())));
		host = new RelayHost(office.key.getBytes(), new byte[16]).start();
		office.privateAddr = office.publicAddr = "127.0.0.1:" + host.udpPort();
		shadowOf(activity.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(
				NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
		pcList.connectionIdButton.performClick();
		Dialog dialog = ShadowDialog.getLatestDialog();
		((TextView) dialog.findViewById(R.id.editText_connectionId)).setText(office.streamId);
		dialog.findViewById(R.id.textView_dialog_connectid_ok).performClick();

		// the session config reaches the PC over UDP; the account's relay (none listens) is not tried
		runUntil(() -> host.inputs.size() > 0 && activity.sessionActive);
		assertEquals("p2p", activity.sessionMode);
		assertTrue(host.handshakes.isEmpty());
	}

	@Test
	public void removingAPcRemovesItAtTheServerAndFromTheList() throws Exception {
		// Cancel keeps it
		longPress("Home PC");
		pcList.deviceMenu.removeButton.performClick();
		Dialog cancelled = ShadowDialog.getLatestDialog();
		cancelled.findViewById(R.id.textView_dialog_removepc_cancel).performClick();
		assertFalse(cancelled.isShowing());
		runUntil(() -> true);
		assertEquals(3, names().size());

		longPress("Home PC");
		pcList.deviceMenu.removeButton.performClick();
		Dialog confirm = ShadowDialog.getLatestDialog();
		assertEquals("Home PC", ((TextView) confirm.findViewById(R.id.textView_dialog_removepc_pcname)).getText().toString());
		confirm.findViewById(R.id.textView_dialog_removepc_ok).performClick();

		assertFalse(confirm.isShowing());
		runUntil(() -> !names().contains("Home PC"));
		assertEquals(List.of("WS DELETE /devices/" + home.deviceId), server.requests.stream().filter(r -> r.startsWith("WS DELETE")).toList());
		assertEquals(2, names().size());
	}

	@Test
	public void aPcAddedAtTheServerAppearsInTheList() throws Exception {
		server.addPc("demo@example.com", new AccountServer.Pc("New PC", "NEWPCNEWPCNEWP"));
		runUntil(() -> names().contains("New PC"));
		assertEquals(4, names().size());

		// a PC that another account shares, switched off: it has no device entry, so no vendor string
		AccountServer.Pc shared = new AccountServer.Pc("Shared PC", "SHAREDPCSHARED");
		shared.online = false;
		shared.sharedBy = "friend@example.com";
		server.addPc("demo@example.com", shared);
		runUntil(() -> names().contains("Shared PC"));
		assertEquals("Offline", state("Shared PC"));
	}

	@Test
	public void wakeUpSendsTheMagicPacketToTheLoopbackAddressesOfThePc() throws Exception {
		try (DatagramSocket pc = new DatagramSocket(new InetSocketAddress("127.0.0.2", 9))) {
			pc.setSoTimeout(5000);
			longPress("Sleeping PC");
			assertEquals(activity.getString(R.string.pclist_item_wake_up), pcList.deviceMenu.connectButton.getText().toString());
			pcList.deviceMenu.connectButton.performClick();

			DatagramPacket packet = new DatagramPacket(new byte[200], 200);
			pc.receive(packet);
			assertEquals(102, packet.getLength());
			byte[] mac = new byte[6];
			for (int i = 0; i < 6; i++) {
				mac[i] = (byte) Integer.parseInt(sleeper.mac.split(":")[i], 16);
			}
			for (int i = 0; i < 6; i++) {
				assertEquals((byte) 0xFF, packet.getData()[i]);
			}
			for (int i = 0; i < 16; i++) {
				byte[] copy = new byte[6];
				System.arraycopy(packet.getData(), 6 + 6 * i, copy, 0, 6);
				assertArrayEquals(mac, copy);
			}
			assertTrue(packet.getAddress().isLoopbackAddress());
		}
	}

	@Test
	public void pickingAGroupShowsOnlyItsPcs() throws Exception {
		pcList.groupsDropdownText.performClick();
		ListView groups = pcList.groupsMenuList;
		assertEquals(View.VISIBLE, pcList.view.findViewById(R.id.listView_pclist_groups_menu).getVisibility());
		assertEquals(2, groups.getAdapter().getCount());
		int work = ((LoginCredentials) groups.getAdapter().getItem(0)).username.equals("Work") ? 0 : 1;
		shadowOf(groups).performItemClick(work);
		assertEquals(List.of("Office PC"), names());  // not the Workshop's PC

		shadowOf(groups).performItemClick(work);
		assertEquals(3, names().size());
	}

	@Test
	public void connectionIdDialogRefusesAShortAndAnUnknownId() throws Exception {
		pcList.connectionIdButton.performClick();
		Dialog dialog = ShadowDialog.getLatestDialog();
		TextView input = (TextView) dialog.findViewById(R.id.editText_connectionId);
		View connect = dialog.findViewById(R.id.textView_dialog_connectid_ok);

		input.setText("abcdef");
		assertEquals("ABCDEF", input.getText().toString());
		assertFalse(connect.isEnabled());

		input.setText("zzzzzzzzzzzzzz");
		assertTrue(connect.isEnabled());
		connect.performClick();
		Dialog failed = ShadowDialog.getLatestDialog();
		assertEquals(activity.getString(R.string.InvalidConnectionID),
				((TextView) failed.findViewById(R.id.textView_dialog_connection_failed_info)).getText().toString());
	}

	@Test
	public void userMenuInfoShowsTheAccountAndTheVersion() throws Exception {
		ListView commands = (ListView) openUserMenu().findViewById(R.id.listView_usermenu_commands);
		List<String> labels = new ArrayList<>();
		for (int i = 0; i < commands.getAdapter().getCount(); i++) {
			View row = commands.getAdapter().getView(i, null, commands);
			labels.add(((TextView) row.findViewById(R.id.textView_usermenuitem_command)).getText().toString());
		}
		assertEquals(List.of("Menu", "Information", "General settings", "Log out", "Close the app"), labels);
		shadowOf(commands).performItemClick(1);
		assertTrue(PageManager.isPageActive(ScreenType.INFO));
		InfoMenu info = (InfoMenu) PageManager.findPage(ScreenType.INFO);
		assertEquals("Information", ((TextView) info.view.findViewById(R.id.textView_menu_header_title)).getText().toString());
		assertEquals("demo@example.com", info.usernameView.getText().toString());
		assertEquals("1.0", ((TextView) info.view.findViewById(R.id.info_textView_arc_version_value)).getText().toString());
		// The stand-in's free, unpaid plan: no trial days, its limits shown.
		assertEquals("Free", info.subscriptionView.getText().toString());
		assertEquals("1.00 GB", ((TextView) info.view.findViewById(R.id.info_textView_arc_max_cloud_transfer_value)).getText().toString());
		assertEquals("1", ((TextView) info.view.findViewById(R.id.info_textView_arc_max_sim_connections_value)).getText().toString());
	}

	@Test
	public void userMenuExitEndsTheActivity() throws Exception {
		// Cancel keeps it
		MenuDialog sheet = openUserMenu();
		shadowOf((ListView) sheet.findViewById(R.id.listView_usermenu_commands)).performItemClick(4);
		Dialog exit = ShadowDialog.getLatestDialog();
		exit.findViewById(R.id.textView_dialog_exit_app_cancel).performClick();
		runUntil(() -> true);
		assertFalse(exit.isShowing());
		assertFalse(activity.isFinishing());

		shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(300));
		sheet = openUserMenu();
		shadowOf((ListView) sheet.findViewById(R.id.listView_usermenu_commands)).performItemClick(4);
		exit = ShadowDialog.getLatestDialog();
		exit.findViewById(R.id.textView_dialog_exit_app_ok).performClick();
		runUntil(() -> activity.isFinishing());
	}

	MenuDialog openUserMenu() {
		pcList.userMenuLayout.performClick();
		return (MenuDialog) ShadowDialog.getLatestDialog();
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
