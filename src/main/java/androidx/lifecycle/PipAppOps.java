package androidx.lifecycle;

import android.app.AppOpsManager;

/**
 * The API 29 form of the picture-in-picture app-op check.
 */
public abstract class PipAppOps {

	/** Mode of the picture-in-picture op for uid/packageName; 0 (MODE_ALLOWED) means allowed. */
	public static int checkPipOp(AppOpsManager appOps, int uid, String packageName) {
		return appOps.unsafeCheckOpNoThrow("android:picture_in_picture", uid, packageName);
	}
}
