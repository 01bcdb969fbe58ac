/*
 * Drives the connect-by-id dialog. The connect view builds a queue of connection modes from the
 * account quota and saved settings, then probes the typed id. On a free answer it hands the target
 * to a worker thread. Cancel and back dismiss the dialog, and the settings view opens
 * SettingsDialog. Results leave through shared fields: insufficientData and sessionId on the
 * activity, and the ConnectQueue connector. Dismissal unregisters the dialog and hides the
 * optional ConnectionDialog listener.
 */
package app.dialog;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.fragment.app.c_2;

import com.rennezo.alrevel.ARC2;

import java.util.ArrayList;

import app.remote.AppHolder;
import app.remote.ConnectQueue;
import app.remote.PrefsStore;
import app.remote.RemoteSession;
import app.relay.AccountInfo;
import app.relay.Counter;
import app.relay.DeviceInfo;

public class ConnectDialogListener implements DialogInterface.OnKeyListener,
                                              DialogInterface.OnDismissListener,
                                              View.OnClickListener
{
    public AlertDialog dialog = null;
    public View dialogView;
    public TextView connectButton;
    public TextView cancelButton;
    public TextView settingsButton;
    public EditText inputField;
    public ARC2 activity;
    public ConnectionDialog listener;
    public ConnectQueue connector;

    public void dismissDialog()
    {
        dialog.dismiss();
    }


    // Handles the connect, cancel and settings buttons
    @Override
    public void onClick(View view)
    {
        if(view.getId() == connectButton.getId()) {
            final RemoteSession remote = RemoteSession.instance;
            AccountInfo nwInfo = remote.getNetworkStats();
            activity.syncState();
            long usedBytes = activity.usedBytes;
            // maxFree is the first numeric suffix tried on a busy id, and connectTimeout caps how
            // high it may go. Free or unnamed plans get cap 1, so no suffix is tried. Premium Home
            // and Pro Commercial get cap 2. Any other plan gets cap 4.
            int maxFree = 2;
            long kbLimit;
            int connectTimeout;
            if (nwInfo != null)
            {
                kbLimit = nwInfo.maxTransferMb + nwInfo.extraLimit;
                if (nwInfo.plan == null || nwInfo.plan.equals("Free")) connectTimeout = 1;
                else if (nwInfo.plan.equals("Premium Home") || nwInfo.plan.equals("Pro Commercial"))
                    connectTimeout = 2;
                else connectTimeout = 4;
            }
            else
            {
                // With no stats the limit is 0, which makes quotaOk false below and marks the
                // activity as short of data.
                connectTimeout = 1;
                kbLimit = 0L;
            }

            PrefsStore prefs = AppHolder.settings;
            remote.session.setOption("preferredrelay", prefs.getString(33));
            if (prefs.getBoolean(40)) remote.session.setOption("localPort", String.valueOf(prefs.getInt(41)));
            else remote.session.setOption("localPort", "0");
            // The quota holds only for a positive limit with usage strictly below it. For example,
            // limit 500 with 500 used fails.
            boolean quotaOk = kbLimit > 0 && usedBytes < kbLimit;
            activity.insufficientData = false;
            if (!quotaOk) activity.insufficientData = true;

            DeviceInfo target = new DeviceInfo();
            target.mac = inputField.getText().toString();

            boolean isUsb = !(prefs.getBoolean(32) && quotaOk);
            // An empty id is skipped here, before getBytes()[0] is read.
            if (!remote.ready && quotaOk && !target.mac.isEmpty() && target.mac.getBytes()[0] == 43) {
                isUsb = false; // ID starting with '+'
            }
            // Mode 0 is queued only when isUsb holds and the activity allows wifi or mobile. Mode
            // 1 is queued only when the quota holds. If neither applies, the queue is empty.
            ArrayList mode = new ArrayList();
            if (isUsb) {
                if (activity.wifiAllowed || activity.mobileAllowed) mode.add(0);
            }
            if (quotaOk) mode.add(1);
            int modeCount = mode.size();

            // queue is a separate copy of pending, so consuming it leaves pending intact for the
            // reset on success.
            connector.pending = new ArrayList(mode);
            connector.queue = new ArrayList(connector.pending);
            connector.retryCount = 0;
            final Counter counter = new Counter();
            // isPeerBusy fills counter.count. It is reset to -1 before each probe, and only a
            // value of 200 counts as an answer below.
            counter.count = -1;
            // Only 14-character ids are handled. Any other length does nothing, with no probe,
            // worker or error dialog.
            if (target.mac.length() == 14) {
                boolean needspass = false;
                if (target.mac.length() == 14) {
                    final String original = new String(target.mac);
                    needspass = remote.session.isPeerBusy(target.mac, counter); // only probe if 14 value
                    // While the probe answers 200 and reports busy, the loop retries with the base
                    // 14 characters plus maxFree, raising it each time. With cap 4 it tries id2,
                    // id3 and id4, then stops. A non-200 reply restores the typed id.
                    while (counter.count == 200 && needspass && maxFree <= connectTimeout) {
                        counter.count = -1;
                        target.mac = target.mac.substring(0, 14);
                        target.mac = target.mac + maxFree;
                        needspass = RemoteSession.instance.session.isPeerBusy(target.mac, counter);
                        if (counter.count != 200) break;
                        if (needspass) maxFree++;

                    }
                    if (counter.count != 200) target.mac = original;
                }
                final String realSession;
                // A suffixed id keeps only its 14-character base as ssid and session id, while
                // target.mac keeps the suffix.
                if (target.mac.length() > 14) {
                    realSession = target.mac.substring(0, 14);
                    target.ssid = new String(realSession);
                } else {
                    realSession = target.mac;
                    target.ssid = target.mac; // just mac
                }
                // The worker starts only if the last probe answered 200 and reported free.
                // Otherwise the error dialog receives counter.count, which is still -1 if the
                // probe left it unset.
                if (counter.count == 200 && !needspass)  // we have session, connect on first queue
                {
                    // Disabling the button prevents a second connect from being started while the
                    // worker runs.
                    connectButton.setEnabled(false);
                    connector.target = target;
                    connector.index = 8000;
                    connector.flag = true;
                    connector.queue = new ArrayList(connector.pending);
                    connector.retryCount = 0;
                    if (target.mac.length() > 14) {
                        activity.sessionId = new String(realSession);
                    } else {
                        activity.sessionId = new String(target.mac);
                    }
                    Thread workerThread = new Thread(new c_2(this, target, 12, false));
                    workerThread.start();
                } else {
                    new ExitAndErrorDialog(activity, counter.count);
                }
            }
        }
        else if (view.getId() == cancelButton.getId())
        {
            dismissDialog();
        }
        else if (view.getId() == settingsButton.getId())
        {
            new SettingsDialog(activity);
        }
    }

    @Override
    public void onDismiss(DialogInterface dialog)
    {
        // removeDialog gets the stored dialog, not the parameter. The view and listener references
        // are dropped after the optional hide.
        activity.removeDialog(this.dialog);
        if (listener != null) listener.hide();
        listener = null;
        dialogView = null;
    }

    @Override
    public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event)
    {
        // Back both dismisses and is consumed. Every other key returns false.
        if(keyCode == KeyEvent.KEYCODE_BACK)
        {
            dismissDialog();
            return true;
        }
        return false;
    }
}
