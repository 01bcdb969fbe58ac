/*
 * Keeps a single shared refresher for a panel view and throttles its background refresh. refresh
 * starts a TaskRunner thread only while the panel is hidden, and at most once every 60 seconds.
 * While the panel is showing, it is brought to the front instead. The close button hides the panel
 * again.
 */
package app.dialog;

import android.view.View;
import android.widget.ImageView;

import com.rennezo.alrevel.ARC2;

import java.util.ArrayList;

public final class LayoutRefresher implements View.OnClickListener
{
   public static LayoutRefresher instance;
   public ARC2 activity;
   public View panel;
   public ImageView closeButton;
   public String statusText;
   public String infoText;
   public long lastRefresh;
   public ArrayList items;

    /**
     * Synchronized so that concurrent first calls create only one instance. activity and panel
     * start null and must be set before refresh is called.
     */
    public static synchronized LayoutRefresher getInstance() {
        LayoutRefresher result = LayoutRefresher.instance;
        if (result == null) {
            LayoutRefresher refresher = new LayoutRefresher();
            refresher.activity = null;
            refresher.panel = null;
            refresher.closeButton = null;
            refresher.statusText = "";
            refresher.infoText = "";
            refresher.lastRefresh = 0;
            refresher.items = new ArrayList();
            result = LayoutRefresher.instance = refresher;
        }
        return result;
    }

    public final void refresh() {
        // 8 is View.GONE. Times are whole seconds, and lastRefresh 0 means never, so the first
        // call always runs. For example, with last 1000, now 1059 returns early and now 1060
        // refreshes.
        if (this.panel.getVisibility() == 8) {
            long now = System.currentTimeMillis() / 1000;
            long last = this.lastRefresh;
            // refresh at most once a minute
            if (last != 0 && now - last < 60) {
                return;
            }
            this.lastRefresh = now;
            ARC2 activity = this.activity;
            new Thread(new TaskRunner(this, activity)).start();
            return;
        }
        this.panel.bringToFront();
    }

    @Override
    public final void onClick(View view) {
        if (view.getId() == this.closeButton.getId()) {
            this.panel.setVisibility(View.GONE);
        }
    }

}
