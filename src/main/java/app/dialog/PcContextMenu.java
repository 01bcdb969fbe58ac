/*
 * Builds and shows a bottom sheet menu for one PC in the PC list, offering connect or wake up,
 * remove and settings. The constructor derives the title and which buttons are usable from the
 * DeviceInfo fields, then shows the sheet with a peek height of 0. Every button click closes the
 * sheet and lands in onClick, which tells buttons apart by view id: connect either starts a wake
 * up task on a background thread or connects through the PcListFragment once its check passes,
 * remove opens a confirm dialog handled by RestartConnectionDialog, and settings opens the per-PC
 * settings page.
 */
package app.dialog;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.rennezo.alrevel.ARC2;
import com.rennezo.alrevel.R;

import androidx.fragment.app.UiHelpers;

import app.layouteditor.PageManager;
import app.layouteditor.PcListFragment;
import app.layouteditor.ScreenType;
import app.remote.AppHolder;
import app.relay.DeviceInfo;
import app.sheet.MenuDialog;
import app.sheet.SheetCallback;

public final class PcContextMenu implements View.OnClickListener, DialogInterface.OnDismissListener
{
    public final PcListFragment navigator;
    public final ARC2 activity;
    public final DeviceInfo pc;
    public final View anchor;
    public MenuDialog sheet = null;
    public Button connectButton = null;
    public Button removeButton = null;
    public Button settingsButton = null;

    public PcContextMenu(ARC2 activity, PcListFragment navigator, DeviceInfo pc, View anchor)
    {
        super();
        // Set to 1 when the connect button must be shown disabled; checked once after all the
        // state checks.
        int incomplete;
        View bottomSheet;
        MenuDialog dialog;
        FrameLayout sheetContent;
        BottomSheetBehavior bottomSheetBehavior;
        this.activity = activity;
        this.pc = pc;
        this.navigator = navigator;
        this.anchor = anchor;

        bottomSheet = activity.getLayoutInflater()
          .inflate(
            R.layout.pclist_context_menu,
            null
          );
        ((Button) bottomSheet.findViewById(R.id.button_pclist_context_menu_connect)).setText(activity.context.getResources().getString(R.string.pclist_connect));
        ((Button) bottomSheet.findViewById(R.id.button_pclist_context_menu_remove)).setText(activity.context.getResources().getString(R.string.pclist_remove));
        ((Button) bottomSheet.findViewById(R.id.button_pclist_context_menu_settings)).setText(activity.context.getResources().getString(R.string.pclist_settings));

        incomplete = 0;
        String displayName = pc.ssid;
        int pcNameTextView = R.id.textView_pclist_context_menu_pcname;

        // Both ssid and apn must be non-null for the suffix; for ssid Desk and apn Home the title
        // reads Desk (Home), otherwise the bare ssid is shown.
        if (
            displayName != null &&
            pc.apn != null
        ) {
          StringBuilder sb;
          (sb = new StringBuilder(displayName))
            .append(" (");
          sb
            .append(pc.apn);
          sb
            .append(")");
          displayName = sb.toString();
        }

        ((TextView) bottomSheet.findViewById(pcNameTextView)).setText(displayName);

        // Connecting is offered only when the PC is not already connected or booting and either
        // its vendor string carries streamer:1 or it is roaming; all other PCs get a disabled
        // connect button with no listener.
        if (
            !pc.ipAddress.equals("connected") &&
            !pc.ipAddress.equals("booting") && (
                (pc.vendor != null && pc.vendor.contains("streamer:1")) ||
                pc.roaming
            )
        ) {
            if (
                pc.ipAddress.equals("sleeping") ||
                (pc.vendor != null && pc.vendor.contains("state:sleeping")) ||
                pc.ipAddress.equals("offline")
            ) {
                connectButton = ((Button) (bottomSheet
                  .findViewById(R.id.button_pclist_context_menu_connect)));
                
                if (
                    pc.serial == null ||
                    pc.firmware == null ||
                    pc.firmware
                        .equals("0.0.0.0") ||
                    pc.firmware
                        .equals("127.0.0.1")
                ) {
                    incomplete = 1;
                }
                else {
                    // The button text itself marks wake up mode; onClick compares against this
                    // string to choose the wake up path.
                    connectButton.setText(activity.context.getResources().getString(R.string.pclist_item_wake_up));
                    connectButton.setOnClickListener(this);
                    connectButton.setEnabled(true);
                    (connectButton)
                        .setAlpha(1.0F);
                }
            }
            else {
                (connectButton = ((Button) (bottomSheet
                  .findViewById(R.id.button_pclist_context_menu_connect)))).setOnClickListener(this);
            }
        }
        else {
            connectButton = ((Button) (bottomSheet
              .findViewById(R.id.button_pclist_context_menu_connect)));
            incomplete = 1;
        }

        // A disabled button is also dimmed to 40% opacity so its state shows.
        if (incomplete != 0) {
            connectButton
              .setEnabled(false);
            connectButton
              .setAlpha(0.4F);
        }

        // Roaming PCs cannot be removed: the remove button is hidden and its listener cleared, so
        // onClick never receives it for them.
        if (pc.roaming) {
            (removeButton = ((Button) (bottomSheet
              .findViewById(R.id.button_pclist_context_menu_remove)))).setOnClickListener(null);
            removeButton.setVisibility(View.GONE);
        }
        else {
            (removeButton = ((Button) (bottomSheet
              .findViewById(R.id.button_pclist_context_menu_remove)))).setOnClickListener(this);
            removeButton.setEnabled(true);
            removeButton.setAlpha(1.0F);
        }

        (settingsButton = ((Button) (bottomSheet
          .findViewById(R.id.button_pclist_context_menu_settings)))).setOnClickListener(this);

        // The sheet is registered with the activity before its content is set; the content's
        // parent background is then made transparent so only the inflated layout draws.
        dialog = (sheet = (new MenuDialog(this.activity)));
        activity.showDialog(sheet);
        sheet.setContentView(bottomSheet);
        ((View) bottomSheet
          .getParent())
          .setBackgroundColor(activity
            .getResources()
            .getColor(android.R.color.transparent));

        (bottomSheetBehavior = BottomSheetBehavior.from((sheetContent = ((FrameLayout) (sheet
          .findViewById(R.id.design_bottom_sheet)))))).setState(3);
        // With a peek height of 0 a collapsed sheet shows nothing of its content.
        bottomSheetBehavior.setPeekHeight(0);

        bottomSheetBehavior.addBottomSheetCallback((new SheetCallback(3, this)));

        dialog.setOnDismissListener(this);
        dialog.setCancelable(true);
        dialog.setCanceledOnTouchOutside(true);

        dialog.show();
    }

    public final void onDismiss(DialogInterface dialog)
    { activity.removeDialog(sheet); }

    public final void onClick(View view)
    {
        // The sheet closes before any action, so the dialogs and screens opened below appear on
        // their own.
        sheet.dismiss();

        if (view.getId() == (connectButton).getId()) {
            // Wake up mode is recognised by the button text, either the wake up string set above
            // or the offline string; the task then runs off the UI thread.
            if (
                ((connectButton
                    .getText()
                    .equals(
                        (activity.context.getResources().getString(R.string.pclist_item_wake_up)))) || connectButton
                          .getText()
                          .equals((activity.context.getResources().getString(R.string.pclist_item_offline)))
            )) {
                (new Thread(new TaskRunner(17, this))).start();
            }
            else {
                // checkConnectable returns 200 when the PC can be connected to; any other value is
                // passed as the error code to ExitAndErrorDialog.
                int errorCheck = navigator.checkConnectable(pc);
                if (errorCheck == 200) {
	                (navigator).connectTo(pc, false);
                }
                else {
	                new ExitAndErrorDialog(activity, errorCheck);
                }
            }
            return;
        }

        if (view.getId() == (removeButton.getId())) {

	        // RestartConnectionDialog serves as click and dismiss listener for the confirm dialog;
	        // it gets the activity as host and the PC as contentView, and its actionView is later
	        // set to the OK text view.
	        RestartConnectionDialog dialog = new RestartConnectionDialog();

            dialog.dialog = null;
            dialog.actionView = null;
            dialog.host = activity;
            dialog.contentView = pc;

            AlertDialog.Builder builder;
            builder = (new AlertDialog.Builder(activity));
            View dialogView = (activity.getLayoutInflater())
              .inflate(
                R.layout.dialog_remove_pc,
                null
              );


              ((TextView) (dialogView
                .findViewById(R.id.textView_dialog_removepc_title))).setText((activity.context.getResources().getString(R.string.dialog_removepc_title)));
              ((TextView) (dialogView
                .findViewById(R.id.textView_dialog_removepc_disc))).setText((activity.context.getResources().getString(R.string.DeviceWillBeRemoved)));
              ((TextView) (dialogView
                .findViewById(R.id.textView_dialog_removepc_pcname))).setText(pc.ssid);
              (dialog.actionView) = ((TextView) (dialogView
                .findViewById(R.id.textView_dialog_removepc_ok)));


            TextView okButton;
            ((TextView) (okButton = dialog.actionView)) .setText(activity.context.getResources().getString(R.string.pclist_remove));

            TextView cancelButton = ((TextView) (dialogView
              .findViewById(R.id.textView_dialog_removepc_cancel)));

            (cancelButton).setText(activity.context.getResources().getString(R.string.cancel));

            okButton.setOnClickListener(dialog);
            cancelButton.setOnClickListener(dialog);

            // The dialog is stored on the helper, then shown through the activity with the helper
            // as its dismiss listener.
            dialog.dialog = builder.create();
            dialog.dialog.setView(dialogView, 0, 0, 0, 0);

            activity.showDialog((dialog.dialog));

            dialog.dialog
              .setOnDismissListener(dialog);
            UiHelpers.showWithBackground(0, dialog.dialog.getWindow(), dialog.dialog);

            return;
        }

        if (view.getId() == settingsButton.getId()) {
            // The settings screen's per-PC settings are keyed by the PC (keyPrefix, as a
            // connection to it sets), so it is set before the page is opened.
            AppHolder.settings.keyPrefix = pc.imsi;
	        PageManager.pausePage(ScreenType.AVSETTINGS);
            return;
        }
    }
}
