package app.remote;

import java.util.ArrayList;
import java.util.TimerTask;

import app.controls.ControlLayout;
import app.dialog.DialogActionHandler;
import app.dialog.DialogTask;
import app.dialog.ProgressDialogHelper;
import app.layouteditor.AvSettingsScreen;
import app.layouteditor.PageManager;
import app.layouteditor.ScreenType;

/**
 * Delayed check run from a Timer; kind says what target is and what happens:
 * 2 and 4 release the keys a key panel pressed (target the androidx.activity.b kind 24 or 28
 * that pressed them) and clear the highlights on the UI thread (b kinds 23 and 27);
 * 3 closes the timed key panel (target TimedButtonController) after 12 s without a key;
 * 6 releases a pressed key list (target the b whose payload is the int[] keys);
 * 7 shows the progress dialog's message once it has been up for a second;
 * 8 refreshes the AV settings resolution label after the PC has had time to switch;
 * 10 releases the game touchpad's click keys (see app.controls.RepeatTask).
 */
public final class CheckTask extends TimerTask {
    public final int kind;
    public final Object target;
    /** The progress dialog TaskRunner kind 0 dismisses; set by whoever schedules that check. */
    public Object holder;

    public CheckTask(int kind, Object target) {
        this.kind = kind;
        this.target = target;
    }

    @Override
    public final void run() {
        switch (kind) {
            case 2:
            case 4: {
                androidx.activity.b task = (androidx.activity.b) target;
                KeyButtonTouchListener listener = (KeyButtonTouchListener) task.c;
                ArrayList pressed = listener.owner.itemList;
                synchronized (pressed) {
                    for (int i = 0; i < pressed.size(); i++) {
                        releaseKeys(((KeyButtonTouchListener) pressed.get(i)).position);
                    }
                }
                ControlLayout.activity.runOnUiThread(new androidx.activity.b(kind == 2 ? 23 : 27, this));
                return;
            }
            case 3:
                ((TimedButtonController) target).stopTimer();
                return;
            case 6:
                releaseKeys((int[]) ((androidx.activity.b) target).c);
                return;
            case 7: {
                ProgressDialogHelper helper = (ProgressDialogHelper) target;
                if (helper.dialog != null && helper.dialog.isShowing()) {
                    helper.host.runOnUiThread(new DialogTask(helper, 0));
                }
                return;
            }
            case 8: {
                final DialogActionHandler handler = (DialogActionHandler) target;
                handler.host.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        AvSettingsScreen screen = (AvSettingsScreen) PageManager.findPage(ScreenType.AVSETTINGS);
                        if (screen != null && screen.pcResolutionLayout != null) {
                            screen.updateResolution();
                        }
                    }
                });
                return;
            }
            case 10:
                new app.controls.RepeatTask(10, target).run();
                return;
        }
    }

    /** Releases keys up to the -1 terminator. */
    static void releaseKeys(int[] keys) {
        for (int i = 0; i < keys.length && keys[i] != -1; i++) {
            ControlLayout.frameLock.sendKey(keys[i], false);
        }
    }
}
