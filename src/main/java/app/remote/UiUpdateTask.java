package app.remote;

import android.os.Build;
import android.util.Rational;
import android.widget.RelativeLayout;

import com.rennezo.alrevel.ARC2;

import remote.display.CanvasHolder;
import remote.display.ViewportState;

/**
 * Runnable whose meaning depends on kind: 0 updates picture-in-picture aspect, 1 moves the remote
 * cursor, any other value reports a connection state.
 */
public final class UiUpdateTask implements Runnable {
    public final int kind;
    public final int firstArg;
    public final Object target;
    public final int secondArg;
    
    public UiUpdateTask(Object target, int firstArg, int secondArg, int kind) {
        super();
        this.kind = kind;
        this.target = target;
        this.firstArg = firstArg;
        this.secondArg = secondArg;
    }
    
    @Override
    public final void run() {
        switch(this.kind) {
            case 0: {
                ARC2 activity = (ARC2)this.target;
                // Picture-in-picture parameters need API 26, but the canvas order reset below runs
                // on every version.
                if(Build.VERSION.SDK_INT >= 26) {
                    int width = this.firstArg;
                    int height = this.secondArg;
                    float ratio = ((float)width) / height;
                    // Keep the aspect ratio between 1:2.39 and 2.39:1 for picture-in-picture
                    if(ratio < 0.41841003f) {
                        width = 100;
                        height = 239;
                    }
                    else if(ratio > 2.39f) {
                        width = 239;
                        height = 100;
                    }
                    
                    StatusEvent.setAspect(activity.pipParams, new Rational(width, height));
                    activity.setPictureInPictureParams(activity.pipParams.build());
                }
                
                CanvasHolder.streamView.updateLayout(0, 0);
                return;
            }
            case 1: {
                int[] resolution = PrefsStore.defaultResolution;
                // Coordinates outside the default resolution hide the cursor instead of moving it.
                if(this.firstArg >= 0 && this.firstArg < resolution[0] && this.secondArg >= 0 && this.secondArg < resolution[1]) {
                    RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams)((ARC2)this.target).surfaceView.getLayoutParams();
                    ViewportState viewport = ((ARC2)this.target).viewport;
                    float scale = 1f;
                    // Scaling applies only when fit is on and no divisor can be zero; otherwise
                    // the scale stays 1.
                    if(viewport.fit != 0 && viewport.rawHeight != 0 && resolution[0] != 0 && resolution[1] != 0) {
                        int baseHeight = viewport.rawWidth;
                        if(baseHeight <= 0xFF || baseHeight >= viewport.rawHeight) {
                            // A width of 255 or less, or not below the height, falls back to the
                            // height, with 1088 treated as 1080.
                            baseHeight = viewport.rawHeight == 0x440 ? 0x438 : viewport.rawHeight;
                        }
                        
                        // The added 0.5 rounds up slightly; with resolution height 1080 and base
                        // 1080 the scale is about 1.0005.
                        scale = (resolution[1] + 0.5f) / (baseHeight != 0 ? baseHeight : 0x438);
                        int width = layoutParams.width;
                    }
                    
                    ((ARC2)this.target).cursorView.cursorPosition[0] = ((int)(scale * ((float)this.firstArg)));
                    ((ARC2)this.target).cursorView.cursorPosition[1] = ((int)(scale * ((float)this.secondArg)));
                    ((ARC2)this.target).cursorView.updateCursorPosition(true);
                    ((ARC2)this.target).cursorView.requestShow();
                }
                else {
                    ((ARC2)this.target).cursorView.shouldShow = false;
                }
                
                ((ARC2)this.target).cursorView.applyVisibility();
                return;
            }
            default: {
                SessionListener listener = ((RemoteSession)this.target).callback;
                if(listener != null) {
                    // Code 160 is mapped to the boolean flag; the listener is assumed to be the
                    // activity.
                    boolean flag = this.firstArg == 160;
                    ARC2 activity = (ARC2)listener;
                    activity.runOnUiThread(new ConnectStateRunnable(activity, flag, this.secondArg, activity));
                }
                
                return;
            }
        }
    }
}
