/*
 * Runs one of many small UI and network jobs, picked by an integer action code, on whatever thread
 * posts it. Each branch casts target to the type that job needs. Several jobs come in pairs: a
 * background job posts a new TaskRunner with itself as target to the UI thread (7 to 6, 9 to 8, 11
 * to 10, 15 to 14). The follow-up then reaches the original object through target.target. Actions
 * 11 and 12 read and change the shared RelayClient3 held by RemoteSession while holding its lock.
 */
package app.dialog;

import android.app.Activity;
import android.util.Log;
import android.view.View;

import com.rennezo.alrevel.ExceptionReportManager;
import com.rennezo.alrevel.R;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.Socket;
import java.net.UnknownHostException;
import java.util.ArrayList;

import upnp.ProfileEntry;
import app.layouteditor.FavoritesScreen;
import app.layouteditor.LoginScreen;
import soap.ProtocolException;
import app.relay.DeviceInfo;
import app.relay.HeaderInfo;
import app.relay.ParamPacket;
import app.relay.RelayClient;
import app.relay.RelayClient3;
import app.relay.StringMessage;
import app.remote.CheckTask;
import app.remote.RemoteSession;
import app.alrevel.support.MultiTypeHolder;
import app.report.ReportAction;
import app.websocket.WebSocketClient;

/**
 * Runnable whose work is picked by an action code.
 */
public final class TaskRunner implements Runnable {
    /**
     * Codes 0 to 17 and 21 to 23 have their own branch; any other value, including 18 to 20, falls
     * to the default WebSocket disconnect.
     */
    public final int action;

    /**
     * Each branch casts this to its expected type, so an action paired with the wrong object
     * throws ClassCastException in run. For follow-up codes 6, 8, 10 and 14 it is the TaskRunner
     * that posted them.
     */
    public final Object target;

    public TaskRunner(int action, Object target) {
        this.action = action;
        this.target = target;
    }

    /**
     * The activity argument is not stored; this runner always takes action 16.
     */
    public TaskRunner(LayoutRefresher target, Activity activity) {
        this.action = 16;
        this.target = target;
    }

    /**
     * Used by action 12. It holds the lock on the shared RelayClient3 across both the connected
     * check and the removal. The device id comes from the dialog's contentView, and removal
     * happens only while a client exists and reports itself connected.
     */
    private void notifyListener() {
        RelayClient3
                remoteSession = RemoteSession.instance.session;
        DeviceInfo device = (DeviceInfo) ((RestartConnectionDialog) target).contentView;
        synchronized (remoteSession) {
            if (remoteSession.session != null && remoteSession.session.connected) {
                RelayClient client = remoteSession.session;
                if (client != null) {
                    client.removeDevice(device.id);
                }
            }
        }
    }

    /** Classful broadcast address of the network the given IPv4 octets belong to. */
    private static InetAddress broadcastAddress(String[] octets) throws UnknownHostException {
        int first = Integer.parseInt(octets[0]);
        if (first >= 1 && first <= 126) {
            return InetAddress.getByName(octets[0] + ".255.255.255");
        }
        if (first >= 128 && first <= 191) {
            return InetAddress.getByName(octets[0] + "." + octets[1] + ".255.255");
        }
        return InetAddress.getByName(octets[0] + "." + octets[1] + "." + octets[2] + ".255");
    }

    @Override
    public void run() {
        switch (action) {
            case 0: {
                // Action 0 closes the progress dialog first, then has its host refresh.
                ProgressDialogHelper holder = (ProgressDialogHelper) ((CheckTask) target).holder;
                holder.dialog.dismiss();
                holder.host.update();
                break;
            }
            case 1:
                // The connection dialog's cancel: it closes while still visible, so its cleanup
                // shows the PC list again, and the session ends.
                ((ConnectionDialog) target).dialog.dismiss();
                ((ConnectionDialog) target).activity.reconnect();
                break;
            case 2:
                // Action 2 re-enables the connect button.
                ConnectDialogListener connectDialogListener = (ConnectDialogListener) ((androidx.fragment.app.c_2) target).d;
                connectDialogListener.connectButton.setEnabled(true);
                break;
            case 3:
                ((ExceptionReportManager.ExceptionReportActivity) ((ReportAction) target).activity).finishAndRemoveTask();
                break;
            case 4: {
                CustomPortDialog portDialog = (CustomPortDialog) target;
                Activity context = portDialog.activity;
                // Action 4 stores a fresh holder on the dialog before the lookup, so its second
                // field can supply the local IP afterwards. The local IP is only written when an
                // external IP was found. The UI thread gets status 0 on success, 1 on
                // ProtocolException and 2 on NullPointerException.
                MultiTypeHolder gateway = portDialog.gateway = new MultiTypeHolder(14, false);
                try {
                    portDialog.externalIp = gateway.getExternalIp();
                    if (portDialog.externalIp != null) {
                        ProfileEntry entry = (ProfileEntry) portDialog.gateway.second;
                        portDialog.localIp = entry != null ? entry.info.ipAddress : null;
                    }
                    context.runOnUiThread(new UpnpStatusTask(this, 0));
                } catch (IOException e) {
                } catch (ProtocolException e) {
                    context.runOnUiThread(new UpnpStatusTask(this, 1));
                } catch (NullPointerException e) {
                    context.runOnUiThread(new UpnpStatusTask(this, 2));
                }
                break;
            }
            case 5:
                ((PortApplyTask) target).owner.apply();
                break;
            case 6:
                ((ExitAndErrorDialog) ((TaskRunner) target).target).activity.exit(true);
                break;
            case 7:
                ((ExitAndErrorDialog) target).activity.runOnUiThread(
                        new TaskRunner(6, this));
                break;
            case 8:
                ((WarningDialog) ((TaskRunner) target).target).activity.exit(true);
                break;
            case 9:
                ((WarningDialog) target).activity.runOnUiThread(new TaskRunner(8, this));
                break;
            case 10: {
                // Action 10 runs after action 11 reports a successful delete. It drops that entry
                // from the adapter and refreshes it. Once no items remain and the dialog view
                // exists, the list is hidden and the empty-list text is shown instead.
                RetryDialogListener retryListener = (RetryDialogListener) ((TaskRunner) target).target;
                PcListAdapter controller = retryListener.controller;
                HeaderInfo state = retryListener.state;
                SelectionDialog selectionDialog = (SelectionDialog) controller.listener;
                ArrayList items = controller.items;
                items.remove(state);
                controller.notifyDataSetChanged();
                if (items.size() == 0) {
                    View anchorView = selectionDialog.anchorView;
                    if (anchorView != null) {
                        anchorView.findViewById(R.id.listView_exported_layouts).setVisibility(View.GONE);
                        selectionDialog.anchorView.findViewById(R.id.textView_exported_layouts_menu_none).setVisibility(View.VISIBLE);
                    }
                }
                break;
            }
            case 11: {
                RelayClient3
                        remoteSession1 = RemoteSession.instance.session;
                // Action 11 deletes the layout named by the entry's subtitle under the session
                // lock. The result is -1 when there is no client, so only a 0 from deleteLayout
                // updates the list.
                String layoutName = ((RetryDialogListener) target).state.subtitle;
                int ret;
                synchronized (remoteSession1) {
                    RelayClient client = remoteSession1.session;
                    ret = client != null ? client.deleteLayout(layoutName) : -1;
                }
                if (ret == 0) {
                    ((RetryDialogListener) target).host.runOnUiThread(
                            new TaskRunner(10, this));
                }
                break;
            }
            case 12:
                // Action 12 removes the device from the connected relay session.
                notifyListener();
                break;
            case 13:
                ((RestartConnectionDialog) target).host.reconnect();
                break;
            case 14:
                ((MenuClickHandler) ((TaskRunner) target).target).context.update();
                break;
            case 15:
                // Action 15 sends a parameter packet built from byte 0 after a 500 ms pause. An
                // interrupt during the pause is only printed, and the send still happens.
                ParamPacket packet = new ParamPacket((byte) 0);
                try {
                    Thread.sleep(500);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }

                RemoteSession.instance.sendCommand(packet);

                ((MenuClickHandler) target).context.runOnUiThread(new TaskRunner(14, this));
                break;
            case 16:
                LayoutRefresher updater = (LayoutRefresher) target;
                // Action 16 empties the refresher's item list.
                updater.items.clear();
                break;
            case 17: {
                // Action 17 sends Wake-on-LAN packets to the PC's private host and, when one is
                // set, to a second address read from the firmware field.
                PcContextMenu menu = (PcContextMenu) target;
                DeviceInfo device = menu.pc;
                String address = device.privateHost;
                String altAddress = device.firmware;
                // drop the port part
                if (address != null && address.contains(":")) {
                    address = address.substring(0, address.indexOf(":"));
                }
                if (altAddress != null && altAddress.contains(":")) {
                    altAddress = altAddress.substring(0, altAddress.indexOf(":"));
                }
                // Nothing is sent when there is no private host.
                if (address != null) {
                    String[] octets = address.split("\\.");
                    String mac = device.serial;
                    byte[] macBytes = new byte[6];
                    // A colon-separated MAC such as AA:BB:CC:DD:EE:FF is read two hex digits at i
                    // = 0, 3, ..., 15. A bare form such as AABBCCDDEEFF is read at every second
                    // character.
                    if (mac.contains(":")) {
                        int index = 0;
                        for (int i = 0; i < mac.length(); i += 3) {
                            macBytes[index] = (byte) Integer.parseInt(mac.substring(i, i + 2), 16);
                            index++;
                        }
                    } else {
                        for (int i = 0; i < mac.length(); i += 2) {
                            macBytes[i / 2] = (byte) Integer.parseInt(mac.substring(i, i + 2), 16);
                        }
                    }
                    DatagramSocket socket = null;
                    try {
                        socket = new DatagramSocket();
                        InetAddress broadcast = broadcastAddress(octets);
                        InetAddress altBroadcast = altAddress != null ? broadcastAddress(altAddress.split("\\.")) : null;
                        // Wake-on-LAN magic packet: six 0xFF bytes, then the MAC address 16 times
                        byte[] magicPacket = new byte[102];
                        for (int i = 0; i < 6; i++) {
                            magicPacket[i] = -1;
                        }
                        // The header takes 6 bytes and 16 copies of the MAC take 96, so the offset
                        // ends at 102 and fills the packet exactly.
                        int offset = 6;
                        for (int i = 0; i < 16; i++) {
                            System.arraycopy(macBytes, 0, magicPacket, offset, 6);
                            offset += 6;
                        }
                        // Without a second address, the direct and host packets both go to the
                        // private host, so it receives two copies each round.
                        InetAddress directAddress = InetAddress.getByName(altAddress == null ? address : altAddress);
                        InetAddress hostAddress = InetAddress.getByName(address);
                        // Every packet goes to UDP port 9, the port commonly used for Wake-on-LAN.
                        DatagramPacket broadcastPacket = new DatagramPacket(magicPacket, 102, broadcast, 9);
                        DatagramPacket directPacket = new DatagramPacket(magicPacket, 102, directAddress, 9);
                        DatagramPacket hostPacket = new DatagramPacket(magicPacket, 102, hostAddress, 9);
                        DatagramPacket altBroadcastPacket = altBroadcast != null
                                ? new DatagramPacket(magicPacket, 102, altBroadcast, 9)
                                : null;
                        // The packets are sent in ten rounds, with 20 ms after each send and 50 ms
                        // more per round. A round with all four packets takes about 130 ms, so a
                        // full run takes about 1.3 s.
                        for (int i = 0; i < 10; i++) {
                            socket.send(broadcastPacket);
                            Thread.sleep(20L);
                            socket.send(directPacket);
                            Thread.sleep(20L);
                            socket.send(hostPacket);
                            Thread.sleep(20L);
                            if (altBroadcastPacket != null) {
                                socket.send(altBroadcastPacket);
                                Thread.sleep(20L);
                            }
                            Thread.sleep(50L);
                        }
                    } catch (IOException | InterruptedException | NumberFormatException | ArrayIndexOutOfBoundsException e) {
                        e.printStackTrace();
                    }
                    // Runs after the catch, so the socket is closed even when a caught exception
                    // ends sending early.
                    if (socket != null) {
                        socket.close();
                    }
                }
                break;
            }
            case 21:
                // Action 21 reloads the list with 1 when games is checked and 0 when apps is. The
                // games toggle wins if both are checked, and nothing happens if neither is.
                FavoritesScreen screen = (FavoritesScreen) target;
                if (screen.gamesToggle.isChecked())
                    screen.updateList(1);
                else if (screen.appsToggle.isChecked())
                    screen.updateList(0);
                break;
            case 22:
                // Action 22 sends a string message on the current session.
                RemoteSession.instance.sendCommand((StringMessage) target);
                break;
            case 23:
                LoginScreen loginScreen = (LoginScreen) target;
                // Action 23 passes the trimmed username and password to the login listener.
                loginScreen.listener.onLogin(loginScreen.usernameField.getText().toString().trim(),
                        loginScreen.passwordField.getText().toString().trim());
                break;
            default: {
                // The listener is read before the field is cleared, so an IOException from close
                // can still be passed to it as a RelayClient. The socket field is cleared only
                // when close succeeds.
                WebSocketClient client = (WebSocketClient) target;
                Object listener = client.listener;
                try {
                    client.listener = null;
                    Socket socket = client.socket;
                    if (socket != null) {
                        socket.close();
                    }
                    Log.d("WebSocketClient", "disconnected");
                    client.socket = null;
                } catch (IOException e) {
                    Log.d("WebSocketClient", "Error while disconnecting", e);
                    if (listener != null) {
                        ((RelayClient) listener).onError(e);
                    }
                }
                break;
            }
        }
    }
}
