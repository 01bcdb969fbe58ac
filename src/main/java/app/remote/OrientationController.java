package app.remote;

import android.content.Context;
import android.content.pm.ActivityInfo;
import android.provider.Settings;
import android.view.OrientationEventListener;

import com.rennezo.alrevel.ARC2;

/**
 * Requests an activity orientation whenever the sensor angle changes, honouring feature flag 39
 * and the activity's forceLandscape setting.
 */
public final class OrientationController extends OrientationEventListener {
   public int lastAngle;
   public final StartupTask owner;

    public OrientationController(StartupTask owner, Context context) {
        super(context);
        // Sentinel no real angle can equal, so the first callback always applies an orientation.
        this.lastAngle = -66666;
        this.owner = owner;
    }

    @Override
    public final void onOrientationChanged(int angle) {
        ARC2 activity = this.owner.activity;
        if (this.lastAngle != angle) {
            this.lastAngle = angle;
            if (AppHolder.settings.getBoolean(39)) {
                activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
                return;
            }

            RemoteSession session = RemoteSession.instance;

            try {
                Settings.System.getInt(activity.getContentResolver(), "accelerometer_rotation");
            } catch (Settings.SettingNotFoundException e) {
            }

            // Negative angles, such as the unknown-orientation value reported when the device lies
            // flat, leave the orientation unchanged.
            if (angle >= 0 && angle <= 360) {
                if (activity.forceLandscape) {
                    activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
                } else {
                    activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_FULL_SENSOR);
                }
            }
        }
    }
}
