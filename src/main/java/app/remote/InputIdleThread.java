package app.remote;

import com.rennezo.alrevel.ARC2;

/**
 * Worker that waits while no pointer input arrives and marks the stream idle once input stops;
 * woken through signal() by the pointer surface after each captured event.
 */
public final class InputIdleThread extends Thread {
    public final ARC2 activity;
    public volatile long lastTouchTime = -1L;
    public volatile boolean pending = false;
    public volatile boolean waiting = false;

    public InputIdleThread(ARC2 activity) {
        this.activity = activity;
    }

    public final void signal() {
        synchronized (this) {
            // While the thread is in its 100 ms timed wait it wakes by itself, so no notify is
            // sent.
            if (this.waiting) {
                return;
            }
            if (activity.pointerActive) {
                notify();
            }
            if (pending) {
                pending = false;
            }
        }
    }

    @Override
    public final void run() {
        while (true) {
            try {
                synchronized (this) {
                    // Blocks without a timeout when the pointer is inactive or an idle mark is
                    // pending; otherwise polls every 100 ms so idle time keeps being measured.
                    if (!activity.pointerActive || pending) {
                        waiting = false;
                        activity.pointerActive = false;
                        wait();
                        // Waking from the untimed wait counts as fresh input, so the clock
                        // restarts before the idle checks below.
                        lastTouchTime = System.currentTimeMillis();
                        activity.pointerActive = true;
                    } else {
                        waiting = true;
                        wait(100L);
                    }
                }
                long idle = System.currentTimeMillis() - lastTouchTime;
                // More than 100 ms without input sets the first shared packet type to -88; -1
                // means no input has ever been seen.
                if (lastTouchTime > -1L && idle > 100L) {
                    RemoteSession.sharedState.packets[0].type = -88;
                }
                // After 1000 ms idle, or with no input yet, the next loop goes into the untimed
                // wait.
                if (lastTouchTime == -1L || idle > 1000L) {
                    pending = true;
                }
            } catch (InterruptedException e) {
                e.printStackTrace();
                return;
            }
        }
    }
}
