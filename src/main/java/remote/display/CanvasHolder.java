package remote.display;

/**
 * Holds one StreamView created when this class is first loaded.
 */
public abstract class CanvasHolder
{
    public static final StreamView instance = new StreamView();
}
