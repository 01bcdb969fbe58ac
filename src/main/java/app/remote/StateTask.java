/*
 * Runnable whose work depends on mode. Mode 0 re-applies display and settings state and re-centres
 * the remote cursor. Any other value gathers RemoteSession entries into a list and posts them to
 * the UI thread. The constructor only stores its arguments, so shared state is read only when run
 * executes.
 */
package app.remote;

import com.rennezo.alrevel.ARC2;

import app.controls.ControlLayout;
import app.layouteditor.AvSettingsScreen;
import app.layouteditor.PageManager;
import app.layouteditor.ScreenType;
import remote.display.CanvasHolder;

import java.util.ArrayList;

public final class StateTask implements Runnable {
    public final ARC2 activity;
    public final boolean forceUpdate;
    public final int mode;

    public StateTask(final ARC2 activity, final boolean forceUpdate, int mode) {
        this.mode = mode;
        this.activity = activity;
        this.forceUpdate = forceUpdate;
    }

    @Override
    public final void run() {
        switch(mode){
            case 0:
                final ARC2 activity = this.activity;
                final boolean forceUpdate = this.forceUpdate;
                final LayoutManager remoteActivity = ARC2.layoutManager;
                if (remoteActivity != null) {
                    remoteActivity.showExtras = false;
                    // Extras stay off unless more than one display is reported.
                    if (activity.displayCount > 1) {
                        ARC2.layoutManager.showExtras = true;
                    }
                    // forceUpdate gates three steps in order: controls are reset first, then state
                    // only while the layout is shown and no menu is open, then the layout is
                    // refreshed.
                    if (forceUpdate) {
                        remoteActivity.resetControls();
                    }
                    if (forceUpdate && ARC2.layoutManager.layoutShown && !activity.inMenu) {
                        ARC2.layoutManager.resetState();
                    }
                    if (forceUpdate) {
                        activity.refreshLayout();
                    }
                }
                ((AvSettingsScreen)PageManager.findPage(ScreenType.AVSETTINGS)).updateResolution();
                if (activity.settings.reset) {
                    CanvasHolder.streamView.reset();
                    if (ARC2.layoutManager != null) {
                        ARC2.layoutManager.fallbackLayout.refresh();
                    }
                    ControlLayout.editor.refreshSurface();
                }
                // Center the cursor on the remote screen
                final TouchState touchState = activity.cursorView;
                // For example, a 1920x1080 resolution puts the cursor at 960, 540.
                // updateCursorPosition(true) then clamps it and moves the view before
                // sendCursorPosition sends it.
                touchState.cursorPosition[0] = PrefsStore.defaultResolution[0] / 2;
                touchState.cursorPosition[1] = PrefsStore.defaultResolution[1] / 2;
                touchState.updateCursorPosition(true);
                activity.cursorView.sendCursorPosition();
                return;

            default:
                // The list is filled on the thread running this task, then handed over through
                // field c before the object is posted with runOnUiThread.
                final ArrayList list = new ArrayList();
                RemoteSession.instance.collectEntries(list);
                final androidx.activity.b uiTask = new androidx.activity.b();
                uiTask.c = list;
                this.activity.runOnUiThread(uiTask);
                return;



        }
    }
}
