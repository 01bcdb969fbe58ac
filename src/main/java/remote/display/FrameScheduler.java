/*
 * Animates a StreamView offset on Choreographer frames. Each doFrame advances up to 100 steps,
 * adding velocity times the remaining step count to position. It then passes the truncated
 * position to owner.accumulateOffset and relayouts. It reposts itself only while steps remain, and
 * it stops by clearing running.
 */
package remote.display;

import android.view.Choreographer;

public final class FrameScheduler implements Choreographer.FrameCallback {
    public final StreamView owner;
    public final float[] velocity;
    public final float[] position;
    public final float[] target;
    public int totalFrames;
    public int currentFrame;
    public volatile boolean running;
    public final Choreographer choreographer;

    public FrameScheduler(StreamView owner) {
        this.velocity = new float[2];
        this.position = new float[2];
        this.target = new float[2];
        this.totalFrames = 0;
        this.currentFrame = 0;
        this.running = false;
        this.owner = owner;
        this.choreographer = Choreographer.getInstance();
    }

    public final void doFrame(long j) {
        for (int i = 0; i < 100; i++) {
            if (this.running) {
                // Example: totalFrames 3, currentFrame 0 and velocity 2 add 6, 4, 2 and then 0, so
                // position grows by 12 within one call.
                this.position[0] += velocity[0] * (totalFrames - currentFrame);
                this.position[1] += velocity[1] * (totalFrames - currentFrame);
            }

            if (this.currentFrame >= totalFrames) {
                this.currentFrame = totalFrames;
            } else {
                this.currentFrame++;
            }
        }

        if (running) {
            owner.accumulateOffset(0, (int) position[0], (int) position[1]);
            owner.updateLayout(0, 0);
            // The callback is reposted only when more than 100 steps remained at the start of this
            // call.
            if (currentFrame < totalFrames) {
                choreographer.postFrameCallback(this);
            }
        }

        if (currentFrame >= this.totalFrames) {
            this.running = false;
        }
    }
}
