package app.layouteditor;

import app.controls.ControlLayout;
import com.rennezo.alrevel.screens.ViewportHole;

/**
 * Resets the hole for every action; action 1 and any value other than 0 or 2 also lay out
 * the overlay surface again (ControlLayout.editor.refreshSurface()).
 */
public final class ViewportHoleTask implements Runnable {
    public final int action;
    public final ViewportHole hole;

    public  ViewportHoleTask(ViewportHole e, int i) {
        this.action = i;
        this.hole = e;
    }

    @Override
    public final void run() {
        switch (action) {
            case 0:
                ViewportHole.reset(hole);
                break;
            case 1:
                ViewportHole.reset(hole);
                ControlLayout.editor.refreshSurface();
                break;
            case 2:
                ViewportHole.reset(hole);
                break;
            default:
                ViewportHole.reset(hole);
                ControlLayout.editor.refreshSurface();
                break;
        }
    }
}
