/*
 * Drives remote video playback and the geometry of the surface that shows it. startDecoding builds
 * a pipeline of decoder slots, a codec bound to the surface, a packet reader fed from the
 * session's relay and an AES-CBC decrypting decoder thread, then probes for a hardware HEVC
 * decoder and stores the result in preferences. stopDecoding tears that down, mutes and releases
 * audio, and adds the session's length in seconds to a stored total. Gesture and offset methods
 * change shared viewport state under ViewportState.stateLock, and updateLayout turns that state
 * into the surface view's size and margins and clamps the cursor. Every instance shares one
 * ViewportState, so its arrays and flags are common to all callers.
 */
package remote.display;

import android.media.MediaCodecList;
import android.media.MediaFormat;
import android.os.Build;
import android.view.Surface;
import android.view.View;
import android.widget.RelativeLayout;

import com.rennezo.nativeaudio.AudioTrack;
import com.rennezo.alrevel.ARC2;

import compat.SurfaceFrameRate;

import java.nio.ByteBuffer;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.util.Locale;
import java.util.StringTokenizer;
import java.util.concurrent.Semaphore;

import javax.crypto.Cipher;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import app.controls.ControlLayout;
import app.controls.DesktopControlPanel;

import app.relay.RelayClient3;

import app.remote.AppHolder;
import app.remote.RemoteSession;
import app.remote.PointerSurfaceView;
import app.remote.PrefsStore;
import app.remote.TransportTask;

import pipeline.DecoderPipeline;

import video.DecoderSlot;
import video.DecoderThread;
import video.PacketReader;
import video.VideoCodec;

/**
 * StreamView starts and stops the video decoding pipeline and the audio track,
 * and manages viewport state (zoom, pan, gesture handling) for the remote surface.
 *
 * Viewport state lives in <code>DecoderGlobals.viewport</code>; its arrays are
 * cached in fields of this class.
 */
public final class StreamView implements View.OnLayoutChangeListener
{
    /**
     * Frame callback that animates the slot offset started by startFling.
     */
    public final FrameScheduler frameCallback;

    //--------------------------------------------------------------------------
    // Cached references
    //--------------------------------------------------------------------------

    public final ViewportState state;

    // Cached viewport array references (assigned once from state fields)
    public final int[] centerOffset;
    /**
     * Offset actually applied to the content: panOffset plus the focal point times the zoom gained
     * since baseZoom. updateLayout writes it and endPan copies it into panOffset.
     */
    public final int[] position;
    /**
     * Committed pan in pixels, clamped by updateLayout to a range that grows with zoom.
     */
    public final int[] panOffset;
    /**
     * Holds the zoom focal point in unzoomed pixels, not a speed; updateLayout multiplies it by
     * (zoom - baseZoom) to get the extra shift.
     */
    public final int[] velocity;
    /**
     * Running sum of every slotOffsets pair, kept by accumulateOffset and added to each margin in
     * updateLayout.
     */
    public final int[] padding;
    /**
     * Surface size from setFixedSize; used in place of baseWidth and baseHeight while
     * state.fixedSize is set.
     */
    public final int[] surfaceSize;
    public final int[] zoomRef;

    //--------------------------------------------------------------------------
    // Primitive fields
    //--------------------------------------------------------------------------

    public int    videoWidth;
    public int    videoHeight;
    /** Largest size the video decoder takes, found by DecoderThread when it creates the codec. */
    public int    maxDecoderWidth;
    public int    maxDecoderHeight;
    public int    audioPos;
    public int    audioOffset;
    /**
     * Set when decoding starts and zeroed by stopDecoding once its elapsed seconds are added to
     * preference 43; zero means no timed session.
     */
    public long   sessionStartMs;

    //--------------------------------------------------------------------------
    // Object references
    //--------------------------------------------------------------------------

    public AudioTrack        audioTrack;

    /**
     * Must be set before dispatchUiState, setVideoSize, reset, startDecoding or stopDecoding run,
     * since each dereferences it without a null check.
     */
    public ARC2 remoteActivity = null;
    /**
     * Its holder's surface is the decoder's output target, and updateLayout replaces its layout
     * params on each pass.
     */
    public PointerSurfaceView surfaceView = null;

    //--------------------------------------------------------------------------
    // Initializers
    //--------------------------------------------------------------------------

    {
    	// Every instance points at the same DecoderGlobals.viewport, so the arrays cached below
    	// alias its fields; writing through either name changes the same data.
    	state       = DecoderGlobals.viewport;

        // Cache viewport array references
        centerOffset = state.centerOffset;
        position    = state.position;
        panOffset   = state.panOffset;
        velocity    = state.velocity;
        padding     = state.padding;
        surfaceSize = state.surfaceSize;
        zoomRef     = state.zoomRef;

        // The scheduler keeps a reference back to this view so its frame callback can call
        // accumulateOffset and updateLayout.
        frameCallback = new FrameScheduler(this);
    }

    //--------------------------------------------------------------------------
    // Constructors / lifecycle
    //--------------------------------------------------------------------------

	public StreamView()
	{
		new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
	}

    //--------------------------------------------------------------------------
    // Audio and UI helpers
    //--------------------------------------------------------------------------

    /** Dispatches UI state changes to the activity thread. */
    public void dispatchUiState(final int what, final boolean flag)
    {
    	System.out.getClass();

    	// Only queues a TransportTask built from this view, the flag and the code; it runs later
    	// on the UI thread and this method returns at once.
    	remoteActivity.runOnUiThread(new TransportTask(this, flag, what));
	}

    /** The video's container (the activity's root layout) was laid out: the video is fit into its size. */
    @Override
    public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom)
    {
        // Work happens only when the container size really changes; a layout pass with an
        // unchanged size returns before touching state.
        if (state.baseWidth == right - left && state.baseHeight == bottom - top)
            return;
        state.baseWidth = right - left;
        state.baseHeight = bottom - top;
        // Posted rather than called, so updateLayout runs on the view's thread after this callback
        // returns, when the new base size is already stored.
        v.post(new Runnable() {
            public void run() {
                updateLayout(0, 0);
            }
        });
    }

	/** Records new video dimensions and resets channel state when they change. */
    public void setVideoSize(int width, int height, long pts)
    {
		// A zero width or height leaves state.resized as it was; any non-zero pair clears it.
		if ((width != 0) && (height != 0))
			state.resized = false;

		remoteActivity.lastVideoActivityMs = System.currentTimeMillis();

        // If size actually changed, update and reset related state
		synchronized (ViewportState.sizeLock)
		{
	        // Checked and written under sizeLock so two callers of this method cannot interleave
	        // their width and height writes.
	        if (!state.sizeKnown || state.videoWidth != width || state.videoHeight != height)
	        {
	            // While disconnected nothing is stored and sizeKnown stays false, so the same size
	            // sent again after connecting is still treated as new.
	            if (RemoteSession.instance.isConnected())
	            {
	                state.videoWidth  = width;
	                state.videoHeight = height;
	                // The aspect pair drives updateLayout's fit; reset sets it to -1, so it only
	                // becomes usable again here.
	                state.aspectWidth  = width;
	                state.aspectHeight = height;

	                remoteActivity.runOnUiThread(new ViewLifecycleTask(this, 1));

	                // Each of the four channel states is reset, while the shared state reset and
	                // input state send run once per pass, four times in all.
	                for (int i = 0; i < 4; i++)
	                {
	                    RemoteSession.channelStates[i].reset();
	                    RemoteSession.sharedState.reset();
	                    RemoteSession.instance.sendInputState();
	                }

	                remoteActivity.lastVideoActivityMs = System.currentTimeMillis();
	                remoteActivity.lastResizeMs = System.currentTimeMillis();

	                state.sizeKnown = true;
	            }
	        }
		}
    }

    //--------------------------------------------------------------------------
    // Playback control
    //--------------------------------------------------------------------------

    public DecoderPipeline decoder = null;

    /** Starts video decoding if a session is available. */
    public void startDecoding()
    {
        // Any existing pipeline is released first, so a second call restarts decoding instead of
        // adding a second pipeline; this happens even when the checks below then return.
        if (decoder != null)
        {
        	decoder.release();
            decoder = null;
        }

        // Without a pending relay operation or a live surface there is nothing to read from or
        // draw into, so decoding is not started.
        if (RemoteSession.instance.pendingOp == null || surfaceView.getHolder() == null || surfaceView.getHolder().getSurface() == null)
            return;

        // The audio track is created once and kept across restarts; it starts playing at zero
        // volume on both channels.
        if (audioTrack == null)
        {
            try
            {
                audioTrack = new AudioTrack();
            }
            catch (Exception e5)
            {
            	e5.printStackTrace();
            }

            audioPos    = (audioOffset = 0);
            // If the constructor threw, audioTrack is still null and is left unused.
            if (audioTrack != null) {
                audioTrack.setStereoVolume(0.0f, 0.0f);
                audioTrack.play();
            }
        }

        // The host version is split on dots into up to three numbers and a fourth is parsed and
        // dropped; Integer.parseInt throws NumberFormatException on a non-numeric part, and it is
        // not caught here.
        String version = RemoteSession.instance.session.session.appVersion;

        if (version != null)
        {
            String copy = new String(version);

            if (!copy.equals("unknown"))
            {
                StringTokenizer st = new StringTokenizer(copy, ".");

                int i = 0;
                if (st.hasMoreTokens())
                {
                    i = Integer.parseInt(st.nextToken());
                }

                int j = 0;
                if (st.hasMoreTokens())
                {
                    j = Integer.parseInt(st.nextToken());
                }

                int k = 0;
                if (st.hasMoreTokens())
                {
                    k = Integer.parseInt(st.nextToken());
                }

                if (st.hasMoreTokens())
                {
                    Integer.parseInt(st.nextToken());
                }

                if ((i > 1) || (j > 19) || (j == 19 && k > 2))
                {
                	System.out.getClass();
                }

                // True when the major is above 1, the minor above 35, or the minor is 35 with
                // patch at least 1: 1.35.1 and 1.36.0 match, 1.35.0 does not.
                if ((i > 1) || (j > 35) || (j == 35 && k >= 1))
                {
                    remoteActivity.newerHost = true;
                    System.out.getClass();
                }
            }
        }

        RelayClient3 source = RemoteSession.instance.pendingOp;
        Surface surface = surfaceView.getHolder().getSurface();
        StreamView view = CanvasHolder.streamView;
        ARC2 activity = remoteActivity;

        // Key and IV are cloned from the session so the decoder thread holds its own copies; only
        // the first writeOffset bytes of the key buffer become the key.
        byte[] key = (byte[])RemoteSession.instance.session.tempBuffer.clone();
        int keyLength = RemoteSession.instance.session.writeOffset;
        byte[] iv = (byte[])RemoteSession.instance.session.nonceBuffer.clone();
        int vw = videoWidth;
        int vh = videoHeight;

        // Assemble the decoding pipeline: slots, codec, packet reader and decrypting decoder thread
        DecoderPipeline pipeline = new DecoderPipeline();
        pipeline.codec = null;
        // Six slot places exist but only slots 0 and 1 are created here; the rest stay null.
        DecoderSlot[] slots = {null, null, null, null, null, null};
        pipeline.slots = slots;
        pipeline.reader = null;
        pipeline.decoderThread = null;
        if (slots[0] == null)
        {
            slots[0] = new DecoderSlot(view, 0);
        }
        if (slots[1] == null)
        {
            slots[1] = new DecoderSlot(view, 1);
        }
        if (pipeline.codec == null)
        {
            // The codec gets the surface and whatever videoWidth and videoHeight hold at this
            // moment.
            pipeline.codec = new VideoCodec(surface, view, vw, vh);
        }

        // The reader starts with both indices at zero, a fair single-permit semaphore, and the
        // pending relay operation as its packet source, and is running before the decoder thread
        // exists.
        PacketReader reader = new PacketReader();
        reader.running = true;
        reader.readIndex = 0;
        reader.writeIndex = 0;
        reader.lock = new Semaphore(1, true);
        reader.packetQueue = source;
        reader.start();
        pipeline.reader = reader;

        VideoCodec codec = (VideoCodec)pipeline.codec;
        // Every decoder thread field is set before start(); the four channel arrays match
        // bufferCount and queueDepth of 4.
        DecoderThread thread = new DecoderThread();
        thread.outputConfigured = false;
        thread.lastFrameTimeMs = 0L;
        thread.channelBuffers = new ByteBuffer[4];
        thread.channelPayloads = new byte[4][];
        thread.channelBlocks = new byte[4][];
        thread.tailKey = null;
        thread.iv = new byte[16];
        thread.decryptOutput = new byte[512];
        thread.cipher = null;
        thread.keySpec = null;
        thread.keyFrameSeen = false;
        thread.lastIndex = -1;
        thread.bufferCount = 4;
        thread.videoCodec = codec;
        thread.decoderSlots = slots;
        thread.packetQueue = reader;
        thread.listener = activity;
        thread.status = view;
        thread.queueDepth = 4;
        thread.firstFrame = true;
        thread.resyncPending = true;
        thread.keyLength = keyLength;
        thread.paused = false;
        thread.bytesReceived = 0L;
        thread.framesDecoded = 0L;
        thread.running = true;
        thread.startTime = 0L;

        try
        {
            // NoPadding means each input must be a whole number of 16-byte AES blocks; lookup
            // exceptions here are only printed.
            thread.cipher = Cipher.getInstance("AES/CBC/NoPadding");
        }
        catch (NoSuchAlgorithmException e5)
        {
            e5.printStackTrace();
        }
        catch (NoSuchPaddingException e5)
        {
            e5.printStackTrace();
        }

        byte[] ivBytes = thread.iv;
        int length = thread.keyLength;
        thread.tailKey = new byte[length];
        // keyLength must not exceed the key buffer or this copy throws
        // ArrayIndexOutOfBoundsException; the IV copy below likewise needs 16 bytes.
        for (int n = 0; n < length; n++)
        {
            thread.tailKey[n] = key[n];
        }
        for (int n = 0; n < 16; n++)
        {
            ivBytes[n] = iv[n];
        }
        // AES accepts 16, 24 or 32 byte keys; any other keyLength makes init throw
        // InvalidKeyException, which is printed and leaves the cipher uninitialised when the
        // thread starts.
        thread.keySpec = new SecretKeySpec(thread.tailKey, "AES");
        IvParameterSpec spec = new IvParameterSpec(ivBytes);
        try
        {
            thread.cipher.init(Cipher.DECRYPT_MODE, thread.keySpec, spec);
        }
        catch (InvalidKeyException e5)
        {
            e5.printStackTrace();
        }
        catch (InvalidAlgorithmParameterException e5)
        {
            e5.printStackTrace();
        }
        // The thread is running before the pipeline is stored in decoder, so stopDecoding can
        // release it only after this assignment.
        thread.start();
        pipeline.decoderThread = thread;
        decoder = pipeline;

        int sdk = Build.VERSION.SDK_INT;

        // Android 11+: pass the stream frame rate to the surface
        if (sdk >= 30)
        {
        	System.out.getClass();
        	// The rate comes from the session; stopDecoding clears it on the same surface.
        	SurfaceFrameRate.setFrameRate(surfaceView.getHolder().getSurface(), RemoteSession.instance.frameRate);
        }

        if (decoder != null)
        {
            // Choose the best available hevc decoder and map to capability tier
            int highestDecoderLevel = 0; // 0=none or software, 1=hardware Main, 3=hardware Main 10 HDR10
            // The probe describes a 2048x1080, 60 fps, 5 Mbit/s HEVC stream at the given profile
            // and level; findDecoderForFormat returns the name of a matching decoder or null.
            MediaCodecList allCodecs = new MediaCodecList(MediaCodecList.ALL_CODECS);
            MediaFormat base = MediaFormat.createVideoFormat("video/hevc", 2048, 1080);
            base.setFloat(MediaFormat.KEY_FRAME_RATE, 60.0f);

            base.setInteger(MediaFormat.KEY_PROFILE, 1); // HEVC Main
            base.setInteger(MediaFormat.KEY_LEVEL, 4096); // HEVC main tier level 4.1

            base.setInteger(MediaFormat.KEY_BIT_RATE, 5_000_000);

            String decoderSupport = allCodecs.findDecoderForFormat(base);
            if (decoderSupport != null)
            {
                String name = decoderSupport.toLowerCase(Locale.ROOT);
                System.out.getClass();

                // Names starting with omx.google. or c2.android., or with neither omx. nor c2.,
                // count as software: c2.android.hevc.decoder is software, while another c2. or
                // omx. name is hardware.
                boolean isSoftware = name.startsWith("omx.google.") || name.startsWith("c2.android.") || !name.startsWith("omx.") && !name.startsWith("c2.");
                if (isSoftware)
                {
                    highestDecoderLevel = 0;
                }
                else
                {
                    // Hardware Main support gives tier 1, raised to 3 if some decoder also accepts
                    // the Main 10 HDR10 profile at the same level and rate; tier 2 is never set.
                    highestDecoderLevel = 1;
                    // Check Main 10 HDR10
                    base.setInteger(MediaFormat.KEY_PROFILE, 4096); // HEVC Main 10 HDR10
                    base.setInteger(MediaFormat.KEY_LEVEL, 4096); // HEVC main tier level 4.1
                    base.setInteger(MediaFormat.KEY_BIT_RATE, 5_000_000);
                    String name2 = allCodecs.findDecoderForFormat(base);
                    if (name2 != null) {
                        highestDecoderLevel = 3;
                    }
                }

            }
            boolean isHwDecoder = highestDecoderLevel > 0;

            System.out.getClass();
            PrefsStore prefs = AppHolder.settings;
            // Preference 31 stores 1 for any hardware tier, and preference 36 is true only for
            // tier 3.
            prefs.setInt(31, isHwDecoder ? 1 : 0);
            prefs.setBoolean(36, highestDecoderLevel > 1);

            // Activity and viewport both see streaming start together; sessionStartMs then opens
            // the timed session.
            remoteActivity.videoStarted = state.streaming = true;

            sessionStartMs = System.currentTimeMillis();

            // Picture-in-picture is allowed only once streaming starts, on API 26 or later, with
            // PiP enabled and params present; stopDecoding clears it under the same test.
            if (remoteActivity.pipEnabled && remoteActivity.pipParams != null && sdk >= 26)
            {
				remoteActivity.pipAllowed = true;
			}
        }
    }

    /** Stops decoding and releases audio resources. */
    public void stopDecoding()
    {
        // Takes this object's monitor, the same one updateLayout holds, so teardown and a layout
        // pass do not overlap.
        synchronized (this)
        {
	        if (decoder != null)
	        {
	        	decoder.release();
	            decoder = null;
	            if (Build.VERSION.SDK_INT >= 30)
	            {
	            	SurfaceFrameRate.clearFrameRate(surfaceView.getHolder().getSurface());
	            }
	        }

	        // Clearing sizeKnown forces the next setVideoSize call to treat its size as new; the
	        // stream no longer runs.
	        state.sizeKnown = state.streaming = false;

	        if (audioTrack != null)
	        {
	        	audioTrack.setStereoVolume(0.0f, 0.0f);
	        	audioTrack.stop();
	        	audioTrack.release();
	        	audioTrack = null;
	        }

	        // Whole elapsed seconds are added to preference 43: a 125400 ms session adds 125.
	        // Because sessionStartMs is then zero, a second stop adds nothing.
	        long now  = System.currentTimeMillis();
	        if ((sessionStartMs != 0) && (now != 0))
	        {
	        	long seconds = (now - sessionStartMs) / 1000;
	        	PrefsStore prefs = AppHolder.settings;
	        	prefs.setInt(43, prefs.getInt(43) + (int)seconds);
	        	sessionStartMs = 0;
	        }

	        if (remoteActivity.pipEnabled && remoteActivity.pipParams != null && Build.VERSION.SDK_INT >= 26)
	        {
				remoteActivity.pipAllowed = false;
			}
        }
    }

    //--------------------------------------------------------------------------
    // Zoom / pan / gesture handling
    //--------------------------------------------------------------------------

    /** Resets internal viewport state (centering, zoom, sizes). */
    public void reset()
    {
        // Video size 0 makes updateLayout return early until setVideoSize supplies a size, and
        // sizeKnown false makes that next size count as new.
        state.sizeKnown = false;
        state.aspectWidth  = -1;
        state.aspectHeight = -1;
        state.videoWidth  = 0;
        state.videoHeight = 0;

        synchronized (ViewportState.stateLock)
        {
        	centerOffset[0] = 0;
        	centerOffset[1] = 0;
		}

        clearFixedSize();

        remoteActivity.runOnUiThread(new ViewLifecycleTask(this, 0));
    }

    /**
     * Acts only during a gesture. The step is relative: zoom grows by scale times itself, so 1.5
     * with scale 0.1 becomes 1.65 and with -0.1 becomes 1.35. The result is clamped to between 1
     * and 2/scaleRoot, about 2.11 when scaleRoot is 0.949.
     */
    public void applyZoom(float scale)
    {
        synchronized (ViewportState.stateLock)
        {
	        if (state.gesturing)
	        {
	        	state.zoom += scale * state.zoom;
	            // The sign of the last step is read by updateLayout to tell a shrinking step from
	            // a growing one.
	            lastZoom = scale;

	            if (state.zoom < 1.0f)
	            {
	            	state.zoom = 1.0f;
	            }

	            if (state.zoom > 2.0f / state.scaleRoot)
	            {
	            	state.zoom = 2.0f / state.scaleRoot;
	            }

	            // With pendingDecode set, the first zoom step clears the fallback layout's state
	            // once and drops the flag.
	            if (state.pendingDecode)
	            {
	                state.pendingDecode = false;
	                ARC2.layoutManager.fallbackLayout.clearState();
	            }
	        }
		}
    }

    /** Returns true when viewport is zoomed beyond 1x. */
    public boolean isZoomed()
    {
        return state.zoom > 1.0f;
    }

    /** Reset zoom and pan state. */
    public void resetZoomState(boolean relayout)
    {
        synchronized (ViewportState.stateLock)
        {
        	// baseZoom 1 with a zero focal point makes position equal panOffset, which is zeroed
        	// too, so the content returns to its unzoomed origin.
        	state.pendingDecode = false;
        	state.zoom = 1.0f;
        	state.baseZoom = 1.0f;
        	velocity[0] = 0;
        	velocity[1] = 0;
        	panOffset[0] = 0;
        	panOffset[1] = 0;
        	// updateLayout takes stateLock again; Java's intrinsic locks are reentrant, so this
        	// thread does not block on itself.
        	if (relayout) updateLayout(0, 0);
		}
    }

    /** Clear fixed surface size. */
    public void clearFixedSize()
    {
        synchronized (ViewportState.stateLock)
        {
        	state.fixedSize = false;
		}
    }

    /**
     * The slot's pair is overwritten with dx and dy, not added to; padding then becomes the sum
     * over every slot. Slot 0 at (10,0) and slot 1 set to (100,0) give padding (110,0).
     */
    public void accumulateOffset(int slot, int dx, int dy) {
    	synchronized (ViewportState.stateLock) {
	        int[] offs = DecoderGlobals.viewport.slotOffsets;
	        int base = slot * 2;
	        offs[base] = dx;
	        offs[base + 1] = dy;
	        // Reset padding and sum all slot offsets
	        padding[0] = 0;
	        padding[1] = 0;
	        // Each slot takes two ints, so half the array length is the slot count.
	        int count = offs.length / 2;
	        for (int i = 0; i < count; i++) {
		        padding[0] += offs[i * 2];
		        padding[1] += offs[i * 2 + 1];
	        }
		}
    }
    
    /**
     * Stores the global scale and shifts slot 1 right by half the width the scale frees: scale 0.8
     * on a 1000 px base width gives (1-0.8)*1000/2 = 100. The fixed surface width replaces the
     * base width while fixedSize is set.
     */
    public void updateOffsetForZoom(float globalScale) {
    	synchronized (ViewportState.stateLock) {
	        DecoderGlobals.viewport.globalScale = globalScale;
	        if (state.fixedSize) {
	            int adj = (int)((1 - globalScale) * surfaceSize[0]) / 2;
	            accumulateOffset(1, adj, 0);
	        } else {
	            int adj = (int)((1 - DecoderGlobals.viewport.globalScale) * state.baseWidth) / 2;
	            accumulateOffset(1, adj, 0);
	        }
		}
    }
    
    /**
     * Uses the scale already stored by updateOffsetForZoom, so slot 1 is re-centred for the new
     * width; updateLayout later sizes the surface from these values.
     */
    public void setFixedSize(int width, int height) {
    	synchronized (ViewportState.stateLock) {
	        surfaceSize[0] = width;
	        surfaceSize[1] = height;
	        int adj = (int)((1 - DecoderGlobals.viewport.globalScale) * width) / 2;
	        accumulateOffset(1, adj, 0);
	        state.fixedSize = true;
		}
    }

    /** Begins or continues panning with optional new focal point. */
    public void beginPan(int x, int y, boolean confirmed)
    {
        // While input is locked no gesture starts and gesturing keeps its value.
        if (remoteActivity.inputLocked)
        	return;

        synchronized (ViewportState.stateLock)
        {
	        // Only the first call of a gesture sets the focal point; later calls change nothing
	        // until endPan clears gesturing.
	        if (!state.gesturing)
	        {
                // dx and dy place the touch relative to the content's top-left corner, which sits
                // at centerOffset plus padding.
                int dx = x - (centerOffset[0] + padding[0]);
                int dy = y - (centerOffset[1] + padding[1]);

                if (confirmed)
                {
                    // A confirmed touch becomes the focal point in unzoomed pixels: panOffset
                    // (200,0) plus dx 300 at baseZoom 2 gives (250,0).
                    velocity[0] = (int)((panOffset[0] + dx) / state.baseZoom);
                    velocity[1] = (int)((panOffset[1] + dy) / state.baseZoom);
                    state.panned = true;
                }
                else if (!confirmed)
                {
                    // At zoom 1 the focal point is the container centre relative to the content;
                    // when zoomed it is chosen so focal*(zoom-1) equals panOffset, and with
                    // panOffset 0 and baseZoom 1 the computed position stays where it was.
                    if (state.zoom == 1.0f)
                    {
                        velocity[0] = state.baseWidth / 2 - centerOffset[0] - padding[0];
                        velocity[1] = state.baseHeight / 2 - centerOffset[1] - padding[1];
                    }
                    else
                    {
                    	velocity[0] = (int)(panOffset[0] / (state.zoom - 1.0f));
                    	velocity[1] = (int)(panOffset[1] / (state.zoom - 1.0f));
                    }

                    panOffset[0] = 0;
                    panOffset[1] = 0;
                    state.baseZoom = 1.0f;
                    state.panned = false;
                }
                state.gesturing = true;
	        }
		}
    }

	/** Animates the slot 0 offset from its current value toward the touch point over a fixed number of frames. */
	public void startFling(int touchX, int touchY) {
        // A fling still running is finished at once: slot 0 jumps to its target and the layout is
        // updated, so the new animation starts from a settled offset.
        if (frameCallback.running) {
            frameCallback.owner.accumulateOffset(0, (int)frameCallback.target[0], (int)frameCallback.target[1]);
            frameCallback.owner.updateLayout(0, 0);
            frameCallback.running = false;
        }
        // Starts from slot 0's current offset in the shared slotOffsets array.
        frameCallback.position[0] = DecoderGlobals.viewport.slotOffsets[0];
        frameCallback.position[1] = DecoderGlobals.viewport.slotOffsets[1];
        frameCallback.target[0] = touchX;
        frameCallback.target[1] = touchY;
        float dx = frameCallback.target[0] - frameCallback.position[0];
        float dy = frameCallback.target[1] - frameCallback.position[1];
        // 400 / 16.666666 is just over 24, truncated to 24, then times 100 gives 2400 frames.
        int frameDelay = 100 * (int)(400 / 16.666666f);
        frameCallback.totalFrames = frameDelay;
        // Chosen so half the value times the squared frame count equals the distance: 480 px over
        // 2400 frames gives 960 / 5760000 ≈ 0.000167.
        frameCallback.velocity[0] = 2 * dx / (float)(frameCallback.totalFrames * frameCallback.totalFrames);
        frameCallback.velocity[1] = 2 * dy / (float)(frameCallback.totalFrames * frameCallback.totalFrames);
        frameCallback.currentFrame = 0;
        frameCallback.running = true;
        // From here the scheduler advances the animation through its Choreographer frame
        // callbacks.
        frameCallback.choreographer.postFrameCallback(frameCallback);
    }

    /** Ends the current gesture and commits the pan position. */
    public void endPan()
    {
        // Checked outside the lock; with no gesture in progress nothing changes.
        if (!state.gesturing)
            return;

        synchronized (ViewportState.stateLock)
        {
	        state.gesturing = false;
	        // The shown position becomes the committed pan, and baseZoom becomes the current zoom,
	        // so the next updateLayout reproduces the same position with a zero zoom delta.
	        panOffset[0] = position[0];
	        panOffset[1] = position[1];

	        // When baseZoom is still exactly 1, the gesture panned and boolean setting 24 is on,
	        // SendCommandTask 0 is posted on the control activity's UI thread.
	        if (Float.compare(state.baseZoom, 1.0f) == 0 && state.panned && AppHolder.settings.getBoolean(24))
	        {
	            ControlLayout.activity.runOnUiThread(new SendCommandTask(0));
	        }

	        state.baseZoom = state.zoom;
		}
    }

    //--------------------------------------------------------------------------
    // Other fields
    //--------------------------------------------------------------------------

    public float  lastZoom = 0;

    //--------------------------------------------------------------------------
    // Layout and cursor updates
    //--------------------------------------------------------------------------

    /**
     * Recalculate positions, margins, and cursor placement. When both
     * canvasWidth and canvasHeight are non-zero they override the computed
     * layout size.
     */
    public synchronized void updateLayout(int canvasWidth, int canvasHeight)
	{
        System.out.getClass();
        // Without a layout manager nothing can be placed; a later call recomputes everything from
        // state, so nothing is lost by returning.
        if (ARC2.layoutManager == null)
        	return;

        synchronized (ViewportState.stateLock)
        {
	        // No video size yet means no aspect to fit, so the layout is left as it is.
	        if (state.videoWidth == 0 || state.videoHeight == 0)
	        	return;

	        int surfaceW = 0;
	        int surfaceH = 0;
	        // The container is the fixed surface size or the base view size, either scaled by
	        // globalScale.
	        if (state.fixedSize)
	        {
	        	surfaceW = (int) (surfaceSize[0] * (DecoderGlobals.viewport.globalScale));
	            surfaceH = (int) (surfaceSize[1] * (DecoderGlobals.viewport.globalScale));
	        }
	        else
	        {
	            surfaceW = (int) (state.baseWidth * (DecoderGlobals.viewport.globalScale));
	            surfaceH = (int) (state.baseHeight * (DecoderGlobals.viewport.globalScale));
	        }

	        if (surfaceW == -1 || surfaceH == -1)
	        	return;

	        float containerW = surfaceW;
	        float containerH = surfaceH;

            // Compute video element size to fit within container while preserving aspect
			RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams)surfaceView.getLayoutParams();

			// Fit by comparing aspects: a 1920x1080 video in a 1920x1200 container has 1.78 > 1.6,
			// so width fills 1920 and height becomes 1080; otherwise height fills and width
			// shrinks.
			float aspect = (float)state.aspectWidth / state.aspectHeight;
			if (aspect > containerW / containerH)
			{

		        lp.width     = (int)surfaceW;
		        lp.height     = (int)((float)state.aspectHeight / state.aspectWidth * containerW);

                System.out.getClass();

                // scaleArea is the displayed height over the container height, 0.9 in that
                // example, and scaleRoot its square root, about 0.949, which caps zoom in
                // applyZoom and feeds the cursor scale.
                if (state.scaleArea != lp.height / containerH)
                {

                	state.scaleArea = lp.height / containerH;

                	state.scaleRoot = (float)Math.sqrt(state.scaleArea);
                }
			}
			else
	        {

		        lp.width     = (int)(aspect * containerH);
		        lp.height     = (int)surfaceH;

                if (state.scaleArea != lp.width / containerW)
                {

                	state.scaleArea = lp.width / containerW;

                	state.scaleRoot = (float)Math.sqrt(state.scaleArea);
                }
			}

			// Centre the content inside its container
            centerOffset[0] = ((int)surfaceW - lp.width) / 2;
            // In the example centerOffset becomes (0, 60): the 120 spare pixels of height split
            // evenly.
            centerOffset[1] = ((int)surfaceH - lp.height) / 2;

            // Clamp pan offsets
            if (panOffset[0] < (-lp.width * (0)))
            {

            	panOffset[0] = (int)((-lp.width) * (0));
            }

            // Pan ranges are 0 to (zoom-1)*width horizontally and -0.4*height to (zoom-1)*height +
            // 0.6*height vertically; at zoom 2 with height 1080 that is -432 to 1728.
            if (panOffset[1] < (-lp.height * (0.4f)))
            {

            	panOffset[1] = (int)((-lp.height) * (0.4f));
            }

            if (panOffset[0] > ((state.zoom - 1) * lp.width) + lp.width     * (0))
            {

            	panOffset[0] = (int)(((state.zoom - 1) * lp.width) + lp.width     * (0));
            }

            if (panOffset[1] > ((state.zoom - 1) * lp.height) + lp.height     * (0.6f))
            {

            	panOffset[1] = (int)(((state.zoom - 1) * lp.height) + lp.height     * (0.6f));
            }

            // During a gesture a shrinking step after panning ends the pan and picks a new focal
            // point, so later steps zoom out from the current view; a growing step only marks the
            // gesture as panned.
            if (state.gesturing)
            {
                if (lastZoom < 0 && state.panned)
                {

                	endPan();

                	// The divisor rebuilds the zoom change of the step: zoom 1.8 after a -0.1 step
                	// was 2.0 before, so 1.8/0.9 - 1 = 1 and the focal point equals panOffset.
                	velocity[0] = (int)(panOffset[0] / (((state.zoom / (lastZoom + 1.0f)) - 1.0f)));
                	velocity[1] = (int)(panOffset[1] / (((state.zoom / (lastZoom + 1.0f)) - 1.0f)));

                	panOffset[0] = 0;
                	panOffset[1] = 0;
                	state.baseZoom = 1.0f;
                	state.panned = false;
                }
                else if (lastZoom > 0 && !state.panned)
                {

                	state.panned = true;
                }

            	// endPan cleared gesturing, so it is set again and later zoom steps still apply.
            	state.gesturing = true;
            }

            // Extra shift is the focal point times the zoom gained since baseZoom: focal (250,0),
            // zoom 2.5 and baseZoom 2 add (125,0) to panOffset.
            position[0] = panOffset[0] + (int)(velocity[0] * (state.zoom - state.baseZoom));
            position[1] = panOffset[1] + (int)(velocity[1] * (state.zoom - state.baseZoom));

            // With the layout shown, the view is enlarged by zoom and shifted by position, and the
            // right and bottom margins go negative by the added size; otherwise only centring and
            // padding apply and zoom has no effect on the view.
            if (ARC2.layoutManager.layoutShown)
            {
	            lp.leftMargin   = -position[0] + centerOffset[0] + padding[0];
                lp.rightMargin  = (-(int)(lp.width * (state.zoom - 1)) + position[0]) - centerOffset[0] - padding[0];
                lp.topMargin    = -position[1] + centerOffset[1] + padding[1];
                lp.bottomMargin = (-(int)(lp.height * (state.zoom - 1)) + position[1]) - centerOffset[1] - padding[1];
                lp.width     = (int)(lp.width * state.zoom);
                lp.height     = (int)(lp.height * state.zoom);
            }
            else
            {

	            lp.leftMargin   = (int)(centerOffset[0] + padding[0]);
                lp.rightMargin  = -(int)(centerOffset[0]) - padding[0];
                lp.topMargin    = (int)(centerOffset[1] + padding[1]);
                lp.bottomMargin = -(int)(centerOffset[1]) - padding[1];
            }

            System.out.getClass();

            // A non-zero canvas size replaces the computed size at the top-left; if its aspect
            // differs from the video's, height is refit to the width and centred: 1280x800 with
            // 1920x1080 video gives height 720 and top margin 40.
            if (canvasWidth != 0 && canvasHeight != 0)
            {
                lp.leftMargin   = 0;
                lp.topMargin    = 0;
                lp.width     = canvasWidth;
	            lp.height     = canvasHeight;

                if (canvasHeight != 0 && !((state.aspectWidth == 0)) && (state.aspectHeight / (float)state.aspectWidth != canvasHeight / (float)canvasWidth))
                {
                    int heightOffset = (int)(canvasWidth * (state.aspectHeight / (float)state.aspectWidth) + 0.5f);
                    System.out.getClass();

                    int adjustedHeight = canvasHeight;

                    lp.height     = canvasHeight = heightOffset;
                    lp.topMargin   = (adjustedHeight - canvasHeight) / 2;
                }
            }

            // Params are applied before the activity is told and before the cursor is rescaled,
            // because the cursor scale reads lp.height.
            surfaceView.setLayoutParams(lp);

            remoteActivity.onVideoLayoutChanged(lp);

            // Update cursor location within the new layout
            remoteActivity.cursorView.tracking = (false);

            System.out.getClass();

            // Above 255 rows the cursor scales with displayed height per video row, otherwise with
            // the base scale times zoom and scaleRoot.
            if (state.aspectHeight > 255)
            {

        		remoteActivity.cursorView.setCursorScale(lp.height / (float)state.aspectHeight);
            }
            else
            {
            	remoteActivity.cursorView.setCursorScale((remoteActivity.cursorBaseScale * (state.zoom)) * state.scaleRoot);
            }

            // This first update runs with tracking off; tracking is turned back on before the
            // final update below.
            remoteActivity.cursorView.updateCursorPosition(false);

	        // Resolve control panel for bounds checking
	        DesktopControlPanel panel = ARC2.layoutManager.primaryControls;
	        // Without the primary control panel the cursor is not clamped.
	        if (panel == null)
	        	return;

			// The cursor's top-left is kept in 0 to baseWidth minus its width, and 0 to baseHeight
			// minus its height minus 1.2 times the panel's width, its size being bitmap size times
			// cursorScale.
			int panelW = panel.getWidth();
	        boolean dirty = false;

            // Clamp cursor position within the active display area
            if (remoteActivity.cursorView.screenPosition[0] < 0)
            {
	            dirty = true;
				remoteActivity.cursorView.screenPosition[0] = 0;
			}
			else if (remoteActivity.cursorView.screenPosition[0] > state.baseWidth - (int)(remoteActivity.cursorView.bitmapSize[0] * remoteActivity.cursorView.cursorScale))
	        {
	            dirty = true;
				remoteActivity.cursorView.screenPosition[0] = state.baseWidth - (int)(remoteActivity.cursorView.bitmapSize[0] * remoteActivity.cursorView.cursorScale);
			}

			if (remoteActivity.cursorView.screenPosition[1] < 0)
	        {
	            dirty = true;
				remoteActivity.cursorView.screenPosition[1] = 0;
			}
			else if (remoteActivity.cursorView.screenPosition[1] > state.baseHeight - (int)(remoteActivity.cursorView.bitmapSize[1] * remoteActivity.cursorView.cursorScale) - (int)(panelW * (1.2f)))
			{
	            dirty = true;
				remoteActivity.cursorView.screenPosition[1] = state.baseHeight - (int)(remoteActivity.cursorView.bitmapSize[1] * remoteActivity.cursorView.cursorScale) - (int)(panelW * (1.2f));
			}

			if (dirty)
			{
				// Only a clamped cursor gets new remote coordinates: screen position plus pan
				// minus centring, as a fraction of displayed size, times defaultResolution.
				// Default width 1920, displayed 3840, position 400, centre 0, screen 800 give
				// 1920*1200/3840 = 600.
				remoteActivity.cursorView.cursorPosition[0] = (int)((float)(PrefsStore.defaultResolution[0]) * (((position[0] - centerOffset[0]) + remoteActivity.cursorView.screenPosition[0])) / lp.width);
				remoteActivity.cursorView.cursorPosition[1] = (int)((float)(PrefsStore.defaultResolution[1]) * ((position[1] - centerOffset[1]) + remoteActivity.cursorView.screenPosition[1]) / lp.height);
			}

			// Tracking resumes before the final update, which passes true.
			remoteActivity.cursorView.tracking = (true);

	        remoteActivity.cursorView.updateCursorPosition(true);
		}
    }
}
