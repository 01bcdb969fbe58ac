/*
 * Handles a tap in a selection list dialog and its dismissal, with the mode fixed at construction
 * deciding what the tapped row means: 0 sets the app language, 1 sets the microphone device, and
 * any other mode sets the preferred relay. The creator fills in the public fields after
 * constructing; dialog is read on every click and activity on every dismiss. Each branch closes
 * the dialog first, then casts the tapped row to the item type that mode expects and writes the
 * choice through to settings and the general settings page.
 */
package app.dialog;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.View;
import android.widget.AdapterView;
import android.widget.TextView;

import com.rennezo.alrevel.ARC2;
import com.rennezo.alrevel.R;

import java.util.ArrayList;

import app.layouteditor.GeneralSettingsMenu;
import app.layouteditor.PageManager;
import app.layouteditor.ScreenType;
import app.remote.AppHolder;
import app.remote.PrefsStore;
import app.remote.RemoteSession;

public final class ListSelectionListener implements AdapterView.OnItemClickListener, DialogInterface.OnDismissListener
{
    public final int mode;
    public ARC2 activity = null;
    public AlertDialog dialog = null;
    public View view = null;
    public ArrayList items = null;

    public ListSelectionListener(int mode) {
        super();
        this.mode = mode;
    }

    /**
     * Every mode does the same here: the dialog is removed from the activity when it closes,
     * whatever closed it.
     */
    public final void onDismiss(DialogInterface dialog)
    {
        switch(mode)
        {
        case 0: {
          activity.removeDialog(this.dialog);
          break;
        }
        case 1: {
          activity.removeDialog(this.dialog);
          break;
        }
        default: {
          activity.removeDialog(this.dialog);
          break;
        }
        }
    }

    public final void onItemClick(android.widget.AdapterView parent, View view, int positon, long id)
    {
        switch(mode)
        {
        case 0: {
          dialog.dismiss();

	      KeyValuePair item = (KeyValuePair) parent.getItemAtPosition(positon);

	      activity.setLanguage(item.value);

	      ((GeneralSettingsMenu) PageManager.findPage(ScreenType.GENERAL_SETTINGS)).updateLanguageLabel();
	      new MultiplayerWarning(activity);
	      return;
        }
        case 1: {
          dialog.dismiss();

	      MicDeviceItem item = (MicDeviceItem) parent.getItemAtPosition(positon);

	      String deviceName = item.name;
	      // The device name is kept both in persistent settings under key 51 and in
	      // PrefsStore.micDevice, so the label below reads it straight from PrefsStore.
	      AppHolder.settings.setString(deviceName, 51);
	      PrefsStore.micDevice = deviceName;

	      View settingsView = ((GeneralSettingsMenu) PageManager.findPage(ScreenType.GENERAL_SETTINGS)).view;
	      // The settings page's view may not exist yet, and the label may be missing from it; in
	      // either case the label update is skipped and only the stored values change.
	      if (settingsView != null) {
	          TextView valueText = (TextView) settingsView.findViewById(R.id.textView_micdevice_value);
	          if (valueText != null) {
	              valueText.setText(PrefsStore.micDevice);
	          }
	      }
	      new MultiplayerWarning(activity);
	      break;
        }
        default: {
          dialog.dismiss();

	      TaggedPayload item = (TaggedPayload) parent.getItemAtPosition(positon);
	      AppHolder.settings.setString(item.payload.host, 33);
	      // The relay's host is stored with key 33 (GeneralSettingsMenu matches it against the
	      // relays' hosts) and passed to the account client as "preferredrelay".
	      RemoteSession.instance.session.setOption("preferredrelay", item.payload.host);
          ((GeneralSettingsMenu) PageManager.findPage(ScreenType.GENERAL_SETTINGS)).updatePreferredRelayLabel();
          break;
        }
        }
    }
}
