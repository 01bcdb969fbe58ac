/*
 * Posted to the UI thread by ConnectLoop before its attempts: it closes the slide menu without
 * animation and swaps any open restart dialog for a fresh one bound to the peer, unless restart
 * dialogs are disabled.
 */
package app.remote;

import app.dialog.RestartConnectionDialog;

public class SessionTask implements Runnable {

	final ConnectLoop connector;
	
	public SessionTask(ConnectLoop connector){
		this.connector = connector;
	}
	
	@Override
	public void run() {
		if (this.connector.activity.slideMenu != null){
			this.connector.activity.slideMenu.hideMenuImmediately();
		}
		
		if (this.connector.activity.restartDialog != null){
			this.connector.activity.restartDialog.dismissDialog();
			this.connector.activity.restartDialog = null;
		}
		
		if (!this.connector.activity.restartDialogDisabled){
			this.connector.activity.restartDialog = new RestartConnectionDialog(this.connector.peer);
		}
	}

}
