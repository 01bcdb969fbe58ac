/*
 * Shows the remote-PC list as a screen: it wires views from the activity's shared layout, turns a
 * received device list into the rows shown, filters them by group tags and search text, and starts
 * connections. showDevices and updateDevices store the full list in pcList, copy the standalone
 * entries into devices, and derive groups from each device's semicolon-separated hostname field.
 * applyFilter then picks the adapter source. A row click runs checkConnectable, then connectTo,
 * which builds a ConnectQueue of modes; onConnectError advances that queue or shows an error. The
 * static scroll positions and groupsLoaded persist across instances, and lock serializes adapter
 * swaps with refresh.
 */
package app.layouteditor;

import android.app.AlertDialog;
import android.content.res.Configuration;
import android.graphics.drawable.ColorDrawable;
import android.os.SystemClock;
import android.text.Html;
import android.text.InputFilter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Adapter;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.fragment.app.UiHelpers;

import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.rennezo.alrevel.ARC2;
import com.rennezo.alrevel.R;

import java.util.ArrayList;
import java.util.Arrays;

import app.dialog.ConnectDialogListener;
import app.dialog.ConnectionDialog;
import app.dialog.DialogActionHandler;
import app.dialog.ExitAndErrorDialog;
import app.dialog.FieldValidationWatcher;
import app.dialog.LayoutRefresher;
import app.dialog.MenuAdapter;
import app.dialog.MultiListAdapter;
import app.dialog.PcContextMenu;
import app.dialog.PcListAdapter;
import app.dialog.UserMenuEntry;
import app.relay.AccountInfo;
import app.relay.Counter;
import app.relay.DeviceInfo;
import app.relay.RelayClient;
import app.relay.RelayClient3;
import app.remote.AppHolder;
import app.remote.ConnectQueue;
import app.remote.PrefsStore;
import app.remote.RemoteSession;
import app.remote.TransportTask;
import app.sheet.MenuDialog;
import app.sheet.SheetCallback;
import app.util.StringUtils;
import app.widget.VoiceChatSession;

public final class PcListFragment extends Screen implements
    AdapterView.OnItemClickListener,
    AdapterView.OnItemLongClickListener,
    View.OnClickListener {

  /**
   * First visible row of the unfiltered list. connectTo saves it and it is restored after each
   * adapter rebuild while filteredDevices is null.
   */
  public static int listScrollPos;

  /**
   * Counterpart of listScrollPos, used while a group or search filter is active, so each view
   * keeps its own scroll position.
   */
  public static int filteredScrollPos;

  /**
   * Once true, showDevices stops rebuilding groups from scratch unless it is called with
   * autoConnect and the group list is empty. This keeps group selections across calls.
   */
  public static boolean groupsLoaded;

  public ListView pcListView;

  public ImageView groupsShowImage;

  public TextView groupsDropdownText;

  public ListView groupsMenuList;

  public RelativeLayout userMenuLayout;

  public TextView onlineHelpText;

  public TextView userNameText;

  public TextView subscriptionText;

  public Button connectionIdButton;

  public ImageView infoBarImage;

  public EditText searchEdit;

  private AdapterRefreshWatcher searchWatcher;

  public PcListAdapter adapter;

  /**
   * Full list as last received, including entries whose connection field points at another
   * device's imsi. Session counting and connection resolution search this list, not devices.
   */
  public ArrayList pcList;

  /**
   * Copies of the pcList entries whose connection is null or "NA". This is the adapter's source
   * whenever no filter is active.
   */
  public ArrayList devices = new ArrayList();

  /**
   * Group entries reuse LoginCredentials: username holds the group name and rememberPassword marks
   * it as selected. The groups menu adapter holds this same list object, so it is only ever
   * cleared and refilled in place.
   */
  public ArrayList groups = new ArrayList();

  /**
   * Null means no filter is active. When non-null it holds the matching device copies, and it
   * decides which scroll position is saved and restored.
   */
  public ArrayList filteredDevices;

  public ConnectDialogListener connectionIdDialog;

  public PcContextMenu deviceMenu;

  public ConnectionDialog connectSession;

  /**
   * Mode queue for the connection started from the list. onConnectError dequeues from it when the
   * list's connection dialog reports an error.
   */
  public ConnectQueue retrySession;

  public long lastSyncTime;

  public long lastUserMenuTime;

  public long lastItemClickTime;

  /**
   * Held by refresh and by the adapter swaps in updateDevices and showDevices. Java monitors are
   * reentrant, so refresh calling updateDevices under the lock does not block.
   */
  public Object lock = new Object();

  @Override
  public final ScreenType getType() {
    return ScreenType.PCLIST;
  }

  @Override
  public final void hide() {
    // Only the context menu and the connection ID dialog are closed here. A running connectSession
    // is left in place.
    this.view.setVisibility(View.GONE);
    PcContextMenu deviceMenu = this.deviceMenu;
    if (deviceMenu != null) {
      deviceMenu.sheet.dismiss();
      this.deviceMenu = null;
    }
    visible = false;
    ConnectDialogListener connectDialogListener = this.connectionIdDialog;
    if (connectDialogListener != null) {
      connectDialogListener.dismissDialog();
      this.connectionIdDialog = null;
    }
  }

  @Override
  public final void attach(ARC2 remoteActivity, ViewGroup viewGroup) {
    this.app = remoteActivity;
    this.container = viewGroup;
    // visible is cleared before build, so build sees a hidden screen and hides again instead of
    // calling showDevices.
    visible = false;
    build();
    hide();
  }

  @Override
  public final boolean isShown() {
    return visible;
  }

  @Override
  public final void build() {
    // Captured before hide() resets the flag. A screen that was showing is redrawn through
    // showDevices at the end of the method.
    boolean checkContextMenu = visible;
    if (this.view != null && this.app != null && this.container != null) {
      hide();
      this.container.removeView(this.view);
    }
    // The activity keeps one preinflated layout, so rebuilding detaches this view from the
    // container and then re-adds the same layout.
    this.view = this.app.pcListLayout;
    this.container.addView(this.view, new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT));
    this.userNameText = (TextView) this.view.findViewById(R.id.textView_pclist_user_name);
    this.infoBarImage = (ImageView) this.view.findViewById(R.id.imageView_pclist_info_bar);
    this.userMenuLayout = (RelativeLayout) this.view.findViewById(R.id.layout_pclist_usermenu);
    this.connectionIdButton = (Button) this.view.findViewById(R.id.button_pc_list_use_connectionid);
    this.subscriptionText = (TextView) this.view.findViewById(R.id.textView_pclist_user_subscription);
    this.groupsShowImage = (ImageView) this.view.findViewById(R.id.image_pc_list_groups_show);
    this.groupsDropdownText = (TextView) this.view.findViewById(R.id.listView_pclist_groups_dropdown_text);
    this.groupsMenuList = (ListView) this.view.findViewById(R.id.listView_pclist_groups_menu_items);
    if (this.groupsMenuList != null) {
      ARC2 remoteActivity = this.app;
      ArrayList arrayList = this.groups;
      // The adapter gets the groups list object itself, which is why later code clears and refills
      // groups rather than replacing it.
      MultiListAdapter multiListAdapter = new MultiListAdapter(5);
      multiListAdapter.context = remoteActivity;
      multiListAdapter.items = arrayList;
      LayoutInflater from = (LayoutInflater) remoteActivity.getSystemService("layout_inflater");
      this.groupsMenuList.setAdapter(multiListAdapter);
      this.groupsMenuList.setOnItemClickListener(this);
    }
    this.searchEdit = (EditText) this.view.findViewById(R.id.listView_pclist_search_edit);
    // The search field may be the same view object across rebuilds, so the old watcher is removed
    // first to avoid filtering twice per keystroke.
    if (this.searchWatcher != null) {
      this.searchEdit.removeTextChangedListener(this.searchWatcher);
    }
    this.searchWatcher = new AdapterRefreshWatcher(this, this);
    this.searchEdit.addTextChangedListener(this.searchWatcher);
    this.infoBarImage.setOnClickListener(this);
    this.groupsShowImage.setOnClickListener(this);
    this.groupsDropdownText.setOnClickListener(this);
    this.userMenuLayout.setOnClickListener(this);
    this.connectionIdButton.setOnClickListener(this);
    this.pcListView = (ListView) this.view.findViewById(R.id.listView_pclist);
    this.pcListView.setOnTouchListener(new VoiceChatSession(1, this));
    ARC2 remoteActivity2 = this.app;
    TextView textView = (TextView) this.view.findViewById(R.id.textView_pclist_no_pc_description);
    textView.setText(Html.fromHtml(remoteActivity2.context.getResources().getString(R.string.NoDevicesAvailableDescription)));
    ImageView imageView = (ImageView) this.view.findViewById(R.id.imageView_pc_list_server_screen);
    if (imageView != null) {
      // The server illustration is hidden in landscape and shown in every other orientation.
      if (this.app.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
        imageView.setVisibility(View.GONE);
      } else {
        imageView.setVisibility(View.VISIBLE);
      }
    }
    this.connectionIdButton.setText(this.app.context.getResources().getString(R.string.ConnectUsingID));
    if (checkContextMenu) {
      ArrayList arrayList2 = this.pcList;
      // Before any list has been received, a copy of devices is redrawn instead, and autoConnect
      // is passed as true so the view is made visible.
      if (arrayList2 == null) {
        arrayList2 = new ArrayList(this.devices);
      }
      showDevices(arrayList2, null, true, false, null);
    } else {
      hide();
    }
  }

  // ── Device operations ───────────────────────────────────────────────────────

  public final void connectTo(DeviceInfo device, boolean connectionIdMode) {
    DeviceInfo resolved;
    if (device == null) return;
    if (device.ipAddress != null) {
      // An entry marked "connected" stands for a session. It is swapped for the first pcList entry
      // whose connection equals this entry's imsi and that is not itself "connected". If no such
      // entry exists, resolved stays null and the method returns without acting.
      if (device.ipAddress.equals("connected")) {
        // A connected entry is replaced by a non-connected entry with the same id
        DeviceInfo realDevice = null;
        if (hasOnlineSameId(device) && device.ipAddress != null && device.ipAddress.equals("connected")) {
          int size = this.pcList.size();
          for (int i = 0; i < size; i++) {
            DeviceInfo candidate = (DeviceInfo) this.pcList.get(i);
            if (candidate.connection.equals(device.imsi)
                && !candidate.ipAddress.equals("connected")) {
              realDevice = candidate;
              break;
            }
          }
        }
        resolved = realDevice;
      } else {
        resolved = device;
      }
    } else {
      resolved = device;
    }
    if (resolved == null) return;

    // The selected name, device and region go on the activity for later use. The region is
    // recorded only for roaming devices and is "-" otherwise.
    this.app.selectedDeviceName = resolved.ssid;
    // the PC a lost connection is made to again (ConnectLoop)
    this.app.selectedDevice = resolved;
    this.app.selectedDeviceRegion = resolved.roaming ? resolved.region : "-";

    // A previous connection dialog is closed only when client mode is enabled, the same condition
    // under which a new one is created at the end.
    if (this.app.clientModeEnabled && this.connectSession != null) {
      this.connectSession.hide();
      this.connectSession = null;
    }

    // Fetch account info (and check validity)
    RemoteSession remoteSession = RemoteSession.instance;
    AccountInfo accountInfo = remoteSession.getNetworkStats();
    this.app.updateCurrentTime();
    long currentTime = this.app.currentTime;
    // Expiry is startTime plus duration. For example, startTime 1000 and duration 500 give 1500:
    // current time 1200 is valid and 1600 is not. A null account leaves expiry at 0, which always
    // counts as invalid.
    long expiresAt = 0;
    if (accountInfo != null) {
      expiresAt = accountInfo.startTime + accountInfo.duration;
    }
    boolean isValid = expiresAt > 0 && currentTime < expiresAt;

    // Configure relay preferences
    RelayClient3 client = remoteSession.session;
    PrefsStore prefs = AppHolder.settings;
    // Relay options come from numbered preference keys. localPort takes the stored port only while
    // boolean option 40 is on, and is "0" otherwise.
    client.setOption("preferredrelay", prefs.getString(33));

    if (prefs.getBoolean(40)) {
      client.setOption("localPort", String.valueOf(prefs.getInt(41)));
    } else {
      client.setOption("localPort", "0");
    }

    // If the entry has a connection other than "NA", the key becomes the imsi of the pcList entry
    // whose imsi equals that connection. For example, connection "X" with an entry of imsi "X"
    // gives "X". Otherwise the entry's own imsi is used.
    String deviceImsi = resolved.imsi;
    if (resolved.connection != null && !resolved.connection.equals("NA")) {
      int size2 = this.pcList.size();
      for (int i2 = 0; i2 < size2; i2++) {
        DeviceInfo candidate2 = (DeviceInfo) this.pcList.get(i2);
        if (resolved.connection.equals(candidate2.imsi)) {
          deviceImsi = candidate2.imsi;
          break;
        }
      }
    }

    // Setting the key prefix makes later preference reads per-device for the chosen PC.
    prefs.keyPrefix = deviceImsi;

    this.app.subscriptionExpired = false;
    if (!isValid) {
      this.app.subscriptionExpired = true;
    }
    // A connection started from the list, rather than by entering an ID, clears any connection ID
    // left from an earlier attempt.
    if (!connectionIdMode) {
      this.app.activeConnectionId = null;
    }

    // Save list scroll position
    if (this.filteredDevices != null) {
      filteredScrollPos = this.pcListView.getFirstVisiblePosition();
    } else {
      listScrollPos = this.pcListView.getFirstVisiblePosition();
    }

    // Mode 0 is wanted unless the subscription is valid and the relevant option is on: option 32
    // in connection ID mode, option 28 otherwise. For example, a valid subscription with option 28
    // set gives false for a normal list click.
    boolean tryClientMode = !(isValid && (connectionIdMode ? prefs.getBoolean(32) : prefs.getBoolean(28)));

    // Mode 0 is skipped for online IDs starting with '+'
    if (resolved.online && !remoteSession.ready && isValid
        && resolved.mac.getBytes()[0] == 43) {
      tryClientMode = false;
    }

    // Build connection queue
    ArrayList queue = new ArrayList();
    if (tryClientMode && (this.app.clientModeEnabled || this.app.clientModeFallback)) {
      queue.add(Integer.valueOf(0));
    }
    if (isValid) {
      queue.add(Integer.valueOf(1));
    }
    queue.size();

    // pending keeps the original order while queue is the working copy that dequeueAndSend
    // consumes. Both, with retryCount, are reset again right before the first dequeue.
    this.retrySession = new ConnectQueue();
    this.retrySession.pending = new ArrayList(queue);
    this.retrySession.queue = new ArrayList(this.retrySession.pending);
    this.retrySession.retryCount = 0;

    // Attach the target device to the queue
    this.retrySession.target = resolved;
    this.retrySession.index = 6000;
    this.retrySession.flag = resolved.online;
    this.retrySession.queue = new ArrayList(this.retrySession.pending);
    this.retrySession.retryCount = 0;

    // A connection dialog is created only when a starting mode was returned and client mode is
    // enabled. onConnectError later drives that dialog.
    int startMode = this.retrySession.dequeueAndSend();
    if (startMode != -1 && this.app.clientModeEnabled) {
      this.connectSession = new ConnectionDialog(this.app, resolved, startMode, this);
    }
  }

  /**
   * Handles two independent flows: the list connection (connectSession and retrySession) and the
   * connection ID dialog. Either, both or neither may react to one error.
   */
  public final void onConnectError(int retryResult, int errorCode) {
    // Errors other than 404 and 503 move the list connection on to its next queued mode. When no
    // mode is left, it disconnects, shows the error and closes the dialog. For 404 and 503, the
    // error is shown at once, but only when no connection ID dialog is open.
    if (errorCode != 404 && errorCode != 503) {
      if (this.connectSession != null) {
        int nextMode = this.retrySession.dequeueAndSend();
        if (nextMode != -1) {
          this.connectSession.updateMode(nextMode);
        } else {
          RemoteSession.instance.disconnect();
          ARC2 remoteActivity = this.app;
          new ExitAndErrorDialog(remoteActivity, errorCode);
          if (this.connectSession != null) {
            this.connectSession.hide();
          }
          this.connectSession = null;
        }
      }
    } else if (this.connectionIdDialog == null) {
      ARC2 remoteActivity2 = this.app;
      new ExitAndErrorDialog(remoteActivity2, errorCode);
      if (this.connectSession != null) {
        this.connectSession.hide();
      }
      this.connectSession = null;
    }

    // The connection ID flow uses the dialog's own connector queue and activity, not retrySession.
    if (this.connectionIdDialog != null) {
      ConnectQueue connectQueue = this.connectionIdDialog.connector;
      ARC2 remoteActivity3 = this.connectionIdDialog.activity;
      // Codes 404, 65939, 403 and 400, or an expired subscription, end the attempt at once. Other
      // non-503 codes advance through dequeueAndSend, and an empty queue just closes the dialog
      // without an error message.
      if (errorCode != 404 && errorCode != 65939 && errorCode != 403 && errorCode != 400 && !remoteActivity3.subscriptionExpired) {
        if (errorCode != 503) {
          // Non-503 errors: advance queue via dequeueAndSend
          if (this.connectionIdDialog.listener != null) {
            int nextMode = connectQueue.dequeueAndSend();
            if (nextMode != -1) {
              this.connectionIdDialog.listener.updateMode(nextMode);
            } else {
              this.connectionIdDialog.listener.hide();
              this.connectionIdDialog.listener = null;
            }
          }
          return;
        }
        // 503 with connection dialog — advance queue or show error
        if (this.connectionIdDialog.listener != null) {
          int nextMode;
          // On 503 the head mode is resent until retryCount passes 1, and only then dropped. For
          // queue [0, 1]: the first 503 resends 0 (count 1), the second resends 0 and removes it
          // (queue [1], count 0), and the third sends 1.
          if (connectQueue.queue.size() > 0) {
            nextMode = (Integer) connectQueue.queue.get(0);
            if (++connectQueue.retryCount > 1) {
              connectQueue.queue.remove(0);
              connectQueue.retryCount = 0;
            }
            DeviceInfo target = connectQueue.target;
            boolean online = connectQueue.flag;
            // The resend runs a TransportTask on a new thread, carrying the target device, the
            // mode and the online flag from the queue.
            TransportTask task2 = new TransportTask(1);
            task2.target = target;
            task2.value = nextMode;
            task2.flag = online;
            new Thread(task2).start();
          } else {
            nextMode = -1;
          }
          if (nextMode != -1) {
            this.connectionIdDialog.listener.updateMode(nextMode);
          } else {
            this.connectionIdDialog.listener.hide();
            this.connectionIdDialog.listener = null;
            new ExitAndErrorDialog(remoteActivity3, errorCode);
          }
        }
      } else {
        // Fatal errors (404, 65939, 403, 400) or expired subscription
        new ExitAndErrorDialog(remoteActivity3, errorCode);
        if (this.connectionIdDialog.listener != null) {
          this.connectionIdDialog.listener.hide();
          this.connectionIdDialog.listener = null;
        }
      }
    }
  }

  /**
   * The filter is active when any group is selected or the search text is non-empty. rebuild only
   * matters when neither holds: true recreates the unfiltered adapter, false leaves the caller's
   * adapter in place.
   */
  public final void applyFilter(boolean rebuild) {
    ArrayList allDevices = this.devices;
    ArrayList groupFilters = this.groups;
    boolean hasGroupFilter = false;
    int groupCount = groupFilters.size();
    for (int i = 0; i < groupCount; i++) {
      LoginCredentials group = (LoginCredentials) groupFilters.get(i);
      if (group.rememberPassword) {
        hasGroupFilter = true;
      }
    }
    String searchText = null;
    if (this.searchEdit.getText().toString().length() > 0) {
      searchText = this.searchEdit.getText().toString();
      hasGroupFilter = true;
    }
    // The previous result is discarded first, so filteredDevices stays null unless this call
    // builds a new one.
    if (this.filteredDevices != null) {
      this.filteredDevices.clear();
      this.filteredDevices = null;
    }
    if (hasGroupFilter) {
      this.filteredDevices = new ArrayList();
      // Indices already copied are recorded so that a device is added once, even when it matches
      // several selected groups and the search as well.
      ArrayList usedIndices = new ArrayList();
      int deviceCount = allDevices.size();
      for (int i2 = 0; i2 < deviceCount; i2++) {
        DeviceInfo device = (DeviceInfo) allDevices.get(i2);
        boolean matchedByGroup = false;
        int groupCount2 = groupFilters.size();
        for (int j = 0; j < groupCount2; j++) {
          LoginCredentials group2 = (LoginCredentials) groupFilters.get(j);
          if (group2.rememberPassword && !usedIndices.contains(i2)) {
            String hostname = device.hostname;
            // hostname != "" compares references, so a non-interned empty string passes; it then
            // matches only an empty group name.
            if (hostname != null && hostname != ""
                && Arrays.asList(hostname.split(";")).contains(group2.username)) {
              this.filteredDevices.add(device.copy());
              usedIndices.add(i2);
              matchedByGroup = true;
            }
          }
        }
        // Search is tried only for devices no selected group matched, so the result is the union
        // of both tests. The search is a case-insensitive substring of the name, and for roaming
        // devices also of a non-empty region.
        if (!matchedByGroup && searchText != null && !usedIndices.contains(i2)) {
          if (device.ssid.toLowerCase().contains(searchText.toLowerCase())) {
            this.filteredDevices.add(device.copy());
            usedIndices.add(i2);
          } else if (device.roaming) {
            String region = device.region;
            if (region != null && region.length() > 0
                && device.region.toLowerCase().contains(searchText.toLowerCase())) {
              this.filteredDevices.add(device.copy());
              usedIndices.add(i2);
            }
          }
        }
      }
      // The filtered adapter wraps copies, so the unfiltered devices list is not touched by
      // filtering.
      this.adapter = new PcListAdapter(this, this.app, this, this.filteredDevices);
    } else if (rebuild) {
      this.adapter = new PcListAdapter(this, this.app, this, allDevices);
    }
  }

  /**
   * Only entries marked "connected" are counted. The count is 1 for the entry itself plus each
   * pcList entry that is "connected" and whose connection equals its imsi. Such an entry with two
   * linked sessions gives 3. Any other entry gives 0.
   */
  public final int countSessions(DeviceInfo device) {
    if (device != null) {
      String ipAddress = device.ipAddress;
      if (ipAddress != null && ipAddress.equals("connected")) {
        int count = 1;
        int size = this.pcList.size();
        for (int i = 0; i < size; i++) {
          DeviceInfo other = (DeviceInfo) this.pcList.get(i);
          if (other.connection.equals(device.imsi) && other.ipAddress.equals("connected")) {
            count++;
          }
        }
        return count;
      }
    }
    return 0;
  }

  public final void cancelConnect() {
    if (this.connectSession != null) {
      this.connectSession.hide();
      this.connectSession = null;
    }
  }

  /**
   * True when any pcList entry links to this device's imsi through its connection field and is not
   * "offline". connectTo requires this before resolving a "connected" entry.
   */
  public final boolean hasOnlineSameId(DeviceInfo device) {
    if (device != null) {
      int size = this.pcList.size();
      for (int i = 0; i < size; i++) {
        DeviceInfo candidate = (DeviceInfo) this.pcList.get(i);
        if (candidate.connection.equals(device.imsi)
            && !candidate.ipAddress.equals("offline")) {
          return true;
        }
      }
    }
    return false;
  }

  // ── Event handlers ──────────────────────────────────────────────────────────

  // Click callback
  @Override
  public final void onClick(View v) {
    v.getId();
    v.toString();
    // The first two calls have no effect. Every click gives haptic feedback before it is
    // dispatched.
    v.performHapticFeedback(1);

    if (v.getId() == this.userMenuLayout.getId() || v.getId() == this.infoBarImage.getId()) {
      // Opening the user menu is ignored if it was opened less than 300 ms ago, which stops double
      // taps from stacking two sheets.
      if (SystemClock.elapsedRealtime() - this.lastUserMenuTime < 300) {
        return;
      }
      this.lastUserMenuTime = SystemClock.elapsedRealtime();
      ARC2 remoteActivity = this.app;
      DialogActionHandler handler = new DialogActionHandler(0);
      handler.dialog = null;
      handler.host = null;
      handler.target = null;

      ArrayList menuEntries = new ArrayList();
      handler.host = remoteActivity;

      new AlertDialog.Builder(remoteActivity);
      LayoutInflater inflater = remoteActivity.getLayoutInflater();
      View menuView = inflater.inflate(R.layout.user_menu, null);
      handler.target = menuView;
      menuEntries.clear();

      // The five entries go in a fixed order, and their positions are what the handler's item
      // clicks receive. Only the logout entry has details: the user name, or "-" when none is set.
      UserMenuEntry entry1 = new UserMenuEntry();
      AppHolder.settings.getBoolean(29);
      entry1.title = remoteActivity.context.getResources().getString(R.string.usermenu_title);
      entry1.details = "";
      entry1.iconResource = R.drawable.menu_item_settings;
      menuEntries.add(entry1);

      UserMenuEntry entry2 = new UserMenuEntry();
      entry2.title = remoteActivity.context.getResources().getString(R.string.menu_information_title);
      entry2.details = "";
      entry2.iconResource = R.drawable.menu_item_info;
      menuEntries.add(entry2);

      UserMenuEntry entry3 = new UserMenuEntry();
      entry3.title = remoteActivity.context.getResources().getString(R.string.menu_general_settings_title);
      entry3.details = "";
      entry3.iconResource = R.drawable.menu_item_settings;
      menuEntries.add(entry3);

      UserMenuEntry entry4 = new UserMenuEntry();
      entry4.title = remoteActivity.context.getResources().getString(R.string.usermenu_logout);
      String userName = remoteActivity.username;
      if (userName != null) {
        userName = new String(userName);
      } else {
        userName = "-";
      }
      entry4.details = userName;
      entry4.iconResource = R.drawable.menu_item_logout;
      menuEntries.add(entry4);

      UserMenuEntry entry5 = new UserMenuEntry();
      entry5.title = remoteActivity.context.getResources().getString(R.string.usermenu_close_app);
      entry5.details = "";
      entry5.iconResource = R.drawable.menu_item_close_app;
      menuEntries.add(entry5);

      ListView listView = (ListView) menuView.findViewById(R.id.listView_usermenu_commands);
      if (listView != null) {
        MenuAdapter menuAdapter = new MenuAdapter();
        menuAdapter.content = null;
        menuAdapter.host = remoteActivity;
        menuAdapter.model = menuEntries;
        menuAdapter.content = (LayoutInflater) remoteActivity.getSystemService("layout_inflater");
        listView.setAdapter(menuAdapter);
        listView.setOnItemClickListener(handler);
      }

      // The handler gets the dialog so that it can close it. The sheet is forced fully expanded
      // with a peek height of 0, and the parent background is made transparent so that only the
      // menu layout shows.
      MenuDialog menuDialog = new MenuDialog(remoteActivity);
      handler.dialog = menuDialog;
      remoteActivity.showDialog(menuDialog);
      menuDialog.setContentView(menuView);
      ((View) menuView.getParent()).setBackgroundColor(remoteActivity.getResources().getColor(android.R.color.transparent));
      BottomSheetBehavior behavior = BottomSheetBehavior.from((FrameLayout) menuDialog.findViewById(R.id.design_bottom_sheet));
      behavior.setState(3);
      behavior.setPeekHeight(0);
      behavior.addBottomSheetCallback(new SheetCallback(1, handler));
      menuDialog.setOnDismissListener(handler);
      menuDialog.setCancelable(true);
      menuDialog.setCanceledOnTouchOutside(true);
      menuDialog.show();
    }
    else if (this.onlineHelpText != null && v.getId() == this.onlineHelpText.getId()) {
      WebBrowserScreen webBrowser = (WebBrowserScreen) PageManager.findPage(ScreenType.WEB_BROWSER);
      webBrowser.openUrl("https://vendor.example/tutorials/empty-device-list");
    }
    else if (v.getId() == this.connectionIdButton.getId()) {
      // Only one connection ID dialog exists at a time. Any open one is dismissed before the new
      // one replaces it in connectionIdDialog.
      if (this.connectionIdDialog != null) {
        this.connectionIdDialog.dismissDialog();
        this.connectionIdDialog = null;
      }
      // Show connection ID input dialog
      ARC2 remoteActivity = this.app;
      String prefillConnectionId = remoteActivity.prefillConnectionId;
      ConnectDialogListener connDialogListener = new ConnectDialogListener();
      connDialogListener.dialog = null;
      connDialogListener.inputField = null;
      connDialogListener.connectButton = null;
      connDialogListener.cancelButton = null;
      connDialogListener.settingsButton = null;
      connDialogListener.dialogView = null;
      connDialogListener.listener = null;
      connDialogListener.connector = null;
      connDialogListener.activity = remoteActivity;

      AlertDialog.Builder builder = new AlertDialog.Builder(remoteActivity);
      LayoutInflater inflater = remoteActivity.getLayoutInflater();
      connDialogListener.dialogView = inflater.inflate(R.layout.dialog_connectionid, null);

      // An ID already held by the activity wins. Otherwise the ID stored under setting 49 is used,
      // if one exists.
      if (prefillConnectionId == null) {
        String savedConnectionId = AppHolder.settings.getString(49);
        if (savedConnectionId != null) {
          prefillConnectionId = savedConnectionId;
        }
      }

      TextView titleView = (TextView) connDialogListener.dialogView
          .findViewById(R.id.textView_dialog_connectionid_title);
      UiHelpers.setText(remoteActivity.context, R.string.EnterConnectionID, titleView);

      TextView infoView = (TextView) connDialogListener.dialogView
          .findViewById(R.id.textView_dialog_connectionid_info);
      UiHelpers.setText(remoteActivity.context, R.string.ConnectionIDHelpText, infoView);

      EditText inputField = (EditText) connDialogListener.dialogView
          .findViewById(R.id.editText_connectionId);
      connDialogListener.inputField = inputField;

      TextView connectBtn = (TextView) connDialogListener.dialogView
          .findViewById(R.id.textView_dialog_connectid_ok);
      connDialogListener.connectButton = connectBtn;

      TextView settingsBtn = (TextView) connDialogListener.dialogView
          .findViewById(R.id.textView_dialog_connectid_settings);
      connDialogListener.settingsButton = settingsBtn;

      TextView cancelBtn = (TextView) connDialogListener.dialogView
          .findViewById(R.id.textView_dialog_connectid_cancel);
      connDialogListener.cancelButton = cancelBtn;

      UiHelpers.setText(remoteActivity.context, R.string.pclist_connect, connectBtn);
      cancelBtn.setText(remoteActivity.context.getResources().getString(R.string.cancel));

      connectBtn.setOnClickListener(connDialogListener);
      cancelBtn.setOnClickListener(connDialogListener);
      settingsBtn.setOnClickListener(connDialogListener);

      // Set input filters (all-caps + 14-char max)
      InputFilter[] filters = new InputFilter[] {
          new InputFilter.AllCaps(),
          new InputFilter.LengthFilter(14)
      };
      inputField.setFilters(filters);

      FieldValidationWatcher watcher = new FieldValidationWatcher(0);
      watcher.target = connectBtn;
      inputField.addTextChangedListener(watcher);

      // IDs are exactly 14 characters, so a prefilled ID enables Connect only when its length is
      // exactly 14. The watcher added above updates the button for later edits.
      if (prefillConnectionId != null) {
        inputField.setText(prefillConnectionId);
        connectBtn.setEnabled(prefillConnectionId.length() == 14);
      } else {
        connectBtn.setEnabled(false);
      }

      // A fresh, empty ConnectQueue is created per dialog. onConnectError reads it through
      // connector.
      connDialogListener.connector = new ConnectQueue();
      AlertDialog alertDialog = builder.create();
      connDialogListener.dialog = alertDialog;
      alertDialog.setView(connDialogListener.dialogView, 0, 0, 0, 0);
      remoteActivity.showDialog(alertDialog);
      // ColorDrawable(0) is fully transparent, so the inflated layout draws the dialog's own
      // background. Key events are routed to the listener.
      alertDialog.getWindow().setBackgroundDrawable(new ColorDrawable(0));
      alertDialog.show();
      alertDialog.setOnDismissListener(connDialogListener);
      alertDialog.setCancelable(false);
      alertDialog.setCanceledOnTouchOutside(true);
      alertDialog.setOnKeyListener(connDialogListener);
      this.connectionIdDialog = connDialogListener;
    }
    else if (v.getId() == this.groupsShowImage.getId() || v.getId() == this.groupsDropdownText.getId()) {
      LinearLayout groupsMenuLayout = (LinearLayout) this.view.findViewById(R.id.listView_pclist_groups_menu);
      if (groupsMenuLayout.getVisibility() == View.VISIBLE) {
        groupsMenuLayout.setVisibility(View.GONE);
      } else {
        groupsMenuLayout.setVisibility(View.VISIBLE);
      }
    }

    // Hide groups menu unless groups button was clicked
    if (v.getId() != this.groupsShowImage.getId() && v.getId() != this.groupsDropdownText.getId()) {
      LinearLayout groupsMenuLayout = (LinearLayout) this.view.findViewById(R.id.listView_pclist_groups_menu);
      groupsMenuLayout.setVisibility(View.GONE);
    }
  }

  // ItemClick callback — handles both device list and groups menu
  @Override
  public final void onItemClick(AdapterView parent, View view, int position, long id) {
    // One listener serves both lists. The source is told apart by comparing adapter instances.
    Adapter adapter = parent.getAdapter();
    if (adapter == this.pcListView.getAdapter()) {
      DeviceInfo device = (DeviceInfo) parent.getItemAtPosition(position);
      // Taps less than 1 s after the last accepted one are dropped, so one device cannot start two
      // connections.
      if (SystemClock.elapsedRealtime() - this.lastItemClickTime >= 1000) {
        this.lastItemClickTime = SystemClock.elapsedRealtime();
        // A device qualifies with fewer than five linked sessions, no sleeping, offline or booting
        // state, and either an ID, a "streamer:1" vendor tag, or roaming. checkConnectable must
        // then report 200; any other code is shown as an error.
        if (countSessions(device) <= 4
            && !device.ipAddress.equals("sleeping")
            && (device.vendor == null || !device.vendor.contains("state:sleeping"))
            && !device.ipAddress.equals("offline")
            && !device.ipAddress.equals("booting")
            && (device.mac != null || (device.vendor != null && device.vendor.contains("streamer:1")) || device.roaming)) {
          int connectCheck = checkConnectable(device);
          if (connectCheck == 200) {
            connectTo(device, false);
          } else {
            new ExitAndErrorDialog(this.app, connectCheck);
          }
        }
      }
    } else if (adapter == this.groupsMenuList.getAdapter()) {
      LoginCredentials group = (LoginCredentials) parent.getItemAtPosition(position);
      // Toggling a group passes rebuild as true, so deselecting the last group still gets a fresh
      // unfiltered adapter. The scroll position of whichever list now shows is then restored.
      group.rememberPassword = !group.rememberPassword;
      applyFilter(true);
      this.pcListView.setAdapter(this.adapter);
      this.pcListView.invalidateViews();
      this.groupsMenuList.invalidateViews();
      this.pcListView.setSelection(
          this.filteredDevices != null ? filteredScrollPos : listScrollPos);
    }
  }

  // LongClick callback — device context menu
  @Override
  public final boolean onItemLongClick(AdapterView adapterView, View view, int i, long j) {
    // Long presses are acted on only in the device list. Any open context menu is replaced, and
    // returning true consumes the event so no click follows.
    if (adapterView.getAdapter() == this.pcListView.getAdapter()) {
      DeviceInfo deviceInfo = (DeviceInfo) adapterView.getItemAtPosition(i);
      if (this.deviceMenu != null) {
        this.deviceMenu.sheet.dismiss();
        this.deviceMenu = null;
      }
      this.deviceMenu = new PcContextMenu(this.app, this, deviceInfo, view);
    }
    return true;
  }

  public final void updateDevices(ArrayList newList) {
    // Updates arriving while the screen is hidden are dropped entirely, so pcList and devices keep
    // their last values.
    if (visible) {
      newList.size();
      if (newList.size() > 0) {
        // Building device list
        collectLocalDevices(newList);
        this.pcList = newList;

        // Collect groups from device hostnames
        ArrayList candidateGroups = new ArrayList();
        candidateGroups.clear();
        int devCount = this.devices.size();
        for (int d = 0; d < devCount; d++) {
          DeviceInfo device = (DeviceInfo) this.devices.get(d);
          if (device.hostname != null && device.hostname.length() > 0) {
            for (String username : device.hostname.split(";")) {
              boolean exists = false;
              int candCount = candidateGroups.size();
              for (int c = 0; c < candCount; c++) {
                LoginCredentials existing = (LoginCredentials) candidateGroups.get(c);
                if (existing.username.equals(username)) {
                  exists = true;
                  break;
                }
              }
              if (!exists) {
                LoginCredentials newGroup = new LoginCredentials();
                newGroup.username = new String(username);
                newGroup.rememberPassword = false;
                candidateGroups.add(newGroup);
              }
            }
          }
        }

        // Sync group list and selection state
        boolean groupsChanged = this.groups.size() != candidateGroups.size();
        if (!groupsChanged) {
          int gCount = candidateGroups.size();
          for (int g = 0; g < gCount; g++) {
            LoginCredentials a = (LoginCredentials) this.groups.get(g);
            LoginCredentials b = (LoginCredentials) candidateGroups.get(g);
            if (!a.username.equals(b.username)) {
              groupsChanged = true;
            } else {
              b.rememberPassword = a.rememberPassword;
            }
          }
        }
        if (groupsChanged) {
          // The list is refilled in place because the groups menu adapter holds this object, and
          // invalidateViews then redraws it.
          this.groups.clear();
          int sz = candidateGroups.size();
          for (int s = 0; s < sz; s++) {
            LoginCredentials src = (LoginCredentials) candidateGroups.get(s);
            LoginCredentials copy = new LoginCredentials();
            copy.username = new String(src.username);
            copy.rememberPassword = src.rememberPassword;
            this.groups.add(copy);
          }
          this.groupsMenuList.invalidateViews();
        }

        // Show groups dropdown
        RelativeLayout groupsDropdownLayout = (RelativeLayout) this.view.findViewById(R.id.listView_pclist_groups_dropdown);
        if (this.groups.size() > 0) {
          TextView groupsTitle = (TextView) this.view.findViewById(R.id.listView_pclist_groups_dropdown_text);
          groupsTitle.setText(this.app.context.getResources().getString(R.string.groups) + " (" + this.groups.size() + ")");
          groupsTitle.setVisibility(View.VISIBLE);
          this.groupsShowImage.setVisibility(View.VISIBLE);
          this.groupsDropdownText.setVisibility(View.VISIBLE);
        } else {
          this.groupsShowImage.setVisibility(View.GONE);
          this.groupsDropdownText.setVisibility(View.GONE);
        }

        // Show device list, hide empty-state views
        this.view.findViewById(R.id.layout_pclist_no_pc).setVisibility(View.GONE);
        this.view.findViewById(R.id.layout_pclist_no_network).setVisibility(View.GONE);
        this.view.findViewById(R.id.listView_pclist).setVisibility(View.VISIBLE);
        this.view.findViewById(R.id.button_pc_list_use_connectionid).setVisibility(View.VISIBLE);

        // Apply adapter and restore scroll position
        synchronized (this.lock) {
          this.adapter = new PcListAdapter(this, this.app, this, this.devices);
          this.pcListView.setEnabled(false);
          applyFilter(false);
          this.pcListView.setAdapter(this.adapter);
          this.pcListView.setEnabled(true);
          this.pcListView.setSelection(
              this.filteredDevices != null ? filteredScrollPos : listScrollPos);
        }
        groupsDropdownLayout.setVisibility(View.VISIBLE);
      } else {
        // No devices in list — empty state
        boolean networkAvailable = RemoteSession.instance.isNetworkAvailable();
        this.view.findViewById(networkAvailable
            ? R.id.layout_pclist_no_pc
            : R.id.layout_pclist_no_network).setVisibility(View.VISIBLE);
        this.view.findViewById(R.id.button_pc_list_use_connectionid)
            .setVisibility(networkAvailable ? View.VISIBLE : View.GONE);
        this.view.findViewById(R.id.listView_pclist).setVisibility(View.GONE);
        this.onlineHelpText = (TextView) this.view.findViewById(R.id.textView_pclist_online_help);
        TextView helpView = this.onlineHelpText;
        UiHelpers.setText(this.app.context, R.string.online_help, helpView);
        this.onlineHelpText.setOnClickListener(this);
        ((RelativeLayout) this.view.findViewById(R.id.listView_pclist_groups_dropdown)).setVisibility(View.GONE);
        // A DelayedTask with argument 2 runs on a new thread only while the subscription text is
        // still blank.
        if (this.subscriptionText != null && this.subscriptionText.getText().length() == 0) {
          new Thread(new DelayedTask(this, 2)).start();
        }
      }
    }
  }

  /**
   * Entries with no connection or "NA" are standalone PCs. Linked session entries stay only in
   * pcList. Each kept entry goes through copy().
   */
  public final void collectLocalDevices(ArrayList list) {
    this.devices.clear();
    int size = list.size();
    for (int i = 0; i < size; i++) {
      DeviceInfo deviceInfo = (DeviceInfo) list.get(i);
      if (deviceInfo.connection == null || deviceInfo.connection.equals("NA")) {
        this.devices.add(deviceInfo.copy());
      }
    }
  }

  /**
   * Sets up the screen from a complete list. autoConnect makes the view and list visible.
   * reconnect with connectionId probes and connects to that ID, and without reconnect connectionId
   * selects a listed device by name. group overrides the probed device's name.
   */
  public final void showDevices(ArrayList devices,
                                 String connectionId,
                                 boolean autoConnect,
                                 boolean reconnect,
                                 String group) {
    ArrayList activeDevices;

    activeDevices = devices;
    release();
    this.pcList = activeDevices;
    collectLocalDevices(activeDevices);

    // Any open dialog from an earlier connection is closed, since the list it belonged to has been
    // replaced.
    if (this.connectSession != null) {
      this.connectSession.hide();
      this.connectSession = null;
    }
    if (this.connectionIdDialog != null) {
      this.connectionIdDialog.dismissDialog();
      this.connectionIdDialog = null;
    }
    System.currentTimeMillis();
    this.infoBarImage.setEnabled(true);
    this.userNameText.setText(this.app.username);
    this.groupsShowImage.setEnabled(true);
    this.groupsDropdownText.setEnabled(true);
    this.searchEdit.setEnabled(true);

    // Populate groups from device hostnames
    if (!groupsLoaded || (autoConnect && this.groups.size() == 0)) {
      this.groups.clear();
      int devCount = this.devices.size();
      for (int d = 0; d < devCount; d++) {
        DeviceInfo device = (DeviceInfo) this.devices.get(d);
        if (device.hostname != null && device.hostname.length() > 0) {
          for (String username : device.hostname.split(";")) {
            boolean exists = false;
            int gSz = this.groups.size();
            for (int g = 0; g < gSz; g++) {
              LoginCredentials existing = (LoginCredentials) this.groups.get(g);
              if (existing.username.equals(username)) {
                exists = true;
                break;
              }
            }
            if (!exists) {
              LoginCredentials newGroup = new LoginCredentials();
              newGroup.username = new String(username);
              newGroup.rememberPassword = false;
              this.groups.add(newGroup);
            }
          }
        }
      }
      this.groupsMenuList.invalidateViews();
      groupsLoaded = true;
    }

    // Show/hide groups dropdown based on count
    RelativeLayout groupsDropdownLayout = (RelativeLayout) this.view.findViewById(R.id.listView_pclist_groups_dropdown);
    groupsDropdownLayout.setVisibility(View.VISIBLE);
    if (this.groups.size() > 0) {
      TextView dropdownText = (TextView) this.view.findViewById(R.id.listView_pclist_groups_dropdown_text);
      dropdownText.setText(app.context.getResources().getString(R.string.groups)
          + " (" + this.groups.size() + ")");
      this.groupsShowImage.setVisibility(View.VISIBLE);
      this.groupsDropdownText.setVisibility(View.VISIBLE);
    } else {
      this.groupsShowImage.setVisibility(View.GONE);
      this.groupsDropdownText.setVisibility(View.GONE);
    }

    // Update subscription text
    if (this.subscriptionText != null) {
      RemoteSession session = RemoteSession.instance;
      RelayClient relay = session.session.session;
      AccountInfo account = session.getNetworkStats();
      if (account != null) {
        String subText = account.plan;
        // Append trial days left if in trial
        int statusCode = session.getStatusCode();
        // A status code of 0 or more is shown as trial days left. For example, plan P and code 5
        // give "P - " followed by the template formatted with 5.
        if (statusCode >= 0) {
          String template = this.app.context.getResources()
              .getString(R.string.menu_information_arc_trial_days_left);
          subText = StringUtils.builderOf(subText, " - ")
              .append(String.format(template, Integer.valueOf(statusCode))).toString();
        }
        this.subscriptionText.setText(subText);
      }
    }

    // Enable all interactive elements
    this.userMenuLayout.setEnabled(true);
    this.userNameText.setEnabled(true);
    this.infoBarImage.setEnabled(true);
    this.groupsShowImage.setEnabled(true);
    this.groupsDropdownText.setEnabled(true);
    this.connectionIdButton.setEnabled(true);

    if (autoConnect) {
      this.view.setVisibility(View.VISIBLE);
    }

    LayoutRefresher.getInstance().refresh();
    visible = true;

    // Show device list or "no devices" state
    if (this.devices.size() > 0) {
      this.view.findViewById(R.id.layout_pclist_no_pc).setVisibility(View.GONE);
      this.view.findViewById(R.id.layout_pclist_no_network).setVisibility(View.GONE);
      if (autoConnect) {
        this.view.findViewById(R.id.listView_pclist).setVisibility(View.VISIBLE);
        this.view.findViewById(R.id.button_pc_list_use_connectionid).setVisibility(View.VISIBLE);
      }
      synchronized (this.lock) {
        this.adapter = new PcListAdapter(this, this.app, this, this.devices);
        applyFilter(false);
        this.pcListView.setAdapter(this.adapter);
        this.pcListView.setSelection(
            this.filteredDevices != null ? filteredScrollPos : listScrollPos);

        // This path sleeps 1 s on the calling thread while holding lock, then probes the given ID.
        if (reconnect) {
          // Connect using the given connection ID
          try { Thread.sleep(1000L); } catch (InterruptedException e) {}

          // Resolve max concurrent sessions from plan
          RemoteSession session = RemoteSession.instance;
          AccountInfo account = session.getNetworkStats();
          this.app.updateCurrentTime();
          long now = this.app.currentTime;
          // The probe limit follows the plan: null or "Free" allow 1, "Premium Home" and "Pro
          // Commercial" allow 2, and any other named plan allows 4.
          int maxSessions = 1;
          long expiresAt = 0;
          if (account != null) {
            expiresAt = account.startTime + account.duration;
            String plan = account.plan;
            if (plan != null) {
              if (!plan.equals("Free")) {
                boolean premiumPlan = account.plan.equals("Premium Home")
                    || account.plan.equals("Pro Commercial");
                maxSessions = premiumPlan ? 2 : 4;
              }
            }
          }
          boolean isValid = expiresAt > 0 && now < expiresAt;
          this.app.subscriptionExpired = false;
          if (!isValid) {
            this.app.subscriptionExpired = true;
          }

          DeviceInfo targetDevice = new DeviceInfo();
          targetDevice.mac = connectionId;
          Counter counter = new Counter();
          counter.count = -1;
          boolean busy = false;
          boolean connectionIdMode = false;

          // The base ID is the first 14 characters. While the status is 200 and the ID is busy,
          // the suffixes 2 up to maxSessions are tried. For example, with maxSessions 2 and the
          // base busy, a free "ID2" ends the loop with busy false.
          targetDevice.mac = connectionId.substring(0, 14);
          if (targetDevice.mac.length() == 14) {
            if (targetDevice.mac.length() == 14) {
              String originalMac = new String(targetDevice.mac);
              busy = session.session.isPeerBusy(targetDevice.mac, counter);
              int suffix = 2;
              while (counter.count == 200 && busy && suffix <= maxSessions) {
                counter.count = -1;
                targetDevice.mac = targetDevice.mac.substring(0, 14);
                targetDevice.mac = targetDevice.mac + suffix;
                busy = RemoteSession.instance.session.isPeerBusy(targetDevice.mac, counter);
                if (counter.count != 200) break;
                if (busy) suffix++;
              }
              // If the last probe did not return 200, the unsuffixed ID is restored. The displayed
              // name is always the 14-character base.
              if (counter.count != 200) {
                targetDevice.mac = originalMac;
              }
            }
            if (targetDevice.mac.length() > 14) {
              String shortMac = new String(targetDevice.mac.substring(0, 14));
              targetDevice.ssid = shortMac;
            } else {
              targetDevice.ssid = targetDevice.mac;
            }
          }

          // A group name replaces the displayed name and clears the active connection ID. Without
          // one, the attempt counts as connection ID mode.
          if (group != null) {
            targetDevice.ssid = new String(group);
            this.app.activeConnectionId = null;
          } else {
            connectionIdMode = true;
          }
          targetDevice.online = true;
          // The connection is made only when the last probe returned 200 and found a free slot. If
          // every slot was busy, nothing is started.
          if (counter.count == 200 && !busy) {
            connectTo(targetDevice, connectionIdMode);
          }
          // Returning here skips the rest of the method; the list listeners are attached first.
          this.pcListView.setOnItemClickListener(this);
          this.pcListView.setOnItemLongClickListener(this);
          return;
        } else if (connectionId != null && this.pcList != null && this.pcList.size() > 0) {
          // Try to connect to device whose name matches connectionId
          for (int i = 0; i < this.pcList.size(); i++) {
            DeviceInfo d = (DeviceInfo) this.pcList.get(i);
            if (d.ssid.equals(connectionId)) {
              try { Thread.sleep(1000L); } catch (InterruptedException e) {}
              connectTo(d, false);
              // Early return also skips the groups dropdown visibility below; the list listeners
              // are attached first.
              this.pcListView.setOnItemClickListener(this);
              this.pcListView.setOnItemLongClickListener(this);
              return;  // exit early
            }
          }
        }
      }
      groupsDropdownLayout.setVisibility(View.VISIBLE);
    } else {
      // No devices
      if (autoConnect) {
        boolean networkAvailable = RemoteSession.instance.isNetworkAvailable();
        this.view.findViewById(networkAvailable
            ? R.id.layout_pclist_no_pc
            : R.id.layout_pclist_no_network).setVisibility(View.VISIBLE);
        this.view.findViewById(R.id.button_pc_list_use_connectionid)
            .setVisibility(networkAvailable ? View.VISIBLE : View.GONE);
      }
      this.view.findViewById(R.id.listView_pclist).setVisibility(View.GONE);
      this.onlineHelpText = (TextView) this.view.findViewById(R.id.textView_pclist_online_help);
      TextView helpView = this.onlineHelpText;
      UiHelpers.setText(this.app.context, R.string.online_help, helpView);
      this.onlineHelpText.setOnClickListener(this);
      groupsDropdownLayout.setVisibility(View.GONE);
      if (this.subscriptionText != null && this.subscriptionText.getText().length() == 0) {
        // Same delayed check as in updateDevices, here with argument 0.
        new Thread(new DelayedTask(this, 0)).start();
      }
    }

    // Set up button and list listeners
    this.connectionIdButton = (Button) this.view.findViewById(R.id.button_pc_list_use_connectionid);
    this.connectionIdButton.setOnClickListener(this);
    this.pcListView.setOnItemClickListener(this);
    this.pcListView.setOnItemLongClickListener(this);
    this.pcListView.setEnabled(true);
  }

  public final void refresh() {
    synchronized (this.lock) {
      // Skipped unless the screen is visible and the list already has an adapter.
      // markOfflineServers reports whether it changed pcList, and only then is the list redrawn.
      if (visible) {
        if (this.pcListView != null && this.pcListView.getAdapter() != null) {
          new ArrayList();
          RemoteSession session = RemoteSession.instance;
          boolean changed = session.markOfflineServers(this.pcList);
          if (changed) {
            updateDevices(this.pcList);
          }
        }
      }
    }
  }

  /**
   * Returns a status code, 200 meaning connectable, and may change device.mac as a side effect.
   * Offline devices and devices without an ID return 200 without any probe.
   */
  public static int checkConnectable(DeviceInfo device) {
    Counter counter = new Counter();
    counter.count = 200;

    if (device.online && device.mac != null) {
      RemoteSession session = RemoteSession.instance;
      AccountInfo account = session.getNetworkStats();
      int maxSessions;
      // Same plan limits as the reconnect path: null account or plan, and "Free", allow 1; the two
      // named plans allow 2; others allow 4.
      if (account == null || account.plan == null || account.plan.equals("Free")) {
        maxSessions = 1;
      } else if (account.plan.equals("Premium Home") || account.plan.equals("Pro Commercial")) {
        maxSessions = 2;
      } else {
        maxSessions = 4;
      }

      // The ID is trimmed to 14 characters and kept trimmed. If a suffixed slot turns out free,
      // device.mac keeps that suffix, so connectTo uses it. For example, with limit 4, base and
      // "2" busy and "3" free, the ID ends in 3 and 200 is returned.
      if (device.mac.length() > 14) {
        device.mac = device.mac.substring(0, 14);
      }
      if (device.mac.length() == 14) {
        String originalMac = new String(device.mac);
        boolean busy = session.session.isPeerBusy(device.mac, counter);
        int suffix = 2;
        // Tries suffixes 2..maxSessions while the base ID reports busy; with every slot busy the
        // result is 403 (device busy).
        while (counter.count == 200 && busy && suffix <= maxSessions) {
          counter.count = -1;
          device.mac = device.mac.substring(0, 14);
          device.mac = device.mac + suffix;
          busy = RemoteSession.instance.session.isPeerBusy(device.mac, counter);
          if (counter.count != 200) {
            break;
          }
          if (busy) suffix++;
        }
        if (counter.count == 200 && busy) {
          counter.count = 403;
        }
        // Any non-200 result, including 403 from all slots busy, puts the base ID back before the
        // code is returned.
        if (counter.count != 200) {
          device.mac = originalMac;
        }
      }
    }
    return counter.count;
  }
}
