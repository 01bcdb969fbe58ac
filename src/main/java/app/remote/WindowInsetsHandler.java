/*
 * Handles two callbacks for the activity. a, given a task whose d() is true, passes the task's
 * Payload to the activity's connector and attaches a ConnectionEventListener. e stores the height
 * from the inset group 8 and records which side of the group 7 insets matches the latched navSide.
 */
package app.remote;

import android.view.View;

import app.alrevel.support.Failure;
import app.alrevel.support.Payload;
import com.rennezo.alrevel.ARC2;

public final class WindowInsetsHandler implements g0.j_2, e1.b {

    public final ARC2 activity;

    public WindowInsetsHandler(ARC2 activity) {
        this.activity = activity;
    }

    @Override
    public void a( e1.h_2 task) {

        ARC2 refreshingActivity = activity;

        LayoutManager active = ARC2.layoutManager;

        try {

            if (task.d()) {
                Payload payload = (Payload) task.c();
                // The listener is attached to whatever open returns. Any exception from the casts
                // or these calls is caught below.
                refreshingActivity.connector.open( refreshingActivity, payload)
                        .a(new ConnectionEventListener());
                return;
            }
            Failure error = (Failure) task.b();
            int code = error.status.code;
        }
        catch (Exception e)
        {
            // failures are ignored
        }
    }

    @Override
    public g0.k0_2 e( View panel,  g0.k0_2 insets) {

        LayoutManager active = ARC2.layoutManager;

        g0.i0_2 rawInsets = insets.a;

        z.b systemInsets = rawInsets.f( 7);

        z.b imeInsets = rawInsets.f( 16);

        int imeHeight = rawInsets.f( 8).d;

        activity.imeHeight = imeHeight;

        int currentLeft = systemInsets.a;
        int currentRight = systemInsets.c;

        // navSide latches on the first call that finds a nonzero inset, checking bottom, then
        // right, then left. With all three at 0 it stays 0 and is tried again on the next call.
        if (activity.navSide == 0) {
            int bottomOffset = systemInsets.d;
            if (bottomOffset != 0) {
                activity.navSide = bottomOffset;
            } else if (currentRight != 0) {
                activity.navSide = currentRight;
            } else {
                activity.navSide = currentLeft;
            }
        }
        int toolbarHeight = activity.navSide;
        // Left wins a tie, then right, else bottom. With navSide 126, a left inset of 126 sets
        // navLeft. With nothing latched and all insets 0, left also matches 0, so navLeft is set.
        if (currentLeft == toolbarHeight) {
            activity.navLeft = true;
            activity.navRight = false;
            activity.navBottom = false;
        } else if (currentRight == toolbarHeight) {
            activity.navLeft = false;
            activity.navRight = true;
            activity.navBottom = false;
        } else {
            activity.navLeft = false;
            activity.navRight = false;
            activity.navBottom = true;
        }
        // Returns the fixed g0.k0_2.b_2 rather than the insets passed in.
        return g0.k0_2.b_2;
    }
}
