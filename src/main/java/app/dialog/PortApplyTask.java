/*
 * Runs on a worker thread to create or remove a router port mapping through a CustomPortDialog's
 * gateway. Mode 0 comes from OK: it may delete the old mapping, then tries successive ports,
 * stores the accepted one, and always posts TaskRunner mode 5 to the UI thread. Any other mode
 * comes from the UPnP switch: it may start TaskRunner mode 4, then either maps the port with the
 * same search or deletes it. It posts no completion.
 */
package app.dialog;

import android.app.Activity;
import android.widget.CompoundButton;

import java.io.IOException;

import soap.ProtocolException;
import app.remote.AppHolder;
import app.alrevel.support.MultiTypeHolder;

public final class PortApplyTask implements Runnable
{
   /**
    * The meaning depends on the caller. From OK, port is the old stored port and previousPort is
    * the newly entered one. From the switch, port is the entered value and previousPort is the
    * stored one.
    */
   public final int port;
   public final int previousPort;
   public final int mode;
   public final CustomPortDialog owner;

    public PortApplyTask(CustomPortDialog customPortDialog, int port, int previousPort, int mode) {
        this.mode = mode;
        this.owner = customPortDialog;
        this.port = port;
        this.previousPort = previousPort;
    }

    @Override
    public final void run() {
        if (mode == 0) {
            int targetPort = previousPort;
            Activity activity = this.owner.activity;
            try {
                // The old mapping is deleted only when UPnP is on and the old port is nonzero and
                // differs from the new one. Any failure here is swallowed, and the add loop still
                // runs.
                if (this.owner.upnpSwitch.isChecked()) {
                    int i = this.port;
                    if (!(i == 0 || i == targetPort)) {
                        this.owner.gateway.deletePortMapping(this.owner.externalIp, i);
                    }
                }
            } catch (IOException unused) {
            } catch (ProtocolException e) {
                e.toString();
            } catch (NullPointerException e2) {
                e2.toString();
            }
            // try up to 100 consecutive ports until a mapping is accepted
            int i2 = 0;
            while (i2 < 100) {
                try {
                    MultiTypeHolder gateway = this.owner.gateway;
                    // A rejected port moves up by one, and the new number is posted through g_2
                    // mode 7. For example, if 5000 and 5001 are refused and 5002 is accepted, 5001
                    // and 5002 are posted and 5002 is stored.
                    if (!gateway.addPortMapping(this.owner.externalIp, targetPort, MultiTypeHolder.getHostName(), targetPort)) {
                        targetPort++;
                        activity.runOnUiThread(new com.google.android.material.datepicker.g_2(this, targetPort, 7));
                        i2++;
                        continue;
                    }
                    AppHolder.settings.setInt(41, targetPort);
                } catch (IOException unused2) {
                } catch (ProtocolException e3) {
                    e3.toString();
                } catch (NullPointerException e4) {
                    e4.toString();
                }
                // Reached after a success or after any caught exception. A null gateway or an I/O
                // error therefore ends the search after one attempt.
                break;
            }
            // Posted whatever the outcome, including when all 100 attempts were refused.
            activity.runOnUiThread(new TaskRunner(5, this));
        } else {
            CustomPortDialog dialog = this.owner;
            CompoundButton switchCompat = dialog.upnpSwitch;
            // A checked switch with no gateway yet starts TaskRunner mode 4 on its own thread.
            // This pass does not wait for it.
            if (switchCompat.isChecked()) {
                if (dialog.gateway == null) {
                    new Thread(new TaskRunner(4, dialog)).start();
                }
            }
            if (dialog.externalIp != null && dialog.localIp != null) {
                int port = this.port;
                // Port 0 means OK was disabled when the switch was clicked, so nothing is mapped
                // or deleted.
                if (port != 0) {
                    MultiTypeHolder.getHostName();
                    if (switchCompat.isChecked()) {
                        try {
                            int oldPort = this.previousPort;
                            if (oldPort != 0 && oldPort != port) {
                                dialog.gateway.deletePortMapping(dialog.externalIp, oldPort);
                            }
                        } catch (IOException unused3) {
                        } catch (ProtocolException e5) {
                            e5.toString();
                        } catch (NullPointerException e6) {
                            e6.toString();
                        }
                        // Same 100-port search as mode 0, except that each step posts g_2 mode 9.
                        // A success returns right after storing the port, an I/O error stops the
                        // search, and other errors return.
                        for (int i6 = 0; i6 < 100; i6++) {
                            try {
                                MultiTypeHolder gateway = dialog.gateway;
                                if (gateway.addPortMapping(dialog.externalIp, port, MultiTypeHolder.getHostName(), port)) {
                                    AppHolder.settings.setInt(41, port);
                                    return;
                                }
                                port++;
                                dialog.activity.runOnUiThread(new com.google.android.material.datepicker.g_2(this, port, 9));
                            } catch (IOException unused4) {
                                break;
                            } catch (ProtocolException e7) {
                                e7.toString();
                                return;
                            } catch (NullPointerException e8) {
                                e8.toString();
                                return;
                            }
                        }
                        return;
                    }
                    // With UPnP switched off, the mapping for the entered port is removed, and any
                    // error is ignored.
                    try {
                        dialog.gateway.deletePortMapping(dialog.externalIp, port);
                    } catch (IOException unused5) {
                    } catch (ProtocolException e9) {
                        e9.toString();
                    } catch (NullPointerException e10) {
                        e10.toString();
                    }
                }
            }
        }
    }

}
