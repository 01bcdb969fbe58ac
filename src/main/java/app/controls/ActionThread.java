/*
 * Thread whose run performs a single display action picked by the mode given at construction: mode
 * 0 asks the cursor view to show itself, and any other mode recomputes the stream view's layout
 * with arguments (0, 0).
 */
package app.controls;

import remote.display.CanvasHolder;

public final class ActionThread extends Thread {
    public final int mode;

    public ActionThread(int mode) {
        this.mode = mode;
    }

    @Override
    public final void run() {
        switch (this.mode) {
            case 0:
                ControlLayout.activity.cursorView.requestShow();
                return;
            case 1:
                CanvasHolder.streamView.updateLayout(0, 0);
                return;
            default:
                CanvasHolder.streamView.updateLayout(0, 0);
                return;
        }
    }
}
