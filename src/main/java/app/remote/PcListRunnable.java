/*
 * When run, closes the login page and fills the PC list page with the device list, the selected id
 * and related options. The login page is disposed even if no PC list page exists, and in that case
 * nothing is shown.
 */
package app.remote;

import app.layouteditor.PageManager;
import app.layouteditor.PcListFragment;
import app.layouteditor.ScreenType;

import java.util.ArrayList;

public final class PcListRunnable implements Runnable {
    public final String pcName;
    public final String id;
    public final boolean flag;
    public final ArrayList items;
	public final int kind;

    public PcListRunnable(ArrayList items, String id, boolean flag, String pcName, int kind) {
        this.kind = kind;
		// Every kind sets the same fields, so kind only matters once it is stored for run.
		switch (kind) {
		case 1:
			this.pcName = pcName;
			// id is copied into a new String; null stays null.
			this.id = id != null ? new String(id) : null;
			this.flag = flag;
			this.items = items;
			return;
		default:
			this.pcName = pcName;
			this.id = id != null ? new String(id) : null;
			this.flag = flag;
			this.items = items;
			return;
		}
    }

    @Override // java.lang.Runnable
    public final void run() {
        switch (kind) {
		case 0:
		{
			PageManager.disposePage(ScreenType.LOGIN);
			if (PageManager.findPage(ScreenType.PCLIST) != null) {
				PcListFragment fragment = (PcListFragment) PageManager.findPage(ScreenType.PCLIST);
				String selectedId = this.id;
				// noId tells showDevices that no selection was given: an id of null gives true,
				// and an id of "5" gives false.
				boolean noId = false;
				if (selectedId == null) {
					noId = true;
				}
				fragment.showDevices(items, selectedId, noId, flag, pcName);
			}
		}
		return;
		
		default:
		{
			PageManager.disposePage(ScreenType.LOGIN);
			if (PageManager.findPage(ScreenType.PCLIST) != null) {
				PcListFragment fragment = (PcListFragment) PageManager.findPage(ScreenType.PCLIST);
				String selectedId = this.id;
				boolean noId = false;
				if (selectedId == null) {
					noId = true;
				}
				fragment.showDevices(items, selectedId, noId, flag, pcName);
			}
		}
		return;
		}
    }
}
