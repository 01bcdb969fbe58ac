package app.remote;

import com.rennezo.alrevel.ARC2;

import java.util.TimerTask;

/**
 * Timer task that posts the same prepared runnable to the UI thread on each tick, so no new object
 * is built per tick.
 */
public final class PeriodicUiTask extends TimerTask {
    public final ARC2 activity;
    public int counter = 0;
    public final androidx.activity.b uiUpdate;

    public PeriodicUiTask(ARC2 activity) {
        this.uiUpdate = new androidx.activity.b(20, this);
        this.activity = activity;
    }

    @Override
    public final void run() {
        this.activity.runOnUiThread(this.uiUpdate);
    }
}
