/*
 * Runs one of three UI reactions on the owner's activities, chosen by kind: 0 hides the slide menu
 * and replaces any restart dialog, 1 marks that credentials are missing and then resumes, and any
 * other value only resumes.
 */
package app.remote;

import app.dialog.RestartConnectionDialog;

public final class ClientTask implements Runnable {
	public final ConnectStateRunnable owner;
	public final int kind;

	public ClientTask(ConnectStateRunnable owner, int kind) {
		this.kind = kind;
		this.owner = owner;
	}

	@Override
	public final void run() {
		switch (kind) {
		case 0:
			SlideMenu menu = this.owner.hostActivity.slideMenu;
			if (menu != null) {
				menu.hideMenuImmediately();
			}
			RestartConnectionDialog restart = this.owner.hostActivity.restartDialog;
			if (restart != null) {
				restart.dismissDialog();
				this.owner.hostActivity.restartDialog = null;
			}
			// The old dialog is dismissed first, so at most one restart dialog is held; with
			// noRestartDialog set, restartDialog stays null.
			if (!this.owner.hostActivity.noRestartDialog) {
				this.owner.hostActivity.restartDialog = new RestartConnectionDialog(this.owner.backupActivity);
			}
			break;
		case 1:
			System.out.getClass();
			this.owner.hostActivity.noCredentials = true;
			this.owner.backupActivity.resumeAfterRestart();
			break;
		default:
			System.out.getClass();
			this.owner.backupActivity.resumeAfterRestart();
		}
	}
}
