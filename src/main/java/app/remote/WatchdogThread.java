/*
 * Every 100 ms, records a heartbeat while the stream is active. After more than three seconds
 * without one, it unpauses the layout manager unless the overlay is attached and the activity
 * resumed, then blocks until notified or interrupted.
 */
package app.remote;

import com.rennezo.alrevel.ARC2;

public final class WatchdogThread extends Thread {

    public final ARC2 activity;
    /**
     * Starts at 0, so an inactive stream on the first pass triggers the timeout at once.
     */
    public volatile long lastHeartbeat = 0;

    public WatchdogThread( ARC2 activity) {
        this.activity = activity;
    }

    @Override
    public final void run() {

        try {
            while (true) {

                if (activity.streamActive) lastHeartbeat = System.currentTimeMillis();
                if ((System.currentTimeMillis() - lastHeartbeat) > 3 * 1000) {
                    if (!(activity.overlayAttached && activity.resumed)) {
                        ARC2.layoutManager.setPaused(false);
                    }
                    synchronized (this) {
                        this.wait();
                    }
                }
                synchronized (this) {
                    this.wait(100);
                }
            }
        } catch (InterruptedException e) {
        }
    }
}
