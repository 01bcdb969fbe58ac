/*
 * Connects the activity from a background thread. It first posts a SessionTask to the UI thread,
 * then makes up to 20 connect attempts, each followed by up to 3 s of polling. Afterwards it
 * clears connecting, reports a failure on the UI thread and closes the restart dialog there.
 */
package app.remote;

import com.rennezo.alrevel.ARC2;

public final class ConnectLoop implements Runnable {

		public final boolean isDeviceManagerActivity;
		public final ARC2 activity;
		public final ARC2 peer;

		public ConnectLoop(ARC2 activity, ARC2 dActivity, boolean isDeviceManagerActivity) {
			this.activity = activity;
			this.peer = dActivity;
			this.isDeviceManagerActivity = isDeviceManagerActivity;
		}

		@Override
		public void run() {
			activity.runOnUiThread(new SessionTask(this));
			for (int i = 0; i < 20; i++) {
				if (activity.connected){
					break;
				}
				else if (activity.connectCancelled){
					break;
				}
				if (!isDeviceManagerActivity) {
						// Log-in mode applies when a MAC override is set or the chosen device is
						// online; otherwise the device is addressed by its IMSI rather than its
						// MAC.
						boolean login = (activity.macOverride != null) || activity.selectedDevice.online;
						
						String user = activity.username;
						String pass = activity.password;
						
						String useMac = (activity.macOverride != null) ? activity.macOverride : (login ? activity.selectedDevice.mac : activity.selectedDevice.imsi);
						
						String ssid = null;
						if (activity.macOverride == null) {
								ssid = activity.selectedDevice.ssid;
						}
						
						activity.connect(user, pass, useMac, login, ssid);
					
				} else {
					activity.connect(activity.username, activity.password, null, false, null);
					// Device-manager sessions count as connected after the first call, so the loop
					// ends after one attempt.
					activity.connected = true;
				}
				
				if (!activity.connected){
					if (!activity.connectCancelled){
						try {
							// Polls at most 10 times at 300 ms intervals; cancelling ends the wait
							// at once.
							int i2 = 0;
							while (i2 != 10 && !activity.connected){
								if (!activity.connectCancelled){
									i2++;
									Thread.sleep(300);
								}
								else{
									break;
								}
							}
						} catch (InterruptedException e) {
							throw new RuntimeException(e);
						}
					}
				}
				else{
					break;
				}
			}
			activity.connecting = false;
			if (!activity.connected){
				activity.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						activity.onConnectFailed();
					}
				});
			}
			// Runs whether or not the connection succeeded, closing the dialog that SessionTask
			// opened.
			activity.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					if (activity.restartDialog != null){
						activity.restartDialog.dismissDialog();
					}
					activity.restartDialog = null;
				}
			});
		}

	}
