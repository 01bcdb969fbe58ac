package compat;

import android.os.Build;
import android.view.Surface;

/**
 * Surface frame-rate hints (API 30+): the stream's frame rate while it plays, cleared after.
 */
public final class SurfaceFrameRate {
    private SurfaceFrameRate() {
    }

    public static void setFrameRate(Surface surface, int frameRate) {
        if (Build.VERSION.SDK_INT >= 30 && surface != null && surface.isValid() && frameRate > 0) {
            surface.setFrameRate(frameRate, Surface.FRAME_RATE_COMPATIBILITY_FIXED_SOURCE);
        }
    }

    public static void clearFrameRate(Surface surface) {
        if (Build.VERSION.SDK_INT >= 30 && surface != null && surface.isValid()) {
            surface.setFrameRate(0f, Surface.FRAME_RATE_COMPATIBILITY_DEFAULT);
        }
    }
}
