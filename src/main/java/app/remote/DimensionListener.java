package app.remote;

/**
 * Callback for size and offset changes.
 */
public interface DimensionListener {
    void onSizeChanged(int width, int height);
    
    void onOffsetChanged(int x, int y);
}
