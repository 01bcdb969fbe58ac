/*
 * Picks the connection id when it is constructed, and on run closes the login page and shows the
 * device list with that id. The choice is fixed in the constructor; run uses the stored values and
 * reads the activity again only to decide the codeName.
 */
package app.remote;

import app.dialog.RestartConnectionDialog;
import app.layouteditor.PageManager;
import app.layouteditor.PcListFragment;
import app.layouteditor.ScreenType;
import app.relay.DeviceInfo;

import com.rennezo.alrevel.ARC2;

import java.util.ArrayList;

public final class LoginTask implements Runnable {
	public final ARC2 activity;
	public boolean relayOnly;
	public final ArrayList<DeviceInfo> servers;
	public ArrayList<DeviceInfo> entries;
	public String connectionId;

	public LoginTask(ARC2 host, ArrayList<DeviceInfo> localEntries, ArrayList<DeviceInfo> local) {
		this.activity = host;
		this.servers = local;
		this.entries = null;
		this.connectionId = null;
		this.relayOnly = false;

		String localId = this.activity.pendingConnectionId;
		// relayOnly is true for a pending connection id, or for an online selected device that has
		// a mac; e.g. no pending id and an online device with a mac give true, so that mac becomes
		// the id below.
		this.relayOnly = localId != null
			|| (this.activity.selectedDevice != null
			&& this.activity.selectedDevice.mac != null
			&& this.activity.selectedDevice.online);
		// Otherwise the id is the ssid of the first server whose imsi equals the selected device's
		// imsi; with no match the id stays null.
		if (!this.relayOnly && this.activity.selectedDevice != null && this.activity.selectedDevice.imsi != null) {
			for (int i = 0; i < this.servers.size(); i++) {
				if (((DeviceInfo) this.servers.get(i)).imsi.equals(this.activity.selectedDevice.imsi)) {
					this.connectionId = new String(((DeviceInfo) this.servers.get(i)).ssid);
					break;
				}
			}
		} else if (localId != null) {
			this.connectionId = new String(localId);
		} else if (this.activity.selectedDevice != null
			&& this.activity.selectedDevice.mac != null
			&& this.activity.selectedDevice.online) {
			this.connectionId = new String(this.activity.selectedDevice.mac);
		}
		this.entries = localEntries;

		// With no id, noCredentials is set and the entries are still kept, so run shows the list
		// with przeminelo true.
		if (this.connectionId == null) {
			System.out.getClass();
			this.activity.noCredentials = true;
			return;
		}
		this.connectionId = new String(this.connectionId);
	}

	@Override
	public final void run() {
		PageManager.disposePage(ScreenType.LOGIN);
		RestartConnectionDialog restart = this.activity.restartDialog;
		if (restart != null)
			restart.dismissDialog();
		this.activity.restartDialog = null;

		if (PageManager.findPage(ScreenType.PCLIST) != null) {
			PcListFragment f = (PcListFragment) PageManager.findPage(ScreenType.PCLIST);
			boolean przeminelo = false;
			String codeName = null;

			if (this.connectionId == null) {
				przeminelo = true;
			}
			// A codeName is passed only for a direct device selection, never for a pending
			// connection id.
			if (this.connectionId != null && this.activity.pendingConnectionId == null &&
				this.activity.selectedDevice != null && this.activity.selectedDevice.ssid != null) {
				codeName = this.activity.selectedDevice.ssid;
			}
			f.showDevices(this.entries, this.connectionId, przeminelo, this.relayOnly, codeName);
		}
	}
}
