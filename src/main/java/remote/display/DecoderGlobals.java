package remote.display;

/**
 * Shared ViewportState created once at class initialisation.
 */
public abstract class DecoderGlobals
{
    public static final ViewportState controller = new ViewportState();
}
