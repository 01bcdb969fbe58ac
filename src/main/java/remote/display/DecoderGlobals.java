package remote.display;

/**
 * Shared ViewportState (viewport) created once at class initialisation.
 */
public abstract class DecoderGlobals
{
    public static final ViewportState viewport = new ViewportState();
}
