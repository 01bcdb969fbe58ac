package app.controls;

import java.util.TimerTask;

/**
 * Ends a touchpad tap: the click keys pressed on release go up again 30 ms later, so the PC sees
 * a short click. Kind 9 is the analog touchpad (TouchpadControl), 10 the game touchpad
 * (TouchpadControl2).
 */
public final class RepeatTask extends TimerTask {
    public final int kind;
    public final Object target;

    public RepeatTask(int kind, Object target) {
        this.kind = kind;
        this.target = target;
    }

    @Override
    public final void run() {
        int[] keys = kind == 9 ? ((TouchpadControl) target).clickKeys : ((TouchpadControl2) target).clickKeys;
        for (int i = 0; i < keys.length && keys[i] != -1; i++) {
            ControlLayout.frameLock.setKey(keys[i], false);
        }
        ControlLayout.editor.requestRedraw();
    }
}
