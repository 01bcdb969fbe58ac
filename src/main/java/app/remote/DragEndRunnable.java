package app.remote;

/**
 * Runs on the UI thread when the stream view has stopped scrolling (MotionHandler.tick): the
 * remote cursor is put back where the PC has it and, if the view had scrolled, the control
 * overlay is refreshed for the new view position.
 */
public final class DragEndRunnable implements Runnable {
    public final MotionHandler handler;
    public final boolean wasScrolling;

    public DragEndRunnable(MotionHandler handler, boolean wasScrolling) {
        this.handler = handler;
        this.wasScrolling = wasScrolling;
    }

    @Override
    public final void run() {
        if (handler.activity.cursorView != null) {
            handler.activity.cursorView.updateCursorPosition(true);
        }
        if (wasScrolling) {
            handler.activity.refreshControls();
        }
    }
}
