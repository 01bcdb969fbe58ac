package app.dialog;

import android.widget.Toast;

import com.rennezo.alrevel.ARC2;
import com.rennezo.alrevel.R;

import app.remote.RemoteSession;

/**
 * Notice shown after a setting the PC reads when a session starts (language, microphone device,
 * Joy-Con multiplayer) was changed during a session: it applies from the next connection.
 */
public final class MultiplayerWarning {
	public final ARC2 activity;

	public MultiplayerWarning(ARC2 activity) {
		this.activity = activity;
		if (RemoteSession.instance.isConnected()) {
			Toast.makeText(activity, activity.context.getResources().getString(R.string.settings_next_connection), Toast.LENGTH_LONG).show();
		}
	}
}
