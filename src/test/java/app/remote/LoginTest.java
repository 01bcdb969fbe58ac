package app.remote;

import static org.junit.Assert.assertEquals;

import java.util.ArrayList;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import app.core.AppHolder;
import app.relay.DeviceInfo;
import app.relay.RelayClient3;
import stand.AccountServer;

/**
 * Signing in to the account server (the stand-in on 127.0.0.1) through RemoteSession, the
 * session and the account client, and the refusals LoginFailDialog shows.
 */
@RunWith(RobolectricTestRunner.class)
public class LoginTest {
	AccountServer server;
	final ArrayList<DeviceInfo> pcs = new ArrayList<>();

	@Before
	public void startServer() throws Exception {
		server = new AccountServer().addUser("ann@example.com", "secret",
				new AccountServer.Pc("Office PC", "ABCDEFGHIJKLMN"), new AccountServer.Pc("Home PC", "OPQRSTUVWXYZAB")).start();
		AppHolder.serverUrl = server.baseUrl();
		AppHolder.context = RuntimeEnvironment.getApplication();
		RemoteSession.instance.session = new RelayClient3();
	}

	@After
	public void stopServer() throws Exception {
		server.close();
		AppHolder.serverUrl = null;
	}

	@Test
	public void loginListsThePcsOfTheAccount() {
		assertEquals(0, RemoteSession.instance.login("ann@example.com", "secret", pcs));
		assertEquals(2, pcs.size());
		assertEquals(new java.util.HashSet<>(java.util.Arrays.asList("Office PC", "Home PC")),
				new java.util.HashSet<>(java.util.Arrays.asList(pcs.get(0).ssid, pcs.get(1).ssid)));
		assertEquals("Free", RemoteSession.instance.getNetworkStats().plan);
	}

	@Test
	public void wrongPasswordIsRefused() {
		assertEquals(-100, RemoteSession.instance.login("ann@example.com", "wrong", pcs));
	}

	@Test
	public void unknownUserIsRefused() {
		assertEquals(-101, RemoteSession.instance.login("bob@example.com", "secret", pcs));
	}

	@Test
	public void tooManyAttemptsAreRefused() {
		server.maxFailures = 0;
		assertEquals(-102, RemoteSession.instance.login("ann@example.com", "secret", pcs));
	}

	@Test
	public void noServerIsANetworkError() throws Exception {
		server.close();
		assertEquals(-1, RemoteSession.instance.login("ann@example.com", "secret", pcs));
	}
}
