package app.remote;

/**
 * Flags of the running stream that the activity keeps (ARC2.settings): localCursor draws the
 * host's cursor on this device (the cursor view) rather than leaving it in the video;
 * needsRefresh is set once a stream has started (StreamStarter); hasChanged makes the display
 * tick send the remote state again (UiTask 2); reset makes StateTask reset the surface.
 */
public final class StreamSettings {
	public boolean localCursor = true;
	public volatile boolean needsRefresh;
	public volatile boolean hasChanged;
	public volatile boolean reset;
}
