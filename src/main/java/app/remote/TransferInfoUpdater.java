/*
 * Shows the data moved since a starting byte count. It reads rx plus tx bytes, subtracts
 * startBytes, and passes the result in KiB to the slide menu.
 */
package app.remote;

import com.rennezo.alrevel.ARC2;

import app.relay.AccountInfo;

public final class TransferInfoUpdater implements Runnable {
    public final ARC2 activity;
    public final long startBytes;

    public TransferInfoUpdater(ARC2 activity, long transferBytes) {
        this.activity = activity;
        this.startBytes = transferBytes;
    }

    @Override
    public final void run() {
        AccountInfo stats = RemoteSession.instance.getNetworkStats();
        if(stats != null) {
            // A negative result, meaning the counters are below the start value, is clamped to 0.
            // For example, 3072 bytes is shown as 3.0.
            long bytesUsed = stats.rxBytes + stats.txBytes - this.startBytes;
            if(bytesUsed < 0) {
                bytesUsed = 0;
            }

            activity.slideMenu.setConnectAnywhereTransferInfo(((float)bytesUsed / 1024f));
        }
    }
}
