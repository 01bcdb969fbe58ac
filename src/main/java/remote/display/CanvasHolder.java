package remote.display;

/**
 * Holds one StreamView (streamView) created when this class is first loaded.
 */
public abstract class CanvasHolder
{
    public static final StreamView streamView = new StreamView();
}
