/*
 * A plain mutable holder with public fields and no methods. The constructor sets starting and
 * neutral values, and callers coordinate access through the static locks and volatile flags.
 */
package remote.display;

/**
 * Viewport, zoom and touch state for the stream display; DecoderGlobals.viewport holds a shared
 * instance.
 */
public final class ViewportState
{
    /**
     * The locks are static, so every ViewportState instance shares the same three lock objects.
     */
    public final static Object frameLock = new Object();
    public final static Object sizeLock = new Object();
    public boolean dirty;
    public boolean flinging;
    public float minScale;
    public float maxScale;
    public float pivotScale;
    public float rotation;
    public boolean locked;
    /**
     * Surface size starts at -1 in the constructor, distinct from any real size, while view size
     * starts at 0.
     */
    public int surfaceHeight;
    public int surfaceWidth;
    public int viewWidth;
    public int viewHeight;
    public int pendingFrames;
    public boolean scrolling;
    public final int[] anchorPoint;
    public final int[] focusPoint;
    public final int[] tempPoint;
    public final int[] offsetPoint;
    public final int[] lastPoint;
    public final int[] startPoint;
    public final int[] endPoint;
    public final int[] bounds;
    public final float[] edgeFactors;
    /**
     * volatile makes writes to these fields visible to other threads without taking a lock.
     */
    public volatile float scale;
    public volatile boolean rendering;
    public volatile boolean paused;
    public boolean ready;
    /**
     * Both pointer ids start at -1, the value MotionEvent uses for an invalid pointer id.
     */
    public volatile int activePointerId;
    public volatile int secondaryPointerId;
    public boolean sized;
    public final int[] cropPoint;
    public final int[] gridSize;

    /** Guards the zoom, pan and offset state below (StreamView). */
    public final static Object stateLock = new Object();

    // Video size and layout, as StreamView keeps them.
    public boolean sizeKnown;
    public boolean resized;
    public boolean fixedSize;
    public int videoWidth;
    public int videoHeight;
    /**
     * Aspect size starts at -1, unlike the other sizes here, which start at 0.
     */
    public int aspectWidth = -1;
    public int aspectHeight = -1;
    public int baseWidth;
    public int baseHeight;
    public int rawWidth;
    public int rawHeight;
    public int fit;
    /**
     * These scale factors start at 1.0, which leaves values unchanged when multiplied.
     */
    public float globalScale = 1.0f;
    public float videoScale = 1.0f;
    public float scaleArea = 1.0f;
    public float scaleRoot = 1.0f;
    public final int[] centerOffset = new int[2];
    public final int[] position = new int[2];
    public final int[] surfaceSize = new int[2];
    public final int[] padding = new int[2];
    /** One (dx, dy) pair per offset slot; padding is their sum. */
    public final int[] slotOffsets = new int[4];

    // Zoom and pan gestures.
    public float zoom = 1.0f;
    public float baseZoom = 1.0f;
    public boolean gesturing;
    public boolean panned;
    public boolean pendingDecode;
    public final int[] panOffset = new int[2];
    public final int[] velocity = new int[2];
    public final int[] zoomRef = new int[2];

    // Stream and decoder state.
    public boolean enabled = true;
    public boolean streaming;
    public boolean decodingStarted;
    public boolean decoderSupported = true;
    public boolean released;

    public ViewportState()
    {
        surfaceWidth = -1;
        surfaceHeight = -1;
        viewWidth = 0;
        viewHeight = 0;
        anchorPoint = new int[2];
        focusPoint = new int[2];
        tempPoint = new int[2];
        scale = 1.0f;
        minScale = 1.0f;
        maxScale = 1.0f;
        pivotScale = 1.0f;
        offsetPoint = new int[2];
        flinging = false;
        rendering = false;
        rotation = 1.0f;
        scrolling = false;
        lastPoint = new int[2];
        startPoint = new int[2];
        endPoint = new int[2];
        bounds = new int[4];
        locked = false;
        activePointerId = -1;
        secondaryPointerId = -1;
        // Each instance gets its own edgeFactors and gridSize arrays, so changing one instance's
        // values does not affect another's.
        edgeFactors = new float[]{0.5f, 0.3f, 0.5f, 0.2f};
        gridSize = new int[]{-1, -1};
        cropPoint = new int[2];
        ready = false;
        sized = false;
        dirty = false;
        paused = false;
    }
}
