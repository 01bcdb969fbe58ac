/*
 * Fills and shows an information panel with the app version, account, connected PC, subscription
 * limits, device id and live connection counters, mostly read from the RemoteSession singleton.
 * build swaps the activity's content view into the container, wires the back button and then
 * restores the visibility the panel had before. release fills the labels and makes the panel
 * visible. updateTimers refreshes the connection-time and data-usage labels and can be called
 * again while the panel stays shown. The back button hides the panel and reopens the main menu.
 */
package app.layouteditor;

import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.TrafficStats;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.fragment.app.UiHelpers;

import app.relay.AccountInfo;
import app.relay.DeviceInfo;
import app.relay.RelayClient3;
import app.remote.RemoteSession;
import app.util.StringUtils;

import com.rennezo.alrevel.R;

public final class InfoMenu extends Screen implements View.OnClickListener {
    public ImageView backButton = null;
    public TextView usernameView = null;
    public TextView versionView = null;
    public TextView pcNameView = null;
    public TextView connectionTimeView = null;
    public TextView mobileUsageView = null;
    public TextView subscriptionView = null;
    public TextView arcIdView = null;
    /**
     * Guards connectionTimeView and mobileUsageView, which release assigns and updateTimers reads.
     * Because of this, updateTimers either sees both assigned or returns early on a null.
     */
    public final Object lock = new Object();

    @Override
	public final ScreenType getType()
    {
        return ScreenType.INFO;
    }

    @Override
	public final void hide()
    {
        super.hide();

        view.setVisibility(ViewGroup.GONE);
        visible = false;
    }

    @Override
	public final boolean isShown()
    {
        return visible;
    }

    @Override
	public final void build()
    {
        // Captured before hide runs, because hide clears visible and the original state is needed
        // at the end to choose between release and hide.
        final boolean wasVisible = visible;

        // On a rebuild the old view is hidden and detached first, so that adding app.contentView
        // again does not meet a view that still has a parent, which addView rejects.
        if (view != null && app != null && container != null) {
            hide();
            container.removeView(view);
        }

        view = app.contentView;
        container.addView(view, new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.MATCH_PARENT,
                RelativeLayout.LayoutParams.MATCH_PARENT));

        backButton = (ImageView) view.findViewById(R.id.imageView_menu_header_back);
        TextView headerTextView = (TextView) view.findViewById(R.id.textView_menu_header_title);
        UiHelpers.setText(app.context, R.string.menu_information_title, headerTextView);
        backButton.setOnClickListener(this);

        // consume clicks on the header
        final LinearLayout header = (LinearLayout) view.findViewById(R.id.layout_menu_header);
        header.setOnClickListener(null);

        // Restores the earlier state. Because release also refills every value, a rebuilt panel
        // that was visible shows fresh data.
        if (wasVisible) {
            release();
        } else {
            hide();
        }
    }

    @Override
	public final void release()
    {
    	super.release();
        final DeviceInfo peer = RemoteSession.instance.session.peer;

        versionView = (TextView) view.findViewById(R.id.info_textView_arc_version_value);
        try {
            // The version name comes from the package manager. If the package lookup fails, the
            // stack trace is printed and the label keeps its previous text.
            final PackageInfo pinfo = app.getPackageManager().getPackageInfo(app.getPackageName(), 0);
            final String versionName = pinfo.versionName;
            versionView.setText(versionName);
        } catch (PackageManager.NameNotFoundException e1) {
            e1.printStackTrace();
        }

        usernameView = (TextView) view.findViewById(R.id.info_textView_username_value);
        pcNameView = (TextView) view.findViewById(R.id.info_textView_pcname_value);

        synchronized (lock) {
            connectionTimeView = (TextView) view.findViewById(R.id.info_textView_connectiontime_value);
            mobileUsageView = (TextView) view.findViewById(R.id.info_textView_mobilenetusage_value);
        }

        subscriptionView = (TextView) view.findViewById(R.id.info_textView_subscription_value);
        
        usernameView.setText(app.username);
        // Shows the peer's ssid only when a peer is known and the session is connected; otherwise
        // it shows the localized disconnected text.
        pcNameView.setText(peer != null && RemoteSession.instance.isConnected()
                ? peer.ssid
                : app.context.getResources().getString(R.string.disconnected));

        if (subscriptionView != null) {
        	final RemoteSession remote = RemoteSession.instance;
            final AccountInfo info = remote.getNetworkStats();
            if (info != null) {
                String planName = info.plan;
                
                // A status code of zero or more is formatted into the trial string and appended
                // after the plan name and the " - " separator. For example, code 5 puts 5 into the
                // trial label.
                final int authResult = remote.getStatusCode();
                if (authResult >= 0) {
                	final String trialLabel = app.context.getResources().getString(R.string.menu_information_arc_trial_days_left);
                	planName = StringUtils.concatWithSeparator(planName, " - ")
                			.append(String.format(trialLabel, authResult))
                			.toString();
                }
                
                subscriptionView.setText(planName);
            }
        }
        
        arcIdView = (TextView) view.findViewById(R.id.info_textView_arc_id_value);
        RemoteSession remote = RemoteSession.instance;
        arcIdView.setText(remote.getAndroidId());
        
        // The limits rows use the same account info. On a plus plan both containers are hidden;
        // otherwise they are shown and filled.
        if (subscriptionView != null) {
            final AccountInfo accountInfo = remote.getNetworkStats();
            if (accountInfo != null) {
                final LinearLayout dataContainer = (LinearLayout) view.findViewById(R.id.info_container_arc_max_cloud_transfer);
                final LinearLayout connectionsContainer = (LinearLayout) view.findViewById(R.id.info_container_arc_max_sim_connection);

                if (remote.session != null && remote.session.session != null && remote.session.session.plusPlan) {
                    if (dataContainer != null) {
                        dataContainer.setVisibility(ViewGroup.GONE);
                    }
                    if (connectionsContainer != null) {
                        connectionsContainer.setVisibility(ViewGroup.GONE);
                    }
                } else {
                    final TextView dataTextView = (TextView) view.findViewById(R.id.info_textView_arc_max_cloud_transfer_value);
                    final TextView connectionsTextView = (TextView) view.findViewById(R.id.info_textView_arc_max_sim_connections_value);

                    if (dataContainer != null) {
                        dataContainer.setVisibility(ViewGroup.VISIBLE);
                    }
                    if (connectionsContainer != null) {
                        connectionsContainer.setVisibility(ViewGroup.VISIBLE);
                    }

                    // Converts megabytes to gigabytes with float division: maxTransferMb 2048
                    // shows "2.00 GB", and 1536 shows "1.50 GB".
                    final float dataGB = accountInfo.maxTransferMb / 1024f;
                    dataTextView.setText(String.format("%.2f", dataGB)+" GB");
                    connectionsTextView.setText(String.format("%d", accountInfo.maxSimConnections));
                }
            }
        }
        
        updateTimers();

        remote.getNetworkType();
        
        // Visibility is set only after all labels are filled. bringToFront then places the panel
        // above the other children of its parent.
        view.setVisibility(ViewGroup.VISIBLE);
        visible = true;
        backButton.setEnabled(true);
        view.bringToFront();
    }
    
    public final void updateTimers()
    {
    	// Nothing is updated while the panel is hidden.
    	if (!visible) {
    		return;
    	}
    	
        synchronized (lock) {
            if (connectionTimeView == null || mobileUsageView == null) {
                return;
            }

            final RemoteSession remote = RemoteSession.instance;
            if (remote.isConnected()) {
                final RelayClient3 session = remote.session;
                // Elapsed time since the session timestamp. It is 0 when there is no transport,
                // which displays as 0:00:00.
                final long median_ms = session.transport != null ? System.currentTimeMillis() - session.timestamp : 0;
                final long total_secs = median_ms / 1000;
                // Splits the seconds into h:mm:ss: 3,725,000 ms gives 3725 s, shown as 1:02:05.
                // Hours are not wrapped, so 30 hours shows as 30:00:00.
                final long hours = (total_secs / 3600);
                final long minutes = (total_secs / 60) % 60;
                final long seconds = total_secs % 60;

                connectionTimeView.setText(String.format("%d:%02d:%02d", hours, minutes, seconds));
                // Updates the session's byte counters as a side effect: the totals for this uid
                // minus the baselines in rxBytesAtStart and txBytesAtStart. Only the received
                // count is displayed.
                remote.receivedBytes = (TrafficStats.getUidRxBytes(android.os.Process.myUid()) - remote.rxBytesAtStart);
                remote.transmittedBytes = (TrafficStats.getUidTxBytes(android.os.Process.myUid()) - remote.txBytesAtStart);

                // Whole mebibytes by integer division, so 5,000,000 bytes shows 4MB.
                final long mb = remote.receivedBytes / (1024 * 1024);
                mobileUsageView.setText(mb + "MB");
            } else {
                connectionTimeView.setText(app.context.getResources().getString(R.string.disconnected));
                mobileUsageView.setText(app.context.getResources().getString(R.string.disconnected));
            }
        }
    }

    @Override
	public final void onClick(View v)
    {
        // Any view other than the back button is ignored.
        if (v.getId() == backButton.getId()) {
            hide();
            app.setMenuVisible(true);
        }
    }
}
