/*
 * Builds and drives a settings screen that binds switches, a slider and clickable rows to a shared
 * key-indexed preferences store. build() looks up the widgets in a view the activity already holds
 * and attaches some listeners, then shows the screen through release() or hides it. release()
 * refreshes every control from stored values and the current session, and only then attaches the
 * remaining listeners, so restoring state does not write the same values back. User changes come
 * back through onCheckedChanged, onClick and the seek bar callbacks, which write the matching keys
 * and, for some settings, also update live fields on the activity, ControlLayout or PrefsStore.
 * The language, relay and microphone rows open list dialogs whose taps and dismissal go to a
 * ListSelectionListener, while the custom port row opens a CustomPortDialog.
 */
package app.layouteditor;

import android.app.AlertDialog;
import android.app.PictureInPictureParams;
import android.content.Context;
import android.content.SharedPreferences;
import android.media.AudioDeviceInfo;
import android.media.AudioManager;
import android.os.Build;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.appcompat.widget.SwitchCompat;
import androidx.fragment.app.UiHelpers;

import com.rennezo.alrevel.ARC2;
import com.rennezo.alrevel.R;

import java.util.ArrayList;
import java.util.Locale;

import app.audio.AudioDeviceHelper;

import app.devices.AudioDeviceLogger;

import app.controls.ControlLayout;
import app.dialog.CustomPortDialog;
import app.dialog.KeyValuePair;
import app.dialog.MicDeviceItem;
import app.dialog.MultiListAdapter;
import app.dialog.MultiplayerWarning;
import app.dialog.ListSelectionListener;
import app.dialog.TaggedPayload;
import app.relay.DeviceInfo;
import app.relay.AccountInfo;
import app.relay.SessionInfo;
import app.remote.AppHolder;
import app.remote.KeyMapper;
import app.remote.PrefsStore;
import app.remote.RemoteSession;

/**
 * The screen is its own listener for clicks, switch changes and slider moves, so each callback
 * tells its source apart by comparing view ids with the widget fields set in build().
 */
public final class GeneralSettingsMenu extends Screen implements View.OnClickListener, CompoundButton.OnCheckedChangeListener, SeekBar.OnSeekBarChangeListener{
    /**
     * The custom-port dialog currently referenced, if any; both the custom port row and the
     * force-port switch dismiss and drop the previous one before creating a new one, so at most
     * one is held here at a time.
     */
    public CustomPortDialog customPortDialog;
    public ImageView backButton;
    public SwitchCompat autoReconnectSwitch;
    public SwitchCompat showTipsSwitch;
    public SwitchCompat hideNavbarSwitch;
    public SwitchCompat joyconMultiplayerSwitch;
    public SwitchCompat allowHdrSwitch;
    public SwitchCompat hapticFeedbackSwitch;
    public SeekBar desktopSensitivitySeekBar;
    public TextView desktopSensitivityValue;
    public SwitchCompat captureMicrophoneSwitch;
    public SwitchCompat autoShowKeyboardSwitch;
    /**
     * In-memory copy of key 25: build() reads it from the store, release() pushes it into the
     * switch, and onCheckedChanged updates it together with the store.
     */
    public boolean autoShowKeyboardEnabled;
    public SwitchCompat forceHorizontalSwitch;
    public SwitchCompat forceCustomPortSwitch;
    public SwitchCompat p2pEcSwitch;
    public LinearLayout languageLayout;
    public LinearLayout micDeviceLayout;
    public LinearLayout allowHdrLayout;
    public LinearLayout preferredRelayLayout;
    public LinearLayout customPortLayout;

    @Override
    public final ScreenType getType() {
        return ScreenType.GENERAL_SETTINGS;
    }
    /**
     * Writes key 16 of the shared store: the connected peer's imsi when pinned, an empty string
     * when not. When pinning with no peer present nothing is written, so whatever was stored
     * before stays.
     */
    public static void applyPinnedHost(boolean pinned) {
        if (pinned) {
            DeviceInfo device = RemoteSession.instance.session.peer;
            if (device != null) {
                AppHolder.settings.setString(device.imsi, 16);
            }
        } else {
            AppHolder.settings.setString("", 16);
        }
    }

    @Override
    public final void hide() {
        // The base hide runs first; then the view is taken out of layout with GONE and the flag
        // that isShown() reports is cleared.
        super.hide();
        this.view.setVisibility(View.GONE);
        this.visible = false;
    }

    @Override
    public final boolean isShown() {
        return this.visible;
    }

    @Override
    public final void build() {
        // Visibility is captured before the teardown below, because hide() clears the flag and the
        // rebuilt screen must come back in the same state it was in.
        boolean wasVisible = this.visible;
        // On a rebuild the old view is detached first so the same view object is never added to
        // the container twice; on a first build nothing is removed. The lines after this block use
        // app and container unconditionally, so both must already be set.
        if (this.view != null && this.app != null && this.container != null) {
            this.hide();
            this.container.removeView(this.view);
        }
        this.view = this.app.generalSettingsView;
        this.container.addView(this.view, new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT));
        this.backButton = this.view.findViewById(R.id.imageView_menu_header_back);
        TextView titleView = this.view.findViewById(R.id.textView_menu_header_title);
        UiHelpers.setText(this.app.context,R.string.menu_general_settings_title,titleView);
        this.backButton.setOnClickListener(this);
        ((LinearLayout) this.view.findViewById(R.id.layout_menu_header)).setOnClickListener(null);
        this.autoReconnectSwitch = this.view.findViewById(R.id.checkBox_auto_reconnect);
        this.allowHdrSwitch = this.view.findViewById(R.id.checkBox_allow_hdr);
        this.showTipsSwitch = this.view.findViewById(R.id.checkBox_show_tips);
        this.hideNavbarSwitch = this.view.findViewById(R.id.checkBox_hide_navbar);
        this.joyconMultiplayerSwitch = this.view.findViewById(R.id.checkBox_joycon_multiplayer);
        this.hapticFeedbackSwitch = this.view.findViewById(R.id.checkBox_haptic_feedback);
        this.autoShowKeyboardSwitch = this.view.findViewById(R.id.checkBox_auto_show_keyboard);
        this.captureMicrophoneSwitch = this.view.findViewById(R.id.checkBox_capture_microphone);
        this.forceHorizontalSwitch = this.view.findViewById(R.id.checkBox_force_horizontal);
        this.forceCustomPortSwitch = this.view.findViewById(R.id.checkBox_force_customport);
        this.p2pEcSwitch = this.view.findViewById(R.id.checkBox_p2p_ec);
        this.desktopSensitivitySeekBar = this.view.findViewById(R.id.seekBar_desktop_sensitivity);
        this.desktopSensitivityValue = this.view.findViewById(R.id.textView_desktop_sensitivity_value);
        this.languageLayout = this.view.findViewById(R.id.layout_generalsettings_language);
        this.micDeviceLayout = this.view.findViewById(R.id.layout_generalsettings_micdevice);
        LinearLayout autoReconnectLayout = this.view.findViewById(R.id.layout_generalsettings_auto_reconnect);
        this.allowHdrLayout = this.view.findViewById(R.id.layout_generalsettings_allow_hdr);
        LinearLayout turnOffPcDisplayLayout = this.view.findViewById(R.id.layout_generalsettings_turn_off_pc_display);
        LinearLayout turnOffPcAudioLayout = this.view.findViewById(R.id.layout_generalsettings_turn_off_pc_audio);
        this.preferredRelayLayout = this.view.findViewById(R.id.layout_generalsettings_preferredrelay);
        this.customPortLayout = this.view.findViewById(R.id.layout_generalsettings_customport);
        LinearLayout hideNavbarLayout = this.view.findViewById(R.id.layout_generalsettings_hide_navbar);
        this.languageLayout.setOnClickListener(this);
        this.micDeviceLayout.setOnClickListener(this);
        this.preferredRelayLayout.setOnClickListener(this);
        this.customPortLayout.setOnClickListener(this);
        // These listeners stay attached from here on, so when release() later calls setChecked on
        // these switches and the shown state actually changes, onCheckedChanged runs and writes
        // the store.
        this.autoReconnectSwitch.setOnCheckedChangeListener(this);
        this.allowHdrSwitch.setOnCheckedChangeListener(this);
        // These seven switches get their listener only in release(), after their stored state has
        // been set, so restoring them does not write back to the store.
        this.showTipsSwitch.setOnCheckedChangeListener(null);
        this.hideNavbarSwitch.setOnCheckedChangeListener(null);
        this.joyconMultiplayerSwitch.setOnCheckedChangeListener(null);
        this.hapticFeedbackSwitch.setOnCheckedChangeListener(null);
        this.forceHorizontalSwitch.setOnCheckedChangeListener(null);
        this.forceCustomPortSwitch.setOnCheckedChangeListener(null);
        this.p2pEcSwitch.setOnCheckedChangeListener(null);
        this.autoShowKeyboardSwitch.setOnCheckedChangeListener(this);
        this.autoShowKeyboardEnabled = AppHolder.settings.getBoolean(25);
        this.captureMicrophoneSwitch.setOnCheckedChangeListener(this);
        this.desktopSensitivitySeekBar.setOnSeekBarChangeListener(this);
        // A screen that was visible is shown again through release(), which also refreshes every
        // control; otherwise it stays hidden until something calls release().
        if (wasVisible) {
            this.release();
        } else {
            this.hide();
        }
    }

    @Override
    public final void release() {
        // Shows the screen and refreshes every control from the store, the session and the
        // display; the order matters because several switches get their listeners only after their
        // state is set.
        super.release();
        int sdkVersion = Build.VERSION.SDK_INT;
        boolean[] isShownArr = this.app.flags;
        isShownArr[0] = false;
        this.view.setVisibility(View.VISIBLE);
        this.visible = true;
        this.backButton.setEnabled(true);
        this.autoReconnectSwitch.setEnabled(true);
        this.showTipsSwitch.setEnabled(true);
        this.hideNavbarSwitch.setEnabled(true);
        this.captureMicrophoneSwitch.setEnabled(true);
        this.autoShowKeyboardSwitch.setEnabled(true);
        this.languageLayout.setEnabled(true);
        this.preferredRelayLayout.setEnabled(true);
        this.customPortLayout.setEnabled(true);
        this.forceHorizontalSwitch.setEnabled(true);
        this.forceCustomPortSwitch.setEnabled(true);
        this.p2pEcSwitch.setEnabled(true);
        this.joyconMultiplayerSwitch.setEnabled(true);
        this.hapticFeedbackSwitch.setEnabled(true);
        ProgressBar progressBar = this.desktopSensitivitySeekBar;
        // The slider runs 0 to 100 and maps linearly onto scales 0.5 to 4.0. A scale of 1.0 gives
        // (int)(100 * 0.5 / 3.5) = 14, and moving back from 14 gives 0.14 * 3.5 + 0.5 = 0.99,
        // since the conversion truncates.
        progressBar.setMax(100);
        this.desktopSensitivitySeekBar.setEnabled(true);
        ProgressBar progressBar2 = this.desktopSensitivitySeekBar;
        int progress = (int)( ((100 * (ControlLayout.scale - 0.5f))) / 3.5f);
        progressBar2.setProgress(progress);
        TextView textView = this.desktopSensitivityValue;
        // The label truncates to one decimal instead of rounding: a scale of 1.27 gives (int)12.7
        // = 12, shown as 1.2.
        float value = (int)((10 * ControlLayout.scale)) / 10.0f;
        textView.setText(Float.toString(value));
        PrefsStore prefs = AppHolder.settings;
        RemoteSession session =  RemoteSession.instance;
        String pinnedId = prefs.getString(16);
        boolean pinned = false;
        DeviceInfo deviceInfo = session.session.peer;
        // Counts as pinned only when a peer is present, an id is stored and that id equals the
        // peer's imsi; an empty stored id never counts.
        if (deviceInfo != null && (pinnedId.length() > 0) && (pinnedId.equals(deviceInfo.imsi))) {
            pinned = true;
        }
        // The non-short-circuit & reads all five keys; the switch shows on only when every one is
        // true, and onCheckedChanged writes the same five keys together, so one switch stands for
        // all of them.
        boolean allToggles = prefs.getBoolean(22)
                & prefs.getBoolean(24)
                & prefs.getBoolean(23)
                & prefs.getBoolean(21)
                & prefs.getBoolean(26);
        this.showTipsSwitch.setChecked(allToggles);
        this.showTipsSwitch.setOnCheckedChangeListener(this);
        this.hideNavbarSwitch.setChecked(prefs.getBoolean(27));
        this.hideNavbarSwitch.setOnCheckedChangeListener(this);
        // This switch is the inverse of key 50: a stored true shows the switch off, and
        // onCheckedChanged writes the negation back.
        SwitchCompat checkBox = this.joyconMultiplayerSwitch;
        boolean localMultiplayerPref = prefs.getBoolean(50);
        checkBox.setChecked(!localMultiplayerPref);
        this.joyconMultiplayerSwitch.setOnCheckedChangeListener(this);
        this.hapticFeedbackSwitch.setChecked(prefs.getBoolean(52));
        this.hapticFeedbackSwitch.setOnCheckedChangeListener(this);
        this.forceHorizontalSwitch.setChecked(prefs.getBoolean(39));
        this.forceHorizontalSwitch.setOnCheckedChangeListener(this);
        this.forceCustomPortSwitch.setChecked(prefs.getBoolean(40));
        this.forceCustomPortSwitch.setOnCheckedChangeListener(this);
        this.p2pEcSwitch.setChecked(prefs.getBoolean(44));
        this.p2pEcSwitch.setOnCheckedChangeListener(this);
        ARC2 activity = this.app;
        boolean audioReady =activity.audioReady;
        int audioPrefKey = 34;
        // The microphone controls are refreshed only when the activity reports audio ready. If
        // either permission is missing, key 34 is forced to false and the switch is left as it
        // was.
        if (audioReady) {
            if (activity.hasPermissions(new String[]{"android.permission.RECORD_AUDIO",
                    "android.permission.MODIFY_AUDIO_SETTINGS"})) {
                // Its listener was attached in build(), so if this changes the shown state, the
                // microphone branch of onCheckedChanged runs, including its permission check.
                this.captureMicrophoneSwitch.setChecked(prefs.getBoolean(audioPrefKey));
                boolean captureMic = this.captureMicrophoneSwitch.isChecked();
                // Below API 28 the device row is hidden outright; from 28 on it stays visible but
                // is disabled and drawn at half opacity while capture is off.
                if (sdkVersion < 28) {
                    this.micDeviceLayout.setVisibility(View.GONE);
                } else {
                    LinearLayout layout = this.micDeviceLayout;
                    layout.setEnabled(captureMic);
                    float alpha;
                    if (captureMic) {
                        alpha = 1.0f;
                    } else {
                        alpha = 0.5f;
                    }
                    this.micDeviceLayout.setAlpha(alpha);
                }
            } else {
                prefs.setBoolean(audioPrefKey,false);
            }
        }
        RemoteSession remote =  RemoteSession.instance;
        AccountInfo stats = remote.getNetworkStats();
        boolean supportsHdr = false;

        // HDR counts as supported only when the session stats exist and allow it, and the default
        // display reports a matching type or, from API 26, says it is in HDR mode.
        // getHdrCapabilities needs API 24, so older devices always get the disabled row.
        if (stats != null && stats.hdrAllowed) {
            if (sdkVersion >= 24) {
                WindowManager wm = (WindowManager)this.app.getSystemService(Context.WINDOW_SERVICE);
                if (wm != null) {
                    Display display = wm.getDefaultDisplay();
                    Display.HdrCapabilities caps = display.getHdrCapabilities   ();
                    if (caps != null) {
                        int[] types = caps.getSupportedHdrTypes();
                        if (types != null) {
                            int count = types.length;

                            for(int index = 0; index < count; ++index) {
                                int hdrType = types[index];
                                // HDR10 or HDR10+
                                if (hdrType == 2 || hdrType == 4) {
                                    supportsHdr = true;
                                }
                            }
                        }
                    }

                    if (Build.VERSION.SDK_INT >= 26 && display.isHdr()) {
                        supportsHdr = true;
                    }
                }
            }
        }

        // Without HDR support the row and switch are dimmed and disabled, but the switch still
        // shows the stored value of key 35.
        LinearLayout container = this.allowHdrLayout;
        float alpha;
        if (supportsHdr) {
            alpha = 1.0f;
        } else {
            alpha = 0.5f;
        }
        container.setAlpha(alpha);
        this.allowHdrLayout.setEnabled(supportsHdr);
        this.allowHdrSwitch.setEnabled(supportsHdr);
        this.allowHdrSwitch.setChecked(prefs.getBoolean(35));
        prefs.getInt(17);
        // Rewriting key 16 from the computed flag clears an id that belongs to a different peer:
        // stored "A" with peer imsi "B" gives pinned false and an empty key. With no peer, key 16
        // is left untouched.
        if (deviceInfo != null) {
            applyPinnedHost(pinned);
        }
        this.updateLanguageLabel();
        View view = this.view;
        if (view != null) {
            TextView textView1 = view.findViewById(R.id.textView_micdevice_value);
            if (textView1 != null) {
                // The microphone label shows the static PrefsStore.micDevice field, not a per-key
                // store read.
                textView1.setText(PrefsStore.micDevice);
            }
        }
        this.updatePreferredRelayLabel();
        View view2 = this.view;
        if (view2 != null) {
            TextView textView2 = (TextView)view2.findViewById(R.id.textView_customport_value);
            int customPort = AppHolder.settings.getInt(41);
            // A stored port of 0 is shown as the localized none text, and any other value as its
            // number, so 5000 reads "5000".
            if (customPort == 0) {
                UiHelpers.setText(this.app.context, R.string.none, textView2);
            } else {
                textView2.setText(String.valueOf(customPort));
            }
        }

        // The listener is already attached, so this writes key 25 from the in-memory field, which
        // build() read from key 25.
        this.autoShowKeyboardSwitch.setChecked(this.autoShowKeyboardEnabled);
        // The listener is detached around this setChecked, so showing the state does not write
        // key 16 again.
        this.autoReconnectSwitch.setOnCheckedChangeListener(null);
        this.autoReconnectSwitch.setChecked(pinned);
        this.autoReconnectSwitch.setOnCheckedChangeListener(this);
        // Raised last so the fully refreshed screen draws above its siblings in the container.
        this.view.bringToFront();
    }

    /**
     * Turns the stored language tag into a display name in the device's current locale. A tag like
     * "pt-rBR" is split at "-r" into language and region; a plain tag like "fr" gives a
     * language-only locale. Only the first character is uppercased.
     */
    public final void updateLanguageLabel() {
        View view = this.view;
        if (view != null) {
            TextView textView1 = view.findViewById(R.id.textView_language_value);
            if (textView1 != null) {
                Locale locale;
                if (PrefsStore.defaultLanguage.contains("-r")) {
                    String[] parts = PrefsStore.defaultLanguage.split("-r");
                    locale = new Locale(parts[0], parts[1]);
                } else {
                    locale = new Locale(PrefsStore.defaultLanguage);
                }
                String displayName = locale.getDisplayName();
                textView1.setText(displayName.substring(0, 1).toUpperCase() + displayName.substring(1));
            }
        }
    }

    /**
     * Looks up the key 33 host among the servers the session currently collects and shows that
     * server's sessionToken. The loop does not stop at the first match, so if two servers share a
     * host the last one wins. If nothing matches, including when the list is empty, the label
     * reads Auto.
     */
    public final void updatePreferredRelayLabel() {
        View view = this.view;
        if (view != null) {
            TextView textView1 = view.findViewById(R.id.textView_preferredrelay_value);
            String preferredHost = AppHolder.settings.getString(33);
            ArrayList<SessionInfo> relays = new ArrayList<>();
            RemoteSession.instance.session.collectServers(relays);
            SessionInfo matchedRelay = null;
            for (SessionInfo relay : relays) {
                if (relay.host.equals(preferredHost)) {
                    matchedRelay = relay;
                }
            }

            if (matchedRelay == null) {
                RemoteSession remote =  RemoteSession.instance;
                if (remote != null) {
                    remote.getRegion();
                }

                textView1.setText("Auto");
            } else {
                textView1.setText(matchedRelay.sessionToken);
            }

        }
    }

    /**
     * Dispatches on the id of the toggled switch; each branch writes its key or keys and returns,
     * so at most one branch runs per call.
     */
    @Override
    public final void onCheckedChanged(CompoundButton button, boolean isChecked) {
        PrefsStore prefs = AppHolder.settings;
        if (button.getId() == this.autoReconnectSwitch.getId()) {
            applyPinnedHost(isChecked);
            return;
        }
        if (button.getId() == this.allowHdrSwitch.getId()) {
            prefs.setBoolean(35, isChecked);
            return;
        }

        if (button.getId() == this.autoShowKeyboardSwitch.getId()) {
            this.autoShowKeyboardEnabled = isChecked;
            prefs.setBoolean(25, isChecked);
            return;
        }

        if (button.getId() == this.showTipsSwitch.getId()) {
            prefs.setBoolean(22, isChecked);
            prefs.setBoolean(24, isChecked);
            prefs.setBoolean(23, isChecked);
            prefs.setBoolean(21, isChecked);
            prefs.setBoolean(26, isChecked);
            return;
        }

        if (button.getId() == this.hideNavbarSwitch.getId()) {
            prefs.setBoolean(27, isChecked);
            ARC2 activity = this.app;
            // The activity field is also set, so the navbar change takes effect without rereading
            // the store.
            activity.navbarHidden = isChecked;
            return;
        }

        if (button.getId() == this.joyconMultiplayerSwitch.getId()) {
            prefs.setBoolean(50, !isChecked);
            new MultiplayerWarning(this.app);
            return;
        }

        if (button.getId() == this.hapticFeedbackSwitch.getId()) {
            prefs.setBoolean(52, isChecked);
            // The static field mirrors key 52, so code reading it sees the new value at once.
            PrefsStore.featureEnabled =isChecked;
            return;
        }

        if (button.getId() == this.captureMicrophoneSwitch.getId()) {
            // With permissions, key 34 follows the switch and the device row is updated the same
            // way release() does it. Without them, key 34 is forced false whatever the switch
            // shows. In both cases, from API 26 on, the branch then asks the activity to enter
            // picture-in-picture and applies parameters built from its builder.
            if (this.app.ensureRecordPermissions(new String[]{"android.permission.RECORD_AUDIO",
                    "android.permission.MODIFY_AUDIO_SETTINGS"})) {
                prefs.setBoolean(34, isChecked);
                int sdkVersion = Build.VERSION.SDK_INT;
                if (sdkVersion < 28) {
                    this.micDeviceLayout.setVisibility(View.GONE);
                } else {
                    LinearLayout layout = this.micDeviceLayout;
                    layout.setEnabled(isChecked);
                    float alpha;
                    if (isChecked) {
                        alpha = 1.0f;
                    } else {
                        alpha = 0.5f;
                    }
                    this.micDeviceLayout.setAlpha(alpha);
                }
            } else {
                prefs.setBoolean(34, false);
            }
            ARC2 activity = this.app;
            if (Build.VERSION.SDK_INT >= 26) {
                activity.enterPipMode();
                PictureInPictureParams params = activity.pipParams.build();
                activity.setPictureInPictureParams(params);
            }
            return;
        }

        if (button.getId() == this.forceHorizontalSwitch.getId()) {
            prefs.setBoolean(39, isChecked);
            return;
        }

        if (button.getId() == this.forceCustomPortSwitch.getId()) {
            // Turning the switch on opens a new custom-port dialog bound to this switch and the
            // port label, replacing any open one. Turning it off only relabels to none and leaves
            // key 41 as stored, so release() will show that number again.
            TextView customPortText = (TextView)this.view.findViewById(R.id.textView_customport_value);
            prefs.setBoolean(40, isChecked);
            if (isChecked) {
                if (this.customPortDialog != null) {
                    this.customPortDialog.dismissDialog();
                    this.customPortDialog = null;
                }

                this.customPortDialog = new CustomPortDialog(this.app, this.forceCustomPortSwitch, customPortText);
            } else {
                UiHelpers.setText( this.app.context, R.string.none,customPortText);
            }
            return;
        }

        if (button.getId() == this.p2pEcSwitch.getId()) {
            prefs.setBoolean(44, isChecked);
            return;
        }
    }

    @Override
    public final void onClick(View view) {
        // Acts only while visible, so a second tap after hiding does nothing; when the session is
        // connected the activity is also told to open its menu.
        if (view.getId() == this.backButton.getId()) {
            if (this.visible) {
                this.hide();
                RemoteSession remote =  RemoteSession.instance;
                boolean connected = remote.isConnected();
                if (connected) {
                    this.app.setMenuOpen(true);
                }
            }
        } else {
            if (view.getId() == this.languageLayout.getId()) {
                {
                    ARC2 activity = this.app;
                    // The ListSelectionListener handles both item taps and dismissal for this
                    // dialog, so its items, activity, view and dialog fields are all filled before
                    // the dialog is shown.
                    ListSelectionListener menu = new ListSelectionListener(0);
                    menu.dialog = null;
                    menu.activity = null;
                    menu.view = null;
                    ArrayList<KeyValuePair> pairs = new ArrayList<>();
                    menu.items = pairs;
                    menu.activity = activity;
                    AlertDialog.Builder builder = new AlertDialog.Builder(activity);
                    menu.view = KeyMapper.inflateLayout(activity,R.layout.language_menu);
                    pairs.clear();
                    TextView title = menu.view.findViewById(R.id.textView_languagemenu_title);
                    UiHelpers.setText(activity.context,R.string.languagemenu_title,title);
                    // Each entry's key is the language's name written in that language, first
                    // letter uppercased, and its value is the raw tag. The tags use the same "-r"
                    // form that updateLanguageLabel splits, so "zh-rCN" becomes Locale("zh", "CN")
                    // in both places.
                    String[] languageTags = new String[]{"en","es","pl","zh-rCN","tr","fr","pt-rBR"};
                    for (int i = 0; i < languageTags.length; i++) {
                        String value;
                        KeyValuePair pair = new KeyValuePair();
                        pair.key = null;
                        pair.value = null;
                        if (languageTags[i].contains("-r")) {
                            String[] parts = languageTags[i].split("-r");
                            String lang = parts[0];
                            String region = parts[1];
                            value = new Locale(lang, region).getDisplayName(new Locale(lang, region));
                        } else {
                            String lang = languageTags[i];
                            value = new Locale(lang).getDisplayName(new Locale(lang));
                        }
                        pair.key = value;
                        pair.value = languageTags[i];
                        pair.key = pair.key.substring(0, 1).toUpperCase() + pair.key.substring(1);
                        menu.items.add(pair);
                    }
                    // The dialog is created only after the item list is full, so the adapter
                    // attached below gets every entry.
                    AlertDialog dialog = builder.create();
                    menu.dialog = dialog;
                    dialog.setView(menu.view, 0, 0, 0, 0);
                    ListView listView = (ListView) menu.view.findViewById(R.id.listView_languagemenu_commands);
                    if (listView != null) {
                        ARC2 listActivity = menu.activity;
                        ArrayList listItems = menu.items;
                        // inline MultiListAdapter construction
                        MultiListAdapter adapter = new MultiListAdapter(1);
                        adapter.context = listActivity;
                        LayoutInflater inflater = (LayoutInflater) listActivity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                        adapter.items = listItems;
                        listView.setAdapter(adapter);
                        listView.setOnItemClickListener(menu);
                    }
                    activity.showDialog(dialog);
                    dialog.setOnDismissListener(menu);
                    UiHelpers.showWithBackground(0,dialog.getWindow(),dialog);

                    return;
                }
            }
            if (view.getId() == this.preferredRelayLayout.getId()) {
                {
                    ARC2 activity = this.app;
                    // The first item is a fixed Auto entry whose payload has an empty host. It is
                    // followed by one entry per collected server, labelled with its sessionToken,
                    // the same field updatePreferredRelayLabel displays.
                    ListSelectionListener menu = new ListSelectionListener(2);
                    menu.dialog = null;
                    menu.activity = null;
                    menu.view = null;
                    ArrayList<TaggedPayload> items = new ArrayList<>();
                    menu.items = items;
                    menu.activity = activity;
                    android.app.AlertDialog.Builder builder = new android.app.AlertDialog.Builder(activity);
                    menu.view = KeyMapper.inflateLayout(activity, R.layout.preffered_relay_menu);
                    items.clear();
                    TextView title = (TextView) menu.view.findViewById(R.id.textView_preferredrelay_title);
                    title.setText(activity.context.getResources().getString(R.string.preferred_relay));
                    TaggedPayload auto = new TaggedPayload();
                    auto.name = "Auto";
                    auto.payload = new SessionInfo();
                    auto.payload.host = "";
                    items.add(auto);
                    ArrayList<SessionInfo> relays = new ArrayList<>();
                    RemoteSession.instance.session.collectServers(relays);
                    for (SessionInfo relay : relays) {
                        String host = relay.host;
                        String name = relay.sessionToken;
                        TaggedPayload entry = new TaggedPayload();
                        entry.name = name;
                        entry.payload = relay;
                        menu.items.add(entry);
                    }

                    android.app.AlertDialog created = builder.create();
                    menu.dialog = created;
                    menu.dialog.setView(menu.view, 0, 0, 0, 0);
                    ListView listView = menu.view.findViewById(R.id.listView_preferredrelay_commands);
                    if (listView != null) {
                        ARC2 ctx = menu.activity;
                        ArrayList listItems = menu.items;
                        // inline MultiListAdapter construction
                        MultiListAdapter adapter = new MultiListAdapter(3);
                        adapter.context = ctx;
                        LayoutInflater inflater = (LayoutInflater) ctx.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                        adapter.items = listItems;
                        listView.setAdapter(adapter);
                        listView.setOnItemClickListener(menu);
                    }
                    activity.showDialog(menu.dialog);
                    menu.dialog.setOnDismissListener(menu);
                    UiHelpers.showWithBackground(0, menu.dialog.getWindow(), menu.dialog);
                    return;
                }
            }
            if (view.getId() == this.customPortLayout.getId()) {
                // Any open dialog is dismissed and dropped first, as in the force-port switch
                // branch, so at most one dialog stays referenced.
                if (this.customPortDialog != null) {
                    this.customPortDialog.dismissDialog();
                    this.customPortDialog = null;
                }
                TextView textView5 = (TextView) this.view.findViewById(R.id.textView_customport_value);
                ARC2 activity5 = this.app;
                SwitchCompat switch3 = this.forceCustomPortSwitch;
                this.customPortDialog = new CustomPortDialog(activity5, switch3, textView5);
            } else if (view.getId() == this.micDeviceLayout.getId()) {
                {
                    ARC2 activity = this.app;
                    // On API 28 and later the list starts with an Auto entry and adds one entry
                    // per built-in microphone, named by its address, logging each device as it
                    // goes. Below 28 the list stays empty and the dialog shows no items.
                    ListSelectionListener menu = new ListSelectionListener(1);
                    menu.dialog = null;
                    menu.activity = null;
                    menu.view = null;
                    ArrayList<MicDeviceItem> items = new ArrayList<>();
                    menu.items = items;
                    menu.activity = activity;
                    AlertDialog.Builder builder = new AlertDialog.Builder(activity);
                    menu.view = KeyMapper.inflateLayout(activity, R.layout.micdevice_menu);
                    items.clear();
                    TextView title = menu.view.findViewById(R.id.textView_micdevicemenu_title);
                    if (Build.VERSION.SDK_INT >= 28) {
                        AudioManager audioManager = (AudioManager) activity.getApplicationContext().getSystemService(Context.AUDIO_SERVICE);
                        AudioDeviceInfo[] devices = AudioDeviceHelper.listInputDevices(audioManager);
                        MicDeviceItem autoEntry = new MicDeviceItem();
                        autoEntry.name = "Auto";
                        items.add(autoEntry);
                        int count = devices.length;
                        for (int i = 0; i < count; i++) {
                            AudioDeviceInfo device = devices[i];
                            // built-in microphones only
                            if (device.getType() == 15) {
                                AudioDeviceHelper.logDevice(device);
                                AudioDeviceHelper.logDetails(device);
                                AudioDeviceLogger.log(device);
                                MicDeviceItem entry = new MicDeviceItem();
                                entry.name = device.getAddress();
                                menu.items.add(entry);
                            }
                        }
                    }

                    // As in the other pickers, the dialog gets the inflated view with no padding,
                    // and the menu object receives both item clicks and the dismiss event.
                    AlertDialog dialog = builder.create();
                    menu.dialog = dialog;
                    dialog.setView(menu.view, 0, 0, 0, 0);
                    ListView listView = (ListView) menu.view.findViewById(R.id.listView_micdevicemenu_commands);
                    if (listView != null) {
                        ARC2 listActivity = menu.activity;
                        ArrayList listItems = menu.items;
                        // inline MultiListAdapter construction
                        MultiListAdapter adapter = new MultiListAdapter(2);
                        adapter.context = listActivity;
                        LayoutInflater inflater = (LayoutInflater) listActivity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                        adapter.items = listItems;
                        listView.setAdapter(adapter);
                        listView.setOnItemClickListener(menu);
                    }
                    activity.showDialog(dialog);
                    dialog.setOnDismissListener(menu);
                    UiHelpers.showWithBackground(0, dialog.getWindow(), dialog);
                    return;
                }
            }
        }
    }

    /**
     * Only user-driven changes are applied, so the setProgress call in release() does not
     * overwrite the scale with the truncated slider value. Progress 50 gives 0.5 * 3.5 + 0.5 =
     * 2.25, shown as 2.2. The value is saved as a float under the key name from getKey(20), and
     * apply() writes it in the background.
     */
    @Override
    public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        if (seekBar != null && fromUser) {
            float v = (progress / 100.0f) * 3.5f + 0.5f;
            ControlLayout.scale = v;
            TextView tv = this.desktopSensitivityValue;
            if (tv != null) {
                float boxed = (int)((10.0f * v)) / 10.0f;
                tv.setText(Float.toString(boxed));
            }
            PrefsStore prefs = AppHolder.settings;
            float scale = ControlLayout.scale;
            SharedPreferences.Editor editor = prefs.prefs.edit();
            editor.putFloat(prefs.getKey(20), scale);
            editor.apply();
        }
    }

    @Override
    public final void onStartTrackingTouch(SeekBar seekBar) { /* no-op */ }

    @Override
    public final void onStopTrackingTouch(SeekBar seekBar) {
        PrefsStore prefs = AppHolder.settings;
        float scale = ControlLayout.scale;
        SharedPreferences.Editor editor = prefs.prefs.edit();
        editor.putFloat(prefs.getKey(20), scale);
        editor.apply();
    }
}
