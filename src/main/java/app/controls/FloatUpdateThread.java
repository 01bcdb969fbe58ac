/*
 * Thread that applies the zoom held in the volatile value to the shared stream view, then
 * recomputes its layout with arguments (0, 0).
 */
package app.controls;

import remote.display.CanvasHolder;
import remote.display.StreamView;

public final class FloatUpdateThread extends Thread {
    public volatile float value;

    @Override
    public final void run() {
        StreamView streamView = CanvasHolder.streamView;
        streamView.applyZoom(this.value);
        streamView.updateLayout(0, 0);
    }
}
