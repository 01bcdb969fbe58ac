/*
 * Edits streaming and PC-side options and keeps them in AppHolder.settings. build() takes the
 * host's shared layout view, looks up each row and widget, wires the listeners, and then calls
 * release() or hide() to match the earlier visibility. release() loads the stored values into the
 * fields and widgets. The click, seek-bar, switch and picker callbacks write each change back.
 * hide() pushes pending changes to a connected session and saves the two force switches. Desktop
 * mode means connected with layoutManager.layoutShown; it hides the mobile and PC-switch rows and
 * keeps the Wi-Fi size, frame rate and bitrate under separate keys.
 */
package app.layouteditor;

import android.app.AlertDialog;
import android.content.Context;
import android.graphics.Point;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.appcompat.widget.SwitchCompat;
import androidx.fragment.app.UiHelpers;

import com.rennezo.alrevel.ARC2;
import com.rennezo.alrevel.R;

import java.util.ArrayList;

import app.dialog.DialogActionHandler;
import app.dialog.FrameRatePickerDialog;
import app.dialog.ResolutionListDialog;
import app.dialog.ShortPair;
import app.remote.AppHolder;
import app.remote.DimensionListener;
import app.remote.ItemAdapter;
import app.remote.LayoutManager;
import app.remote.PrefsStore;
import app.remote.RemoteSession;
import app.remote.UiActionRunnable;
import remote.display.SendCommandTask;

/**
 * Settings screen for video size, frame rate, bitrate and the PC display/audio/input switches.
 * Most changes are written to AppHolder.settings right away. The dirty flag marks changes that still
 * need to be sent to the connected session.
 */
public final class AvSettingsScreen extends Screen implements View.OnClickListener, SeekBar.OnSeekBarChangeListener, DimensionListener, CompoundButton.OnCheckedChangeListener {
    public ImageView backButton;
    /**
     * Set by the bitrate setters, by the size and frame-rate callbacks and by the force-compat
     * switch. release() and hide() clear it, and hide() sends changes only while it is set.
     */
    public boolean dirty = false;
    /**
     * Cached copy of settings key 3. While it is true, the input switch is forced on and disabled.
     */
    public boolean displayOff;
    public SwitchCompat displaySwitch;
    public boolean audioOff;
    public SwitchCompat audioSwitch;
    /**
     * Cached copy of key 5. It is kept apart from the input switch's shown state, which
     * display-off overrides, so it can be restored when the display switch is turned off again.
     */
    public boolean inputOff;
    public SwitchCompat inputSwitch;
    public LinearLayout inputLayout;
    public SwitchCompat forceConanSwitch;
    public SwitchCompat forceCompatSwitch;
    /**
     * In tenths of Mbps, clamped to 4..500 by setMobileBitrate, so 55 shows as 5.5 Mbps.
     */
    public int mobileBitrate;
    public SeekBar mobileBitrateBar;
    public int mobileFramerate;
    /**
     * Shown with a p suffix, so 720 is shown as 720p.
     */
    public int mobileVideoSize;
    public LinearLayout mobileFramerateLayout;
    public LinearLayout mobileSizeLayout;
    public LinearLayout pcResolutionLayout;
    /**
     * In tenths of Mbps, clamped to 4..1000 by setWifiBitrate.
     */
    public int wifiBitrate;
    public SeekBar wifiBitrateBar;
    public int wifiFramerate;
    public int wifiVideoSize;
    public LinearLayout wifiFramerateLayout;
    public LinearLayout wifiSizeLayout;

    /**
     * Nothing to do when a touch starts; values are stored as the bar moves and again when the
     * touch ends.
     */
    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {
    }

    @Override
    public ScreenType getType() {
        return ScreenType.AVSETTINGS;
    }

    /**
     * Queues UiActionRunnable(28) on ARC2.executor only when the screen was visible, something
     * changed and the session is connected. It then saves both force switches from the view. Both
     * steps test visible, so they must run before visible is reset. When build() hides a screen
     * that was not visible, nothing is sent or saved, but dirty is still cleared.
     */
    @Override
    public void hide() {
        super.hide();
        if (this.visible && this.dirty && RemoteSession.instance.isConnected()) {
            ARC2.executor.execute(new UiActionRunnable(28));
        }
        if (this.visible) {
            View view = this.view;
            boolean isChecked = ((SwitchCompat) view.findViewById(R.id.switch_force_conan)).isChecked();
            PrefsStore prefsStore = AppHolder.settings;
            prefsStore.setBoolean(28, isChecked);
            prefsStore.setBoolean(37, ((SwitchCompat) view.findViewById(R.id.switch_force_compat)).isChecked());
        }
        this.dirty = false;
        this.view.setVisibility(View.GONE);
        this.visible = false;
    }

    @Override
    public boolean isShown() {
        return this.visible;
    }

    /**
     * Reuses app.layoutView rather than inflating a layout, so the current view is removed from
     * the container first; Android throws if a view that still has a parent is added. All lookups
     * and listeners are redone on each call.
     */
    @Override
    public void build() {
        boolean wasVisible = this.visible;
        View view = this.view;
        if (view != null) {
            ViewGroup viewGroup = this.container;
            if (viewGroup != null) {
                viewGroup.removeView(view);
            }
        }
        View view2 = this.app.layoutView;
        this.view = view2;
        this.container.addView(view2, new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT));
        this.backButton = (ImageView) this.view.findViewById(R.id.imageView_menu_header_back);
        ((LinearLayout) this.view.findViewById(R.id.layout_menu_header)).setOnClickListener(null);
        UiHelpers.setText(this.app.context, R.string.menu_avsettings_title, (TextView) this.view.findViewById(R.id.textView_menu_header_title));
        this.wifiSizeLayout = (LinearLayout) this.view.findViewById(R.id.layout_video_size_wifi);
        this.wifiFramerateLayout = (LinearLayout) this.view.findViewById(R.id.layout_video_framerate_wifi);
        this.mobileSizeLayout = (LinearLayout) this.view.findViewById(R.id.layout_video_size_mobile);
        this.mobileFramerateLayout = (LinearLayout) this.view.findViewById(R.id.layout_video_framerate_mobile);
        this.pcResolutionLayout = (LinearLayout) this.view.findViewById(R.id.layout_avsettings_change_pc_resolution);
        this.wifiBitrateBar = (SeekBar) this.view.findViewById(R.id.seekBar_avsettings_max_wifi_bitrate);
        this.mobileBitrateBar = (SeekBar) this.view.findViewById(R.id.seekBar_avsettings_max_mobile_bitrate);
        this.displaySwitch = (SwitchCompat) this.view.findViewById(R.id.checkBox_turn_off_pc_display);
        this.inputSwitch = (SwitchCompat) this.view.findViewById(R.id.checkBox_turn_off_pc_input);
        this.inputLayout = (LinearLayout) this.view.findViewById(R.id.layout_generalsettings_turn_off_pc_input);
        this.audioSwitch = (SwitchCompat) this.view.findViewById(R.id.checkBox_turn_off_pc_audio);
        this.forceConanSwitch = (SwitchCompat) this.view.findViewById(R.id.switch_force_conan);
        this.forceCompatSwitch = (SwitchCompat) this.view.findViewById(R.id.switch_force_compat);
        RemoteSession remoteSession = RemoteSession.instance;
        // Rows are hidden (8 is View.GONE, 0 is View.VISIBLE) only when connected with a layout
        // shown. release() repeats this on every show, since the state can change between calls.
        if (remoteSession.isConnected()) {
            boolean desktopMode = ARC2.layoutManager.layoutShown;
            ((LinearLayout) this.view.findViewById(R.id.layout_generalsettings_turn_off_pc_display)).setVisibility(desktopMode ? 8 : 0);
            ((LinearLayout) this.view.findViewById(R.id.layout_generalsettings_turn_off_pc_input)).setVisibility(desktopMode ? 8 : 0);
            ((LinearLayout) this.view.findViewById(R.id.layout_avsettings_force_conan)).setVisibility(desktopMode ? 8 : 0);
            ((LinearLayout) this.view.findViewById(R.id.layout_avsettings_force_compat)).setVisibility(desktopMode ? 8 : 0);
            ((TextView) this.view.findViewById(R.id.textView_avsettings_wifi_section_title)).setVisibility(desktopMode ? 8 : 0);
            ((TextView) this.view.findViewById(R.id.textView_avsettings_mobile_section_title)).setVisibility(desktopMode ? 8 : 0);
            this.mobileSizeLayout.setVisibility(desktopMode ? 8 : 0);
            this.mobileFramerateLayout.setVisibility(desktopMode ? 8 : 0);
            ((LinearLayout) this.view.findViewById(R.id.layout_video_bitrate_mobile)).setVisibility(desktopMode ? 8 : 0);
        }
        this.wifiSizeLayout.setOnClickListener(this);
        this.wifiFramerateLayout.setOnClickListener(this);
        this.mobileSizeLayout.setOnClickListener(this);
        this.mobileFramerateLayout.setOnClickListener(this);
        this.pcResolutionLayout.setOnClickListener(this);
        this.backButton.setOnClickListener(this);
        // Listeners are attached before the switches are set. A state change here therefore runs
        // onCheckedChanged and writes keys 3 and 4. release() instead detaches the listeners while
        // restoring.
        this.displaySwitch.setOnCheckedChangeListener(this);
        this.inputSwitch.setOnCheckedChangeListener(this);
        this.audioSwitch.setOnCheckedChangeListener(this);
        this.displaySwitch.setChecked(this.displayOff);
        this.audioSwitch.setChecked(this.audioOff);
        // With the display off, the input row is dimmed and disabled and its switch is shown on.
        // The listener is removed around setChecked so that inputOff and key 5 keep their stored
        // value.
        if (this.displayOff) {
            this.inputLayout.setAlpha(0.3f);
            this.inputSwitch.setEnabled(false);
            this.inputSwitch.setOnCheckedChangeListener(null);
            this.inputSwitch.setChecked(true);
            this.inputSwitch.setOnCheckedChangeListener(this);
        } else {
            this.inputLayout.setAlpha(1.0f);
            this.inputSwitch.setEnabled(true);
            this.inputSwitch.setChecked(this.inputOff);
        }
        // The force switches also get this screen as their click listener, but onClick matches
        // none of their ids, so only onCheckedChanged acts on them.
        this.forceConanSwitch.setEnabled(true);
        this.forceConanSwitch.setChecked(AppHolder.settings.getBoolean(28));
        this.forceConanSwitch.setOnClickListener(this);
        this.forceConanSwitch.setOnCheckedChangeListener(this);
        this.forceCompatSwitch.setEnabled(true);
        this.forceCompatSwitch.setChecked(AppHolder.settings.getBoolean(37));
        this.forceCompatSwitch.setOnClickListener(this);
        this.forceCompatSwitch.setOnCheckedChangeListener(this);
        this.wifiBitrateBar.setOnSeekBarChangeListener(this);
        this.mobileBitrateBar.setOnSeekBarChangeListener(this);
        // Bar ranges match the clamp ceilings in setWifiBitrate and setMobileBitrate: 1000 is
        // 100.0 Mbps and 500 is 50.0 Mbps.
        this.wifiBitrateBar.setMax(1000);
        this.mobileBitrateBar.setMax(500);
        // A screen that was visible is reloaded and shown again; a hidden one stays hidden.
        if (wasVisible) {
            release();
        } else {
            hide();
        }
    }

    /**
     * Shows the screen and loads each value from AppHolder.settings. super.release() clears the
     * host's screenActive flag and hides the menu controller when it is in use. The Wi-Fi size,
     * frame rate and bitrate come from keys 55, 54 and 53 in desktop mode and from 10, 9 and 1
     * otherwise. Mobile values always use keys 8, 7 and 2.
     */
    @Override
    public void release() {
        super.release();
        this.view.setVisibility(View.VISIBLE);
        this.visible = true;
        this.backButton.setEnabled(true);
        this.displaySwitch.setEnabled(true);
        this.audioSwitch.setEnabled(true);
        this.inputSwitch.setEnabled(true);
        this.forceConanSwitch.setEnabled(true);
        this.forceConanSwitch.setChecked(AppHolder.settings.getBoolean(28));
        this.forceCompatSwitch.setEnabled(true);
        this.forceCompatSwitch.setChecked(AppHolder.settings.getBoolean(37));
        RemoteSession remoteSession = RemoteSession.instance;
        // Desktop mode is recomputed from the connection and layout state here, so the hidden rows
        // and the chosen keys follow the state at the moment the screen is shown.
        boolean desktopMode = remoteSession.isConnected() && ARC2.layoutManager.layoutShown;
        ((LinearLayout) this.view.findViewById(R.id.layout_generalsettings_turn_off_pc_display)).setVisibility(desktopMode ? 8 : 0);
        ((LinearLayout) this.view.findViewById(R.id.layout_generalsettings_turn_off_pc_input)).setVisibility(desktopMode ? 8 : 0);
        ((LinearLayout) this.view.findViewById(R.id.layout_avsettings_force_conan)).setVisibility(desktopMode ? 8 : 0);
        ((LinearLayout) this.view.findViewById(R.id.layout_avsettings_force_compat)).setVisibility(desktopMode ? 8 : 0);
        ((TextView) this.view.findViewById(R.id.textView_avsettings_wifi_section_title)).setVisibility(desktopMode ? 8 : 0);
        ((TextView) this.view.findViewById(R.id.textView_avsettings_mobile_section_title)).setVisibility(desktopMode ? 8 : 0);
        this.mobileSizeLayout.setVisibility(desktopMode ? 8 : 0);
        this.mobileFramerateLayout.setVisibility(desktopMode ? 8 : 0);
        ((LinearLayout) this.view.findViewById(R.id.layout_video_bitrate_mobile)).setVisibility(desktopMode ? 8 : 0);
        TextView textView = (TextView) this.view.findViewById(R.id.textView_video_size_wifi_value);
        PrefsStore prefsStore = AppHolder.settings;
        this.wifiVideoSize = prefsStore.getInt(desktopMode ? 55 : 10);
        StringBuilder sb = new StringBuilder();
        sb.append(this.wifiVideoSize);
        sb.append("p");
        textView.setText(sb.toString());
        TextView textView2 = (TextView) this.view.findViewById(R.id.textView_video_size_mobile_value);
        int mobileSize = prefsStore.getInt(8);
        this.mobileVideoSize = mobileSize;
        textView2.setText(mobileSize + "p");
        TextView textView3 = (TextView) this.view.findViewById(R.id.textView_video_framerate_wifi_value);
        this.wifiFramerate = prefsStore.getInt(desktopMode ? 54 : 9);
        textView3.setText("" + this.wifiFramerate);
        TextView textView4 = (TextView) this.view.findViewById(R.id.textView_video_framerate_mobile_value);
        int mobileRate = prefsStore.getInt(7);
        this.mobileFramerate = mobileRate;
        textView4.setText("" + mobileRate);
        this.wifiSizeLayout.setEnabled(true);
        this.wifiFramerateLayout.setEnabled(true);
        this.mobileSizeLayout.setEnabled(true);
        this.mobileFramerateLayout.setEnabled(true);
        this.wifiBitrateBar.setEnabled(true);
        this.mobileBitrateBar.setEnabled(true);
        SwitchCompat switchCompat = (SwitchCompat) this.view.findViewById(R.id.switch_force_conan);
        TextView textView5 = (TextView) this.view.findViewById(R.id.textView_avsettings_force_conan);
        if (switchCompat != null && textView5 != null) {
            switchCompat.setChecked(prefsStore.getBoolean(28));
            switchCompat.setEnabled(true);
            switchCompat.setAlpha(1.0f);
            textView5.setAlpha(1.0f);
        }
        ((SwitchCompat) this.view.findViewById(R.id.switch_force_compat)).setChecked(prefsStore.getBoolean(37));
        // Bars get the raw stored values before clamping, so a stored 2 puts the bar at 2 while
        // setWifiBitrate keeps and shows 4. setProgress reports fromUser false, so
        // onProgressChanged ignores it.
        int bitrate = prefsStore.getInt(2);
        this.mobileBitrate = bitrate;
        this.wifiBitrate = prefsStore.getInt(desktopMode ? 53 : 1);
        this.wifiBitrateBar.setProgress(this.wifiBitrate);
        this.mobileBitrateBar.setProgress(bitrate);
        // The setters also set dirty. dirty is cleared at the end of this method because loading
        // stored values is not a change.
        setWifiBitrate(this.wifiBitrate);
        setMobileBitrate(this.mobileBitrate);
        this.displayOff = prefsStore.getBoolean(3);
        this.audioOff = prefsStore.getBoolean(4);
        this.inputOff = prefsStore.getBoolean(5);
        // Listeners are detached while the stored switch states are applied. This stops the
        // restore from writing the settings back or calling refreshDisplay. They are reattached
        // afterwards.
        this.displaySwitch.setOnCheckedChangeListener(null);
        this.audioSwitch.setOnCheckedChangeListener(null);
        this.inputSwitch.setOnCheckedChangeListener(null);
        this.displaySwitch.setChecked(this.displayOff);
        this.audioSwitch.setChecked(this.audioOff);
        if (this.displayOff) {
            this.inputLayout.setAlpha(0.3f);
            this.inputSwitch.setEnabled(false);
            this.inputSwitch.setOnCheckedChangeListener(null);
            this.inputSwitch.setChecked(true);
            this.inputSwitch.setOnCheckedChangeListener(this);
        } else {
            this.inputLayout.setAlpha(1.0f);
            this.inputSwitch.setEnabled(true);
            this.inputSwitch.setChecked(this.inputOff);
        }
        this.displaySwitch.setOnCheckedChangeListener(this);
        this.audioSwitch.setOnCheckedChangeListener(this);
        this.inputSwitch.setOnCheckedChangeListener(this);
        // Raises the view above its siblings in the container.
        this.view.bringToFront();
        ARC2 activity = this.app;
        LayoutManager layoutManager = ARC2.layoutManager;
        // Because && binds tighter than ||, the PC resolution row is disabled when disconnected.
        // It is also disabled when a layout manager exists, no layout is shown and the host is not
        // editing. Example: connected, layoutShown false and editing false gives the
        // desktop-mode-only text.
        if (layoutManager != null && !layoutManager.layoutShown && !activity.editing || !remoteSession.isConnected()) {
            this.pcResolutionLayout.setEnabled(false);
            TextView textView6 = (TextView) this.view.findViewById(R.id.textView_avsettings_change_pc_resolution_value);
            if (remoteSession.isConnected()) {
                UiHelpers.setText(this.app.context, R.string.available_only_in_desktop_mode, textView6);
            } else {
                UiHelpers.setText(this.app.context, R.string.disconnected, textView6);
            }
            this.pcResolutionLayout.setAlpha(0.75f);
        } else {
            // serverIds holds flat width/height pairs, so two entries are one resolution. With
            // fewer, the row still shows the default resolution but stays disabled.
            ArrayList arrayList = remoteSession.serverIds;
            if (arrayList != null && arrayList.size() >= 2) {
                this.pcResolutionLayout.setEnabled(true);
                updateResolution();
                this.pcResolutionLayout.setAlpha(1.0f);
            } else {
                this.pcResolutionLayout.setEnabled(false);
                updateResolution();
                this.pcResolutionLayout.setAlpha(0.75f);
            }
        }
        this.dirty = false;
    }

    /**
     * Disables the back button and removes its listener while SendCommandTask(1) is handed to
     * ARC2.executor, then restores both. The task is queued only when the screen is visible and
     * connected. Each display, audio or input switch change calls this.
     */
    public void refreshDisplay() {
        this.backButton.setEnabled(false);
        this.backButton.setOnClickListener(null);
        if (this.visible && RemoteSession.instance.isConnected()) {
            ARC2.executor.execute(new SendCommandTask(1));
        }
        this.backButton.setOnClickListener(this);
        this.backButton.setEnabled(true);
    }

    /**
     * Clamps to 4..500 tenths of Mbps, keeps the result and shows it with one decimal in the
     * default locale. Example: 3 becomes 4 and shows 0.4 Mbps; 612 becomes 500 and shows 50.0
     * Mbps. It does not store the value; callers write key 2 themselves.
     */
    public void setMobileBitrate(int bitrate) {
        if (bitrate > 500) {
            bitrate = 500;
        }
        if (bitrate < 4) {
            bitrate = 4;
        }
        this.mobileBitrate = bitrate;
        ((TextView) this.view.findViewById(R.id.textView_avsettings_max_mobile_bitrate_value)).setText(String.format("%.1f Mbps", Float.valueOf(this.mobileBitrate / 10.0f)));
        this.dirty = true;
    }

    /**
     * Works like setMobileBitrate with a ceiling of 1000, so 755 shows 75.5 Mbps. Callers store
     * the result under key 53 or key 1.
     */
    public void setWifiBitrate(int bitrate) {
        if (bitrate > 1000) {
            bitrate = 1000;
        }
        if (bitrate < 4) {
            bitrate = 4;
        }
        this.wifiBitrate = bitrate;
        ((TextView) this.view.findViewById(R.id.textView_avsettings_max_wifi_bitrate_value)).setText(String.format("%.1f Mbps", Float.valueOf(this.wifiBitrate / 10.0f)));
        this.dirty = true;
    }

    /**
     * Shows PrefsStore.defaultResolution as width x height; 1920 and 1080 give 1920x1080. It does
     * not read serverIds.
     */
    public void updateResolution() {
        ((TextView) this.view.findViewById(R.id.textView_avsettings_change_pc_resolution_value)).setText(PrefsStore.defaultResolution[0] + "x" + PrefsStore.defaultResolution[1]);
    }

    /**
     * Dispatches by view id. The size and frame-rate rows open a picker seeded with the current
     * value, with 0 for Wi-Fi or 1 for mobile. The picker is given this screen, whose
     * onSizeChanged and onOffsetChanged treat type 0 as Wi-Fi.
     */
    @Override
    public void onClick(View view) {
        if (view.getId() == this.backButton.getId()) {
            hide();
            // Going back reopens the menu only when connected.
            if (RemoteSession.instance.isConnected()) {
                this.app.setMenuOpen(true);
                return;
            }
            return;
        }
        if (view.getId() == this.wifiSizeLayout.getId()) {
            new ResolutionListDialog(this.app, this, this.wifiVideoSize, 0);
            return;
        }
        if (view.getId() == this.mobileSizeLayout.getId()) {
            new ResolutionListDialog(this.app, this, this.mobileVideoSize, 1);
            return;
        }
        if (view.getId() == this.wifiFramerateLayout.getId()) {
            new FrameRatePickerDialog(this.app, this, this.wifiFramerate, 0);
            return;
        }
        if (view.getId() == this.mobileFramerateLayout.getId()) {
            new FrameRatePickerDialog(this.app, this, this.mobileFramerate, 1);
        } else if (view.getId() == this.pcResolutionLayout.getId()) {
            // The row is disabled and dimmed before the list dialog is built.
            this.pcResolutionLayout.setEnabled(false);
            this.pcResolutionLayout.setAlpha(0.75f);
            ARC2 activity = this.app;
            // The handler holds the dialog, the filtered pair list and the host. It is both the
            // list's item-click listener and the dialog's dismiss listener.
            DialogActionHandler handler = new DialogActionHandler(1);
            handler.dialog = null;
            handler.target = null;
            handler.host = activity;
            AlertDialog.Builder builder = new AlertDialog.Builder(activity);
            View menuView = activity.getLayoutInflater().inflate(R.layout.pcresolutions_context_menu, null);
            ((TextView) menuView.findViewById(R.id.textView_pcresolutions_context_menu_title)).setText(activity.context.getResources().getString(R.string.pcresolutions_context_menu_title));
            Point point = new Point();
            // Fills point with the display size; a side that is not positive is replaced by 8192
            // below.
            activity.getDisplaySize(point);
            handler.target = new ArrayList<>();
            // The list holds width/height pairs; keep those that fit the display (in either orientation) with a small margin.
            int index = 0;
            while (true) {
                ArrayList resolutions = RemoteSession.instance.serverIds;
                if (index >= resolutions.size()) {
                    break;
                }
                ShortPair pair = new ShortPair();
                pair.first = 0;
                pair.second = 0;
                pair.first = (Short) resolutions.get(index);
                short height = pair.second = (Short) resolutions.get(index + 1);
                int maxWidth = point.x;
                int maxHeight = point.y;
                if (maxWidth <= 0) {
                    maxWidth = 8192;
                }
                if (maxHeight <= 0) {
                    maxHeight = 8192;
                }
                // Puts the longer display side in maxWidth so the test does not depend on
                // orientation. Example: a 1080x2340 display gives limits of 2440 by 1180 after the
                // 100 margin, so 1920x1080 is kept and 2560x1440 is dropped.
                if (maxWidth < maxHeight) {
                    int swap = maxHeight;
                    maxHeight = maxWidth;
                    maxWidth = swap;
                }
                short width = pair.first;
                maxWidth += 100;
                if (width <= maxWidth) {
                    maxHeight += 100;
                    if (height <= maxHeight) {
                        ((ArrayList) handler.target).add(pair);
                    }
                }
                // Steps by two to the next pair. maxWidth and maxHeight are recomputed from point
                // on each pass, so the margins do not accumulate.
                index += 2;
            }
            // When no pair fits, no adapter is set, and the dialog is still shown with an empty
            // list.
            if (((ArrayList) handler.target).size() > 0) {
                ListView listView = (ListView) menuView.findViewById(R.id.listView_pcresolutions);
                if (listView != null) {
                    Context context = handler.host;
                    ArrayList items = (ArrayList) handler.target;
                    ItemAdapter adapter = new ItemAdapter(5);
                    adapter.inflater = null;
                    adapter.items = items;
                    // The adapter uses the system layout inflater taken from the host context.
                    adapter.inflater = (LayoutInflater) context.getSystemService("layout_inflater");
                    listView.setAdapter(adapter);
                    listView.setOnItemClickListener(handler);
                }
            }
            AlertDialog dialog = builder.create();
            handler.dialog = dialog;
            // Zero spacing lets the inflated menu fill the dialog from edge to edge.
            dialog.setView(menuView, 0, 0, 0, 0);
            handler.host.prepareDialog(dialog);
            dialog.setOnDismissListener(handler);
            // Back and outside taps cancel the dialog, and cancelling also runs the handler's
            // dismiss listener.
            dialog.setCancelable(true);
            dialog.setCanceledOnTouchOutside(true);
            UiHelpers.showWithBackground(0, dialog.getWindow(), dialog);
        }
    }

    /**
     * Only user drags count; the setProgress calls in release() pass fromUser false. Each move
     * clamps through the setter, which marks dirty, and stores the clamped value. Mobile goes
     * under key 2, and Wi-Fi under key 53 in desktop mode or key 1 otherwise.
     */
    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        if (fromUser) {
            if (seekBar.getId() == this.mobileBitrateBar.getId()) {
                setMobileBitrate(progress);
                AppHolder.settings.setInt(2, this.mobileBitrate);
            } else if (seekBar.getId() == this.wifiBitrateBar.getId()) {
                RemoteSession remoteSession = RemoteSession.instance;
                boolean desktopMode = remoteSession.isConnected() && ARC2.layoutManager.layoutShown;
                setWifiBitrate(progress);
                AppHolder.settings.setInt(desktopMode ? 53 : 1, this.wifiBitrate);
            }
        }
    }

    /**
     * Stores the current value again when the drag ends, using the same keys as onProgressChanged.
     */
    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
        if (seekBar.getId() == this.mobileBitrateBar.getId()) {
            AppHolder.settings.setInt(2, this.mobileBitrate);
        } else if (seekBar.getId() == this.wifiBitrateBar.getId()) {
            RemoteSession remoteSession = RemoteSession.instance;
            boolean desktopMode = remoteSession.isConnected() && ARC2.layoutManager.layoutShown;
            AppHolder.settings.setInt(desktopMode ? 53 : 1, this.wifiBitrate);
        }
    }

    /**
     * Type 0, or any type in desktop mode, updates the Wi-Fi size and stores it under key 55 in
     * desktop mode or key 10 otherwise. Type 1 outside desktop mode goes to key 8. In desktop mode
     * the mobile rows are hidden and any pick is stored as Wi-Fi.
     */
    @Override
    public void onSizeChanged(int type, int size) {
        RemoteSession remoteSession = RemoteSession.instance;
        boolean desktopMode = remoteSession.isConnected() && ARC2.layoutManager.layoutShown;
        if (type == 0 || desktopMode) {
            this.wifiVideoSize = size;
            ((TextView) this.view.findViewById(R.id.textView_video_size_wifi_value)).setText(size + "p");
            AppHolder.settings.setInt(desktopMode ? 55 : 10, this.wifiVideoSize);
        } else {
            this.mobileVideoSize = size;
            ((TextView) this.view.findViewById(R.id.textView_video_size_mobile_value)).setText(size + "p");
            AppHolder.settings.setInt(8, this.mobileVideoSize);
        }
        this.dirty = true;
    }

    /**
     * Routes the frame rate the same way as onSizeChanged routes the size. Wi-Fi goes under key 54
     * in desktop mode or key 9 otherwise, and mobile under key 7. The value is shown as a plain
     * number.
     */
    @Override
    public void onOffsetChanged(int type, int framerate) {
        RemoteSession remoteSession = RemoteSession.instance;
        boolean desktopMode = remoteSession.isConnected() && ARC2.layoutManager.layoutShown;
        if (type == 0 || desktopMode) {
            this.wifiFramerate = framerate;
            TextView textView = (TextView) this.view.findViewById(R.id.textView_video_framerate_wifi_value);
            StringBuilder sb = new StringBuilder();
            sb.append(framerate);
            sb.append("");
            textView.setText(sb.toString());
            AppHolder.settings.setInt(desktopMode ? 54 : 9, this.wifiFramerate);
        } else {
            this.mobileFramerate = framerate;
            TextView textView2 = (TextView) this.view.findViewById(R.id.textView_video_framerate_mobile_value);
            StringBuilder sb2 = new StringBuilder();
            sb2.append(framerate);
            sb2.append("");
            textView2.setText(sb2.toString());
            AppHolder.settings.setInt(7, this.mobileFramerate);
        }
        this.dirty = true;
    }

    /**
     * Writes each switch straight to settings: display key 3, audio key 4, input key 5, and the
     * force switches keys 28 and 37. The display, audio and input switches also call
     * refreshDisplay. Only the force-compat switch sets dirty.
     */
    @Override
    public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
        if (compoundButton.getId() == this.displaySwitch.getId()) {
            this.displayOff = isChecked;
            AppHolder.settings.setBoolean(3, isChecked);
            refreshDisplay();
            // Turning the display off forces the input switch on and disabled without touching
            // inputOff. Turning it on again restores inputOff with the listener attached, so a
            // state change rewrites key 5 with that value and calls refreshDisplay again.
            if (isChecked) {
                this.inputLayout.setAlpha(0.3f);
                this.inputSwitch.setEnabled(false);
                this.inputSwitch.setOnCheckedChangeListener(null);
                this.inputSwitch.setChecked(true);
                this.inputSwitch.setOnCheckedChangeListener(this);
                return;
            }
            this.inputLayout.setAlpha(1.0f);
            this.inputSwitch.setEnabled(true);
            this.inputSwitch.setChecked(this.inputOff);
            return;
        }
        if (compoundButton.getId() == this.audioSwitch.getId()) {
            this.audioOff = isChecked;
            AppHolder.settings.setBoolean(4, isChecked);
            refreshDisplay();
        } else if (compoundButton.getId() == this.inputSwitch.getId()) {
            this.inputOff = isChecked;
            AppHolder.settings.setBoolean(5, isChecked);
            refreshDisplay();
        } else if (compoundButton.getId() == this.forceConanSwitch.getId()) {
            AppHolder.settings.setBoolean(28, isChecked);
        } else if (compoundButton.getId() == this.forceCompatSwitch.getId()) {
            AppHolder.settings.setBoolean(37, isChecked);
            this.dirty = true;
        }
    }

}
