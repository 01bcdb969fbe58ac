package receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * A broadcast receiver registered in code. Kind 1 (the system-dialogs close broadcast sent when
 * the home or recents key is pressed) runs its target on every broadcast it receives.
 */
public final class ReceiverAdapter extends BroadcastReceiver {
	public final int kind;
	public final Object target;

	public ReceiverAdapter(int kind, Object target) {
		this.kind = kind;
		this.target = target;
	}

	@Override
	public final void onReceive(Context context, Intent intent) {
		switch (kind) {
		case 1:
			((Runnable) target).run();
			break;
		default:
			break;
		}
	}
}
