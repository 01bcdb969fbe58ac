/*
 * Builds and shows the connect-by-id settings dialog and saves into AppHolder.settings. The
 * bitrate goes under key 53, the frame rate under 54 and the video size under 55, and the two
 * switches under keys 32 and 38. The frame-rate row opens FrameRatePickerDialog, which reports
 * through onOffsetChanged. The size row opens ResolutionListDialog with this object as listener.
 * The constructor loads the stored values and routes them through the same setters to fill the
 * labels. The setters need dialogView, which onDismiss sets to null.
 */
package app.dialog;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.appcompat.widget.SwitchCompat;
import androidx.fragment.app.UiHelpers;

import com.rennezo.alrevel.ARC2;
import com.rennezo.alrevel.R;

import app.remote.AppHolder;
import app.remote.DimensionListener;
import app.remote.KeyMapper;
import app.core.KeyStoreHelper;
import app.remote.PrefsStore;

/**
 * Connect-by-id settings; every change is written to AppHolder.settings at once.
 */
public class SettingsDialog implements DialogInterface.OnDismissListener,
                                       View.OnClickListener, 
                                       CompoundButton.OnCheckedChangeListener, SeekBar.OnSeekBarChangeListener,
                                       DimensionListener
{
    public ARC2 activity                 = null;
    public AlertDialog dialog            = null;
    public TextView okButton             = null;
    public LinearLayout videoSizeLayout  = null;
    public LinearLayout framerateLayout  = null;
    public SwitchCompat forceConanSwitch = null;
    public SwitchCompat forceCompatSwitch = null;
    public View dialogView               = null;
    /**
     * Holds the raw seek-bar value, which setBitrate displays divided by 10. For example, 300
     * shows as 30.0 Mbps.
     */
    public float bitrateMbps = 30.0f;
    public int   videoSize   = 1080;
    public int   framerate   = 30;
    public boolean forceConan  = false;
    public boolean forceCompat = false;

    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
    {
        // Each progress change is clamped, labelled and saved at once.
        setBitrate(progress);
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar)
    {
    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar)
    {
    }

    @Override
    public void onSizeChanged(int offset, int newsize)
    {
        videoSize = newsize;
        TextView videoSizeValue = (TextView) dialogView.findViewById(R.id.textView_video_size_conan_value);
        videoSizeValue.setText(videoSize + "p");
        KeyStoreHelper helper = KeyStoreHelper.helper;
        AppHolder.settings.setInt(55, videoSize);
    }

    @Override
    public void onOffsetChanged(int offset, int newFramerate)
    {
        framerate = newFramerate;
        TextView fpsValue = (TextView) dialogView.findViewById(R.id.textView_video_framerate_conan_value);
        KeyStoreHelper helper = KeyStoreHelper.helper;
        AppHolder.settings.setInt(54, framerate);
        fpsValue.setText("" + newFramerate);
    }

    public void setBitrate(int newBitrate)
    {
        // The clamp keeps the value between 4 and 1000, so the label runs from 0.4 to 100.0 Mbps.
        // For example, progress 2 is saved as 4.
        if(newBitrate > 1000) newBitrate = 1000;
        if(newBitrate <    4) newBitrate =    4;
        bitrateMbps = newBitrate;

        float bitrateFloat = bitrateMbps;
        bitrateFloat = bitrateFloat / 10;
        TextView bitrateValueText = (TextView)dialogView.findViewById(R.id.textView_avsettings_max_conan_bitrate_value);
        // String.format uses the default locale, so the decimal separator follows it.
        bitrateValueText.setText(String.format("%.1f Mbps", bitrateFloat));
        KeyStoreHelper helper = KeyStoreHelper.helper;
        AppHolder.settings.setInt(53, (int)bitrateMbps);
    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
    {
        SwitchCompat conan = forceConanSwitch;
        SwitchCompat compat = forceCompatSwitch;

        // Views are told apart by id. Setting 32 is also read by ConnectDialogListener when it
        // decides whether mode 0 is queued.
        if(buttonView.getId() == conan.getId())
        {
            forceConan = isChecked;
            AppHolder.settings.setBoolean(32, forceConan);
            conan.setChecked(forceConan);
        }
        else if(buttonView.getId() == compat.getId()) {
            forceCompat = isChecked;
            AppHolder.settings.setBoolean(38, forceCompat);
            compat.setChecked(forceCompat);
            // The compat switch also updates the shared KeyStoreHelper compatMode as 1 or 0.
            KeyStoreHelper.helper.compatMode = forceCompat ? 1 : 0;
        }
    }

    @Override
    public void onClick(View view)
    {
        ARC2 act = activity;
        // Both picker rows open child dialogs with requestCode 0 and the current value to mark.
        // The dialog is not cancelable, so the OK view is the only way to close it.
        if(view.getId() == okButton.getId()) {
            dialog.dismiss();
        }
        else if (view.getId() == videoSizeLayout.getId()) {
            ResolutionListDialog d = new ResolutionListDialog(activity, this, videoSize, 0);
        }

        else if(view.getId() == framerateLayout.getId()) {
            FrameRatePickerDialog f = new FrameRatePickerDialog(activity, this, framerate,0);
        }

    }

    @Override
    public void onDismiss(DialogInterface dialog)
    {
        ARC2 act = activity;
        act.removeDialog(this.dialog);
        dialogView = null;
    }

    public SettingsDialog(ARC2 remoteActivity)
    {
        activity = remoteActivity;
        PrefsStore preferences = AppHolder.settings;
        videoSize = preferences.getInt(55);
        framerate = preferences.getInt(54);
        // These fields are set again below through the setters, which also fill the labels.
        bitrateMbps = preferences.getInt(53);
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);

        dialogView = KeyMapper.inflateLayout(activity,R.layout.dialog_connid_settings);
        okButton = (TextView) dialogView.findViewById(R.id.textView_dialog_connectid_settings_ok);
        okButton.setText(activity.context.getResources().getString(R.string.close));
        okButton.setOnClickListener(this);
        TextView videoSizeTitle  = (TextView)dialogView.findViewById(R.id.textView_video_size_conan);
        UiHelpers.setText(activity.context,R.string.menu_avsettings_video_size_wifi,videoSizeTitle);
        TextView framerateTitle  = (TextView)dialogView.findViewById(R.id.textView_video_framerate_conan);
        UiHelpers.setText(activity.context,R.string.menu_avsettings_video_framerate_wifi,framerateTitle);
        TextView bitrate         = (TextView)dialogView.findViewById(R.id.textView_avsettings_max_conan_bitrate);
        UiHelpers.setText(activity.context,R.string.menu_avsettings_max_wifi_bitrate,bitrate);
        TextView forceConanText  = (TextView)dialogView.findViewById(R.id.textView_connidsettings_force_conan);
        UiHelpers.setText(activity.context,R.string.ForceConnectAnywhere2,forceConanText);
        TextView forceCompatText  = (TextView)dialogView.findViewById(R.id.textView_connidsettings_force_compat);
        UiHelpers.setText(activity.context,R.string.ForceCompatibilityMode,forceCompatText);
        videoSizeLayout = (LinearLayout)dialogView.findViewById(R.id.layout_video_size_conan);
        framerateLayout = (LinearLayout)dialogView.findViewById(R.id.layout_video_framerate_conan);
        SeekBar bitrateSel = (SeekBar)dialogView.findViewById(R.id.seekBar_avsettings_max_conan_bitrate);
        forceConanSwitch = (SwitchCompat)dialogView.findViewById(R.id.checkbox_connidsettings_force_conan);
        forceCompatSwitch = (SwitchCompat)dialogView.findViewById(R.id.checkbox_connidsettings_force_compat);
        bitrateSel.setMax(1000);      // 100mbps
        KeyStoreHelper sp = KeyStoreHelper.helper;
        // setBitrate is called directly because setProgress runs before the change listener is
        // attached and so triggers no label update or save.
        setBitrate(preferences.getInt(53));

        
        bitrateSel.setProgress(preferences.getInt(53));
        bitrateSel.setOnSeekBarChangeListener(this);
        forceConanSwitch.setOnCheckedChangeListener(this);
        forceCompatSwitch.setOnCheckedChangeListener(this);
        // Passing the stored values through the callbacks fills both value labels and writes the
        // same values back.
        onOffsetChanged(0,preferences.getInt(54));
        onSizeChanged(0,preferences.getInt(55));
        // Keys 32 and 38 are read and written back unchanged. setChecked may fire
        // onCheckedChanged, which saves the same value again.
        forceConan = preferences.getBoolean(32);
        preferences.setBoolean(32, forceConan);
        forceConanSwitch.setChecked(forceConan);
        forceCompat = preferences.getBoolean(38);
        preferences.setBoolean(38,forceCompat);
        forceCompatSwitch.setChecked(forceCompat);
        KeyStoreHelper.helper.compatMode = forceCompat ? 1 : 0;

        videoSizeLayout.setOnClickListener(this);
        framerateLayout.setOnClickListener(this);
        
        dialog = builder.create();
        dialog.setView(dialogView, 0, 0, 0, 0);
        activity.showDialog(dialog);          // gives object to activity

        // The window is made transparent and the dialog shown before its dismiss listener and
        // non-cancelable flags are set.
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
        dialog.show();
        dialog.setOnDismissListener(this);
        dialog.setCancelable(false);
        dialog.setCanceledOnTouchOutside(false);
    }
}
