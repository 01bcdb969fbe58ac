/*
 * Handles a connection state change by checking screens in priority order: an active stream
 * decoder first, then the reconnect page, then the PC list, then the login page. Only the first
 * match is handled, and if none matches nothing happens. The work is either posted to the host
 * activity's UI thread or run on new threads through ClientTask variants 0 to 2.
 */
package app.remote;

import android.view.View;

import com.rennezo.alrevel.ARC2;
import com.rennezo.alrevel.R;

import app.layouteditor.LoginScreen;
import app.layouteditor.PageManager;
import app.layouteditor.PcListFragment;
import app.layouteditor.ScreenType;
import remote.display.CanvasHolder;

public final class ConnectStateRunnable implements Runnable {
    public final int flag;
    public final ARC2 hostActivity;
    public final int pageNum;
    public final ARC2 backupActivity;

    public ConnectStateRunnable(ARC2 hostActivity, boolean flag, int pageNum, ARC2 backupActivity) {
        this.hostActivity = hostActivity;
        this.backupActivity = backupActivity;
        // The boolean is kept as 1 or 0 so it can be passed as an int to onConnectError.
        this.flag = flag ? 1 : 0;
        this.pageNum = pageNum;
    }

    @Override // java.lang.Runnable
    public final void run() {
        if (CanvasHolder.streamView.decoder != null) {
            System.out.getClass();
            // With a live decoder, task 0 runs on the UI thread and task 1 on its own thread, so
            // the order they finish in is not fixed.
            this.hostActivity.runOnUiThread(new ClientTask(this, 0));
            new Thread(new ClientTask(this, 1)).start();
            return;
        } else if (PageManager.findPage(ScreenType.RECONNECT) != null && PageManager.isPageActive(ScreenType.RECONNECT)) {
            System.out.getClass();
            // The pending reconnect is cleared before the page is disposed and task 2 starts.
            this.hostActivity.pendingReconnect = null;
            PageManager.disposePage(ScreenType.RECONNECT);
            new Thread(new ClientTask(this, 2)).start();
            return;
        } else if (PageManager.findPage(ScreenType.PCLIST) != null && PageManager.isPageActive(ScreenType.PCLIST)) {
            System.out.getClass();
            ((PcListFragment) PageManager.findPage(ScreenType.PCLIST)).onConnectError(this.flag, this.pageNum);
            return;
        } else if (PageManager.findPage(ScreenType.LOGIN) == null || !PageManager.isPageActive(ScreenType.LOGIN)) {
            return;
        } else {
            System.out.getClass();
            LoginScreen loginScreen = (LoginScreen) PageManager.findPage(ScreenType.LOGIN);
            // Both layouts are looked up again; if either is missing, visibility is left
            // unchanged.
            loginScreen.mainLayout = loginScreen.view.findViewById(R.id.LoginLayoutMain);
            loginScreen.miniLayout = loginScreen.view.findViewById(R.id.LoginLayoutMini);
			if((loginScreen.mainLayout != null) && (loginScreen.miniLayout != null))
			{
				loginScreen.mainLayout.setVisibility(View.VISIBLE);
				loginScreen.miniLayout.setVisibility(View.GONE);
			}
            return;
        }
    }
}
