/*
 * Marks fullscreen as lost when the system reports the fullscreen bit cleared while the activity
 * is in fullscreen mode.
 */
package app.remote;

import android.view.View;

import com.rennezo.alrevel.ARC2;

public final class UiVisibilityListener implements View.OnSystemUiVisibilityChangeListener {
    public final ARC2 activity;

    public UiVisibilityListener(ARC2 activity) {
        this.activity = activity;
    }

    @Override // android.view.View.OnSystemUiVisibilityChangeListener
    public final void onSystemUiVisibilityChange(int i) {
        // fullscreen flag was cleared by the system
        if ((i & 4) == 0) {
            ARC2 host = activity;
            if (host.fullscreenMode) {
                host.fullscreenLost = true;
            }
        }
    }
}
