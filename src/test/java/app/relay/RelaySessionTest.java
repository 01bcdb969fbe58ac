package app.relay;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import androidx.fragment.app.e_2;

import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import app.remote.RemoteSession;
import stand.RelayHost;

/** A stream session over the stand-in relay and host PC, through RelayClient2 and its transport. */
@RunWith(RobolectricTestRunner.class)
public class RelaySessionTest {
    static final byte[] KEY = "0123456789abcdef".getBytes();
    static final byte[] IV = "fedcba9876543210".getBytes();

    /** Records the transport statuses (message 17) the session is told. */
    static final class Recorder extends RemoteSession {
        final List<Integer> statuses = Collections.synchronizedList(new ArrayList<>());

        @Override
        public void handleMessage(int what, Object msg) {
            if (what == 17) {
                statuses.add(((IntMessage) msg).value);
            }
        }
    }

    RelayHost host;
    RelayClient2 client;
    final Recorder session = new Recorder();
    final PacketQueue received = new PacketQueue();

    RelayClient2 newClient() {
        RelayClient2 c = new RelayClient2();
        RelayClient3 owner = new RelayClient3();
        owner.remote = session;
        c.callback = new Listener(owner);
        c.hostFragment = new e_2(c, received);
        c.applyConfig("token", "t-1");
        c.applyConfig("clientId", "client-1");
        c.applyConfig("private_ip", "127.0.0.1");
        c.updateCipher(16, KEY, IV);
        new SecureTransport(c);
        return c;
    }

    static void waitFor(java.util.function.BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 1000 && !done.getAsBoolean(); i++) {
            Thread.sleep(10);
        }
    }

    @After
    public void tearDown() throws Exception {
        if (client != null) {
            client.close();
        }
        if (host != null) {
            host.close();
        }
    }

    @Test
    public void relaySessionCarriesFramesBothWays() throws Exception {
        host = new RelayHost(KEY, IV).start();
        host.tokens.add("t-1");
        client = newClient();
        assertEquals(0, client.startSession());
        client.connect("relay", "127.0.0.1:1", host.address());

        // client -> host: a command goes out sealed and is resent until the host acknowledges it
        byte[] command = new ParamPacket((byte) 0).encode();
        client.queueIncoming(command, command.length);
        waitFor(() -> host.inputs.size() > 0);
        assertTrue(host.handshakes.get(0).startsWith("RELAY /2022-04-01/tokens/t-1 RELAY/1.0"));
        assertArrayEquals(command, host.inputs.get(0));
        waitFor(() -> client.channel.pending.isEmpty());
        assertTrue(client.channel.pending.isEmpty());

        // host -> client: the stream's blocks land in the packet ring read by the decoder
        host.sendStream();
        waitFor(() -> received.available() >= 4);
        assertEquals(4, received.available());
        byte[] first = received.packets[0].getData();
        assertEquals(1, first[2]);          // video
        assertEquals(0x0F, first[3]);       // first and last block, codec config, key frame
        assertTrue(session.statuses.contains(0));
    }

    @Test
    public void directSessionCarriesFramesAndLosesTheSilentHost() throws Exception {
        host = new RelayHost(KEY, IV).start();
        client = newClient();
        assertEquals(0, client.startSession());
        client.connect("p2p", client.inputRelay.toHostString(), "127.0.0.1:" + host.udpPort());
        assertEquals("p2p", client.activeConnection.getType());

        byte[] command = new ParamPacket((byte) 3).encode();
        client.queueIncoming(command, command.length);
        waitFor(() -> host.inputs.size() > 0);
        assertArrayEquals(command, host.inputs.get(0));
        host.sendStream();
        waitFor(() -> received.available() >= 4);
        assertEquals(4, received.available());

        // the host stops answering the keepalives: after five timeouts the connection is lost
        host.silence();
        waitFor(() -> session.statuses.contains(-24));
        assertTrue(session.statuses.contains(-24));
        assertTrue(!client.activeConnection.isConnected());
    }

    @Test
    public void unreachableRelayGivesItsError() throws Exception {
        int closedPort;
        try (ServerSocket s = new ServerSocket(0, 1, java.net.InetAddress.getByName("127.0.0.1"))) {
            closedPort = s.getLocalPort();
        }
        client = newClient();
        client.startSession();
        client.connect("relay", "127.0.0.1:1", "127.0.0.1:" + closedPort);
        waitFor(() -> session.statuses.contains(-24));
        assertTrue(session.statuses.contains(-24));
        assertTrue(!client.activeConnection.isConnected());
    }
}
