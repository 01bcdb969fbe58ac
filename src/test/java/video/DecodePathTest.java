package video;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Semaphore;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaCodec;

import androidx.fragment.app.e_2;
import app.relay.PacketQueue;
import app.relay.RelayClient2;
import app.relay.SecureTransport;
import app.remote.TouchState;
import com.rennezo.alrevel.ARC2;
import remote.display.StreamView;
import stand.RelayHost;

/** The host's stream through the relay into DecoderThread: decrypted, split, handed to the codecs and the cursor. */
@RunWith(RobolectricTestRunner.class)
public class DecodePathTest {
    static final byte[] KEY = "0123456789abcdef0123456789abcdef".getBytes();
    static final byte[] IV = new byte[16];

    final List<byte[]> videoInput = Collections.synchronizedList(new ArrayList<>());
    RelayHost host;
    RelayClient2 client;
    DecoderThread thread;
    PacketReader reader;

    @After
    public void tearDown() throws Exception {
        if (thread != null) thread.running = false;
        if (reader != null) reader.running = false;
        if (client != null) client.close();
        if (host != null) host.close();
    }

    @Test
    public void hostStreamReachesDecoderAndCursor() throws Exception {
        ShadowMediaCodec.addDecoder("video/avc", new ShadowMediaCodec.CodecConfig(1 << 20, 1 << 10, (in, out) -> {
            byte[] b = new byte[in.remaining()];
            in.get(b);
            videoInput.add(b);
        }));
        ShadowMediaCodec.addDecoder("audio/mp4a-latm", new ShadowMediaCodec.CodecConfig(1 << 16, 1 << 12, (in, out) -> in.position(in.limit())));
        org.robolectric.shadows.ShadowChoreographer.setPaused(true);
        ARC2 activity = Robolectric.buildActivity(ARC2.class).get();
        activity.cursorView = new TouchState(activity, new int[2], new int[2], new int[2]);
        StreamView view = new StreamView();
        view.remoteActivity = activity;

        host = new RelayHost(KEY, IV).start();
        host.tokens.add("t");
        PacketQueue q = new PacketQueue();
        client = new RelayClient2();
        client.hostFragment = new e_2(client, q);
        client.applyConfig("token", "t");
        client.updateCipher(32, KEY, IV);
        new SecureTransport(client);
        client.startSession();
        client.connect("relay", "127.0.0.1:1", host.address());
        Thread.sleep(300);

        // the pipeline as StreamView.startDecoding builds it
        reader = new PacketReader();
        reader.running = true;
        reader.lock = new Semaphore(1, true);
        reader.packetQueue = q;
        reader.start();
        DecoderSlot[] slots = {new DecoderSlot(view, 0), new DecoderSlot(view, 1), null, null, null, null};
        VideoCodec codec = new VideoCodec(null, view, 1280, 720);
        codec.maxWidth = 1920;
        codec.maxHeight = 1080;
        thread = new DecoderThread();
        thread.channelBuffers = new ByteBuffer[4];
        thread.channelPayloads = new byte[4][];
        thread.channelBlocks = new byte[4][];
        thread.decryptOutput = new byte[512];
        thread.videoCodec = codec;
        thread.decoderSlots = slots;
        thread.packetQueue = reader;
        thread.listener = activity;
        thread.status = view;
        thread.resyncPending = true;
        thread.keyLength = 32;
        thread.tailKey = KEY.clone();
        thread.keySpec = new SecretKeySpec(KEY, "AES");
        thread.cipher = Cipher.getInstance("AES/CBC/NoPadding");
        thread.cipher.init(Cipher.DECRYPT_MODE, thread.keySpec, new IvParameterSpec(IV));
        thread.running = true;
        thread.start();

        host.cursorX = 300;
        host.cursorY = 200;
        host.sendStream();
        for (int i = 0; i < 300 && (videoInput.size() < 2 || activity.cursorView.cursorPosition[0] != 300); i++) {
            Thread.sleep(10);
        }
        assertEquals(2, videoInput.size());
        assertEquals(0x67, videoInput.get(0)[4]);   // SPS of the config frame, decrypted
        assertEquals(900, videoInput.get(1).length); // the key frame, reassembled from two blocks
        assertEquals(0x65, videoInput.get(1)[4]);
        assertTrue(activity.streamActive);           // ARC2.onStreamEvent: key frame decoded
        assertEquals(300f, activity.cursorView.cursorPosition[0], 0f);
        assertEquals(200f, activity.cursorView.cursorPosition[1], 0f);
        assertTrue(activity.cursorView.active);
    }
}
