/*
 * Runs one follow-up step of a stream start, chosen by the type given with its StreamStarter. Type
 * 0 shows the control overlay and enables input, 1 shows the syncing text and releases the stick
 * hold, 2 is the periodic input tick run on the starter's executor, 3 turns interactive mode off,
 * and any other type reloads legacyMode. All types read the starter's activity, and type 1 also
 * reads its target.
 */
package app.remote;

import android.os.Process;
import android.view.View;
import android.widget.TextView;

import app.controls.ControlLayout;
import app.layouteditor.PageManager;
import app.layouteditor.PcListFragment;
import app.layouteditor.ReconnectScreen;
import app.layouteditor.ScreenType;
import com.rennezo.alrevel.ARC2;
import com.rennezo.alrevel.R;

public final class UiTask implements Runnable {

    /**
     * Selects the branch in run; StreamStarter uses the values 0 to 4.
     */
    public final int type;
    public final StreamStarter starter;

    public UiTask( StreamStarter starter, int type ) {

        this.type = type;
        this.starter = starter;
    }

    @Override
    public final void run() {

        switch (type) {

            case 0: {

                final View decorView = starter.activity.getWindow().getDecorView();

                starter.activity.hideBars();
                // the session shows: the PC list page leaves
                PageManager.disposePage(ScreenType.PCLIST);

                // With suppressUi set, the bars are still hidden and the list page disposed, but
                // the overlay, input flags and finishing are left untouched.
                if (!starter.activity.suppressUi) {
                    if (ControlLayout.editor.fadeView != null) {
                        ControlLayout.editor.fadeView.setupAnimations(1.0f, 400);
                    }
                    ControlLayout.editor.setFadeVisible(View.VISIBLE, true);
                    ControlLayout.editor.setSurfaceVisibility(View.VISIBLE);
                    // the control overlay is up: touches, the soft keyboard, sensors and hardware keys go to the PC
                    starter.activity.editorActive = starter.activity.inputEnabled = starter.activity.keysEnabled = true;
                    starter.activity.touchController.reset();

                    // In the background nothing is pushed: the settings-changed mark, the motion
                    // tick and the idle-thread signal happen only in the foreground.
                    if (!starter.activity.inBackground) {
                        starter.activity.settings.hasChanged = true;
                        starter.activity.motionHandler.tick();
                        starter.activity.inputIdleThread.signal();
                    }
                    starter.activity.finishing = false;
                }
                return;
            }
            case 1: {

                ScreenType type = ScreenType.RECONNECT;
                // The text goes to the reconnect screen when that page exists and is active,
                // otherwise to the PC list's connect session title if there is one. A missing
                // label or title view just skips it.
                if (PageManager.findPage(type) != null && PageManager.isPageActive(type)) {
                    ReconnectScreen rs = (ReconnectScreen) PageManager.findPage(type);
                    String txt = starter.target.context.getResources().getString(R.string.syncing);
                    if (null != rs.reconnectLabel) rs.reconnectLabel.setText(txt);
                }
                else
                {
                    type = ScreenType.PCLIST;
                    if (PageManager.findPage(type) != null && null != ((PcListFragment) PageManager.findPage(type)).connectSession) {
                        var rs = ((PcListFragment) PageManager.findPage(type)).connectSession;
                        var txt = starter.target.context.getResources().getString(R.string.syncing);
                        if (null != rs.titleView) rs.titleView.setText(txt);
                    }
                }
                if (null != ARC2.layoutManager)
                    ARC2.layoutManager.setStickHeld(false);

                return;
            }
            case 2: {

                // Raises the priority of the executor thread that calls this, on every tick.
                Process.setThreadPriority(Process.THREAD_PRIORITY_URGENT_DISPLAY);
                // The loop ends with the connection it was started for; a new one starts its own.
                if (!RemoteSession.instance.isConnected()) {
                    // shutdown also ends this fixed-rate task, because a
                    // ScheduledThreadPoolExecutor by default runs no periodic tasks after
                    // shutdown.
                    starter.executor.shutdown();
                    return;
                }

                if (starter.activity.motionHandler != null) {
                    // hasChanged is not cleared here, so the full state is resent on each tick
                    // while it stays set.
                    if (starter.activity.settings.hasChanged) {
                        starter.activity.motionHandler.sendRemoteState();
                    }
                    // If no tick was recorded for over a second, the input state is resent once with
                    // the first shared input value -128 (a keep-alive), then that value is put back.
                    if ((System.currentTimeMillis() - RemoteSession.instance.lastTickTime) > 1000) {
                        byte type = RemoteSession.sharedState.fastChannels[0].type;
                        RemoteSession.sharedState.fastChannels[0].type = -128;
                        RemoteSession.instance.sendInputState();
                        RemoteSession.sharedState.fastChannels[0].type = type;
                    }
                }
                return;
            }
            case 3: {
                starter.activity.setInteractive(false);
                return;
            }

            default: {
                // Any type other than 0 to 3 lands here. StreamStarter posts 4 after 200 ms to
                // reload legacyMode from boolean preference 27.
                starter.activity.legacyMode = AppHolder.settings.getBoolean( 27 );
                return;
            }
        }
    }
}
