package app.remote;

import android.app.PictureInPictureParams;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.IntentFilter;
import android.os.Build;
import android.util.Rational;

/**
 * Calls that exist from API 26 on, kept in one class so the callers load on older releases:
 * receiver registration, the picture-in-picture params builder and pointer capture.
 */
public abstract class StatusEvent {

	/**
	 * Registers a receiver for system broadcasts. From API 33 a receiver registered in code must
	 * say whether other apps may reach it; system broadcasts arrive either way.
	 */
	public static void registerReceiver(Context context, BroadcastReceiver receiver, IntentFilter filter) {
		if (Build.VERSION.SDK_INT >= 33) {
			context.registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
		} else {
			context.registerReceiver(receiver, filter);
		}
	}

	/** A new, empty picture-in-picture params builder. */
	public static PictureInPictureParams.Builder newPipBuilder() {
		return new PictureInPictureParams.Builder();
	}

	/** Sets the aspect ratio of the picture-in-picture window. */
	public static void setAspect(PictureInPictureParams.Builder builder, Rational aspect) {
		builder.setAspectRatio(aspect);
	}

	/** Lets the view receive the captured pointer's events (onCapturedPointerEvent). */
	public static void register(final PointerSurfaceView view) {
		view.setOnCapturedPointerListener(new android.view.View.OnCapturedPointerListener() {
			@Override
			public boolean onCapturedPointer(android.view.View v, android.view.MotionEvent event) {
				return view.onCapturedPointerEvent(event);
			}
		});
	}
}
