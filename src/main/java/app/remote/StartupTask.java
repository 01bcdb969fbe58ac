/*
 * Runs startup and dialog work for the ARC2 activity, chosen by kind. Kind 0 does first-start
 * setup. It hands the activity to the settings store and loads settings into fields, then
 * registers a receiver for closing system dialogs and checks picture-in-picture and audio
 * permission. It also resets the shared RemoteSession with a new relay client and reader thread,
 * inflates every screen, picks up any crash log and sets up orientation handling. Kinds 1 and 2
 * show the RSA progress dialog and the authorization dialog, each replacing an earlier one; other
 * kinds hide the menu and show a restart dialog.
 */
package app.remote;

import android.app.AlertDialog;
import android.app.AppOpsManager;
import android.content.IntentFilter;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.view.View;
import android.widget.TextView;

import androidx.fragment.app.e_2;

import app.dialog.ProgressDialogHelper;
import app.dialog.RestartConnectionDialog;
import app.dialog.ViewDismissListener;
import app.relay.FrameEncoder;
import app.relay.RelayClient3;
import app.relay.RelayReaderThread;

import com.rennezo.alrevel.ARC2;
import com.rennezo.alrevel.R;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Locale;

public final class StartupTask implements Runnable {
	public final int kind;
	public final ARC2 target;
	public final ARC2 activity;

	public StartupTask(ARC2 target, ARC2 activity, int kind) {
		this.kind = kind;
		this.target = target;
		this.activity = activity;
	}

	@Override
	public final void run() {
		switch (kind) {
		case 0: {
			ARC2 this_2 = target;
			// the settings store reads the activity while it is first set up
			PrefsStore.appInstance = this.activity;
			// Reading AppHolder.settings here starts its static setup if nothing touched it
			// before, which is why appInstance must be set on the line above.
			PrefsStore localStorage2 = AppHolder.settings;
			// revision (id 18) is forced to 2; any stored value other than 2, including the
			// default 0 on a fresh install, sets revisionChanged.
			if(localStorage2.getInt(18) != 2 ) {
				this_2.revisionChanged = true;
			}
			localStorage2.setInt(18, 2);
			this_2.joyconMultiplayer = localStorage2.getBoolean(50);
			System.out.getClass();
			String micDevice = localStorage2.getString(51);
			System.out.getClass();
			PrefsStore.micDevice = micDevice;
			boolean hapticFeedback = localStorage2.getBoolean(52);
			System.out.getClass();
			PrefsStore.featureEnabled = hapticFeedback;
			this_2.optionEnabled = localStorage2.getBoolean(57);
			e_2 timer = new e_2(28, false);
			e_2 timeout = new e_2(27, this);
			IntentFilter localIntentFilter = new IntentFilter("android.intent.action.CLOSE_SYSTEM_DIALOGS");
			timer.c = timeout;
			receiver.ReceiverAdapter zt = new receiver.ReceiverAdapter(1, timer);
			if(Build.VERSION.SDK_INT < 26) {
				this.activity.registerReceiver(zt, localIntentFilter);
			}
			else {
				StatusEvent.registerReceiver(this.activity, zt, localIntentFilter);
			}
			// Without both audio permissions the mic setting (id 34) is turned off, so a saved
			// true doesn't outlast a revoked permission.
			if (!(this_2.hasPermissions(new String[]{"android.permission.RECORD_AUDIO", "android.permission.MODIFY_AUDIO_SETTINGS"}))) {
				localStorage2.setBoolean(34, false);
			}
			if (Build.VERSION.SDK_INT >= 26) {
				boolean pipAllowed = false;
				// Both PiP flags stay false unless the device has the PiP feature and the app op
				// check returns allowed; from API 29 on, the check goes through PipAppOps.
				if (this_2.getPackageManager().hasSystemFeature("android.software.picture_in_picture")) {
					AppOpsManager appOps = (AppOpsManager) this_2.getSystemService("appops");
					int mode = Build.VERSION.SDK_INT >= 29
						? androidx.lifecycle.PipAppOps.checkPipOp(appOps, android.os.Process.myUid(), this_2.getApplicationContext().getPackageName())
						: appOps.checkOpNoThrow("android:picture_in_picture", android.os.Process.myUid(), this_2.getApplicationContext().getPackageName());
					System.out.getClass();
					// 0 is the "allowed" mode of the app op
					pipAllowed = mode == 0;
				}
				this_2.pipSupported = pipAllowed;
				// a stream may then go to picture-in-picture (StreamView, onUserLeaveHint)
				this_2.pipEnabled = pipAllowed;
				this_2.pipParams = StatusEvent.newPipBuilder();

				if (this_2.pipSupported) {
					// On API 31 and later, auto-enter is turned off and seamless resize turned on
					// before the params are applied.
					if(Build.VERSION.SDK_INT >= 31 ) {
						PipCompat.disableAutoEnter(this_2.pipParams);
						PipCompat.enableSeamlessResize(this_2.pipParams);
					}
					this_2.setPictureInPictureParams(this_2.pipParams.build());
				}
			}
			this_2.language = localStorage2.getString(11);
			// The "--" default means no language was chosen, so the device locale's code (e.g.
			// "en") is used, and applyLanguage gets the resolved value.
			if ("--".equals(this_2.language)) {
				this_2.language = Locale.getDefault().getLanguage();
			}
			// tutorials_read (id 30) still at 0 means the tutorial was never marked read, so it
			// will be shown.
			if (localStorage2.getInt(30) == 0) {
				this_2.showTutorial = true;
			}
			this_2.applyLanguage(this_2.language);
			RemoteSession session = RemoteSession.instance;
			session.activity = this.activity;
			// The session is reset: lastSeq goes back to -1, any previous relay client is closed
			// before it is replaced, and paused is set before the reader thread starts.
			session.lastSeq = -1;
			RelayClient3 previous = session.session;
			if (previous != null) {
				previous.close2();
			}
			session.session = new RelayClient3();
			RemoteSession.sharedState = new FrameEncoder();
			session.callback = this.activity;
			session.paused = true;
			RelayReaderThread thread1 = new RelayReaderThread();
			// The reader thread's fields are set before start(), so the new thread sees them set
			// up.
			thread1.peer = new Object();
			thread1.gotData = false;
			thread1.transport = new ArrayList<byte[]>();
			session.pollThread = thread1;
			thread1.start();
			// Each screen is inflated once here with no parent and kept in a field of the
			// activity.
			this_2.pcListLayout = this.activity.getLayoutInflater().inflate(R.layout.pclist_screen, null);
			this_2.narrowLayout = this.activity.getLayoutInflater().inflate(R.layout.login_screen, null);
			this_2.wideLayout = this.activity.getLayoutInflater().inflate(R.layout.login_screen_land, null);
			this_2.selectionView = this.activity.getLayoutInflater().inflate(R.layout.layout_selection, null);
			this_2.editorView = this.activity.getLayoutInflater().inflate(R.layout.layout_editor, null);
			this_2.layoutView = this.activity.getLayoutInflater().inflate(R.layout.avsettings_screen, null);
			this_2.generalSettingsView = this.activity.getLayoutInflater().inflate(R.layout.generalsettings_screen, null);
			this_2.contentView = this.activity.getLayoutInflater().inflate(R.layout.information_screen, null);
			this_2.favoritesLayout = this.activity.getLayoutInflater().inflate(R.layout.favourite_screen, null);
			this_2.rootView = this.activity.getLayoutInflater().inflate(R.layout.ingame_edit_screen, null);
			this_2.reconnectView = this.activity.getLayoutInflater().inflate(R.layout.screen_reconnect, null);
			this_2.eulaLayout = this.activity.getLayoutInflater().inflate(R.layout.eula_screen, null);
			this_2.createAccountLayout = this.activity.getLayoutInflater().inflate(R.layout.create_account_screen, null);
			this_2.splashLayout = this.activity.getLayoutInflater().inflate(R.layout.init_splash, null);
			this_2.slideMenu = new SlideMenu(this.activity, this.activity);
			CrashLogStore localExcManager;
			localExcManager = ConfigDefaults.DEFAULTS;
			localExcManager.context = this.activity;
			// A leftover crash log is only read when the network is available.
			if (session.isNetworkAvailable()) {
				boolean providerFound = false;
				try {
					// a crash log left by a previous run: six header lines, then the details
					FileInputStream fis = localExcManager.context.getApplicationContext().openFileInput("crash_log");
					InputStreamReader is = new InputStreamReader(fis);
					BufferedReader reader = new BufferedReader(is);
					localExcManager.title = reader.readLine();
					localExcManager.device = reader.readLine();
					localExcManager.model = reader.readLine();
					localExcManager.time = reader.readLine();
					localExcManager.code = reader.readLine();
					localExcManager.details = reader.readLine();
					// The sixth header line read into details is then overwritten by all remaining
					// lines, each followed by a newline; e.g. lines "a" and "b" give "a\nb\n".
					StringBuffer buffer = new StringBuffer();
					while (true) {
						String line = reader.readLine();
						if (line == null) {
							break;
						}
						buffer.append(line);
						buffer.append("\n");
					}
					localExcManager.details = buffer.toString();
					fis.close();
					// The file is deleted after a full read, so each log is taken once; a missing
					// file lands in the empty catch and leaves providerFound false.
					localExcManager.context.getApplicationContext().deleteFile("crash_log");
					providerFound = true;
				}
				catch (FileNotFoundException localFileNotFoundException) {
				}
				catch (IOException localIOException) {
					localIOException.printStackTrace();
				}
				// The report thread is started only when a log was read.
				if (providerFound) {
					CrashLogStore report = ConfigDefaults.DEFAULTS;
					new Thread(new androidx.activity.b(25, report)).start();
				}
				localExcManager = ConfigDefaults.DEFAULTS;
				localExcManager.details.getClass();
			}
			// Rounds the display refresh rate to the nearest int with a floor of 30: 59.94 gives
			// 60, and 24 gives 30.
			this_2.refreshRate = (int) (this_2.windowManager.getDefaultDisplay().getRefreshRate() + 0.5);
			if (this_2.refreshRate < 30) {
				this_2.refreshRate = 30;
			}
			System.out.getClass();
			this_2.orientationController = new OrientationController(this, this.activity);
			// When orientation can't be detected, the activity requests orientation 6 and the
			// controller is dropped.
			if (this_2.orientationController.canDetectOrientation())
				this_2.orientationController.enable();
			else {
				this_2.setRequestedOrientation(6);
				this_2.orientationController = null;
			}
			// The last setup step is posted to the UI thread after everything above is in place.
			this_2.runOnUiThread(new androidx.activity.b(14, this));
			break;
		}
		case 1: {
			ARC2 this_3 = target;
			// Any earlier RSA progress dialog is dismissed before the new one takes its place in
			// rsaDialog.
			ViewDismissListener previous = this_3.rsaDialog;
			if (previous != null) {
				previous.dialog.dismiss();
			}
			ViewDismissListener m = new ViewDismissListener();
			m.dialog = null;
			m.anchorView = null;
			m.host = this.activity;
			AlertDialog.Builder builder = new AlertDialog.Builder(this.activity);
			ARC2 uiThread = this.activity;
			m.anchorView = KeyMapper.inflateLayout(uiThread, R.layout.dialog_rsa_progress);
			TextView v = (TextView) m.anchorView.findViewById(R.id.textView_dialog_rsa_progress);
			v.setText(uiThread.context.getResources().getString(R.string.RsaProgress));
			m.dialog = builder.create();
			m.dialog.setView(m.anchorView, 0, 0, 0, 0);
			this.activity.showDialog(m.dialog);
			m.dialog.getWindow().setBackgroundDrawable(new ColorDrawable(0));
			m.dialog.show();
			m.dialog.setOnDismissListener(m);
			// Back and outside touches can't close this dialog, so it stays until code dismisses
			// it; m is its dismiss listener.
			m.dialog.setCancelable(false);
			m.dialog.setCanceledOnTouchOutside(false);
			this_3.rsaDialog = m;
			break;
		}
		case 2: {
			ARC2 this_1 = target;
			// The old authorization dialog is hidden and cleared first, so only one
			// ProgressDialogHelper is held.
			if (this_1.progressDialog != null) {
				this_1.progressDialog.setShowing(false);

				this_1.progressDialog = null;
			}
			ProgressDialogHelper m = new ProgressDialogHelper();
			m.dialog = null;
			m.messageView = null;
			m.running = false;
			m.host = this.activity;
			AlertDialog.Builder builder = new AlertDialog.Builder(this.activity);
			ARC2 uiThread1 = this.activity;
			View localView = KeyMapper.inflateLayout(uiThread1, R.layout.dialog_authrequired);
			// messageView is reused for three text views in turn and ends on the auth-failed line,
			// which starts hidden.
			m.messageView = (TextView) localView.findViewById(R.id.textView_dialog_authrequired_fail_header);
			m.messageView.setText(uiThread1.context.getResources().getString(R.string.popup_authorization_title));
			m.messageView = (TextView) localView.findViewById(R.id.textView_dialog_authrequired_fail_text);
			m.messageView.setText(uiThread1.context.getResources().getString(R.string.popup_authorization_text));
			m.messageView = (TextView) localView.findViewById(R.id.textView_dialog_authrequired_fail);
			m.messageView.setText(uiThread1.context.getResources().getString(R.string.auth_failed));
			m.messageView.setVisibility(View.GONE);
			m.dialog = builder.create();
			m.dialog.setView(localView, 0, 0, 0, 0);
			m.dialog.getWindow().setBackgroundDrawable(new ColorDrawable(0));
			m.dialog.show();
			// Unlike the RSA dialog, this one can be cancelled with back, which m handles as the
			// cancel listener, but not by a touch outside.
			m.dialog.setCancelable(true);
			m.dialog.setCanceledOnTouchOutside(false);
			m.dialog.setOnCancelListener(m);
			this.activity.showDialog(m.dialog);
			m.dialog.setOnDismissListener(m);
			// running is set only after the dialog is shown and both listeners are attached.
			m.running = true;
			this_1.progressDialog = m;
			break;
		}
		default: {
			ARC2 this_ = target;
			SlideMenu menu = this_.slideMenu;
			if (menu != null) {
				menu.hideMenuImmediately();
			}
			RestartConnectionDialog restart = this_.restartDialog;
			if (restart != null) {
				restart.dismissDialog();
				this_.restartDialog = null;
			}
			// Same steps as ClientTask kind 0: with noRestartDialog set, restartDialog stays null.
			if (!this_.noRestartDialog) {
				this_.restartDialog = new RestartConnectionDialog(this.activity);
			}
		}
		}
	}
}
