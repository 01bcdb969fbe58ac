package app.remote;

import com.rennezo.alrevel.ARC2;

import java.util.TimerTask;

/**
 * Timer task that moves its work to the UI thread; kind 0 posts one runnable, every other kind
 * posts UI action 4.
 */
public final class DelayedUiTask extends TimerTask {
    public final int kind;
    public final ARC2 activity;

    public DelayedUiTask(ARC2 activity, int kind) {
        this.kind = kind;
        this.activity = activity;
    }

    @Override
    public final void run() {
        switch (this.kind) {
            case 0:
                androidx.activity.b r = new androidx.activity.b(13, this);
                activity.runOnUiThread(r);
                break;
            default:
                UiActionRunnable u = new UiActionRunnable(0x4);
                this.activity.runOnUiThread(u);
                break;
        }
    }
}
