/*
 * Builds and shows a dialog for choosing a forwarded port and turning UPnP on or off, and handles
 * its clicks. The constructor reads the saved port and UPnP flag to prefill the field and the
 * switch, and it may start a TaskRunner in mode 4 on a new thread. OK and Remove update the stored
 * settings straight away. They start a PortApplyTask or a g_2 worker only when both externalIp and
 * localIp are set. A click on the UPnP switch always starts a PortApplyTask in mode 1. Closing
 * goes through dismissDialog, and onDismiss then unregisters the dialog from the activity.
 */
package app.dialog;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.drawable.ColorDrawable;
import android.text.InputFilter;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.widget.SwitchCompat;

import com.rennezo.alrevel.ARC2;
import com.rennezo.alrevel.R;

import androidx.fragment.app.UiHelpers;
import app.remote.AppHolder;
import app.remote.KeyMapper;
import app.remote.PrefsStore;
import app.alrevel.support.MultiTypeHolder;

public final class CustomPortDialog implements View.OnClickListener, DialogInterface.OnKeyListener, DialogInterface.OnDismissListener
{
   public final ARC2 activity;
   public AlertDialog dialog = null;
   public EditText portField = null;
   public TextView okButton = null;
   public TextView cancelButton = null;
   public TextView removeButton = null;
   public TextView upnpLabel = null;
   public SwitchCompat upnpSwitch = null;
   /**
    * Switch and status label supplied by the caller. Either may be null, and the OK and Remove
    * handlers update them only when they are non-null.
    */
   public final SwitchCompat switchView;
   public final TextView statusView;
   /**
    * Both must be non-null before onClick starts any port-mapping thread. While either is null, OK
    * only saves the port and closes the dialog.
    */
   public String externalIp = null;
   public String localIp = null;
   /**
    * PortApplyTask uses this gateway for addPortMapping and deletePortMapping. While it is null,
    * turning the switch on disables and dims the switch.
    */
   public MultiTypeHolder gateway = null;
   /**
    * Set to null in onDismiss, so it must not be read after the dialog has closed.
    */
   public View dialogView = null;

    public CustomPortDialog(ARC2 activity, SwitchCompat switchCompat, TextView textView) {
        this.activity = activity;
        this.switchView = switchCompat;
        this.statusView = textView;
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        View inflateLayout = KeyMapper.inflateLayout(activity, R.layout.dialog_customport);
        this.dialogView = inflateLayout;
        TextView textView2 = (TextView) inflateLayout.findViewById(R.id.textView_dialog_customport_title);
        UiHelpers.setText(activity.context, R.string.EnterPort, textView2);
        TextView textView3 = (TextView) this.dialogView.findViewById(R.id.textView_dialog_customport_info);
        UiHelpers.setText(activity.context, R.string.EnterPortHelpText, textView3);
        EditText editText = (EditText) this.dialogView.findViewById(R.id.editText_customport);
        this.portField = editText;
        TextView textView4 = (TextView) this.dialogView.findViewById(R.id.textView_dialog_customport_ok);
        this.okButton = textView4;
        TextView textView5 = (TextView) this.dialogView.findViewById(R.id.textView_dialog_customport_remove);
        this.removeButton = textView5;
        TextView textView6 = (TextView) this.dialogView.findViewById(R.id.textView_dialog_customport_cancel);
        this.cancelButton = textView6;
        TextView textView7 = (TextView) this.dialogView.findViewById(R.id.textView_customport_upnp);
        this.upnpLabel = textView7;
        SwitchCompat switchCompat3 = (SwitchCompat) this.dialogView.findViewById(R.id.checkbox_customport_upnp);
        this.upnpSwitch = switchCompat3;
        PrefsStore prefsStore = AppHolder.settings;
        // setting 56: UPnP allowed, setting 41: forwarded port
        boolean upnpAllowed = prefsStore.getBoolean(56);
        switchCompat3.setChecked(upnpAllowed);
        // The gateway field is still null at this point, so TaskRunner mode 4 is started whenever
        // UPnP is allowed.
        if (upnpAllowed && this.gateway == null) {
            new Thread(new TaskRunner(4, this)).start();
        }
        UiHelpers.setText(activity.context, R.string.pclist_remove, textView5);
        UiHelpers.setText(activity.context, R.string.cancel, textView6);
        textView4.setText(activity.context.getResources().getString(R.string.apply));
        textView6.setOnClickListener(this);
        textView5.setOnClickListener(this);
        textView4.setOnClickListener(this);
        switchCompat3.setOnClickListener(this);
        // Limits input to five characters, which is enough for any port up to 65535.
        InputFilter[] inputFilterArr = {new InputFilter.AllCaps(), new InputFilter.LengthFilter(5)};
        editText.setFilters(inputFilterArr);
        editText.setInputType(editText.getInputType() | 8192);
        FieldValidationWatcher fieldValidationWatcher = new FieldValidationWatcher(1);
        fieldValidationWatcher.target = textView4;
        editText.addTextChangedListener(fieldValidationWatcher);
        // OK starts enabled only for a nonzero saved port with at least four digits. For example,
        // 8080 gives "8080", length 4, so OK is enabled; 80 gives length 2, so it is disabled. A
        // saved 0 means no port and leaves the field empty.
        int i = prefsStore.getInt(41);
        String valueOf = String.valueOf(i);
        if (i != 0) {
            editText.setText(valueOf);
            boolean z = false;
            if (valueOf.length() >= 4) {
                z = true;
            }
            textView4.setEnabled(z);
        } else {
            textView4.setEnabled(false);
        }
        // With UPnP allowed, the switch starts disabled and dimmed. UpnpStatusTask mode 0
        // re-enables it once both IP fields are set.
        if (prefsStore.getBoolean(56)) {
            switchCompat3.setEnabled(false);
            switchCompat3.setAlpha(0.3f);
        }
        AlertDialog create = builder.create();
        this.dialog = create;
        create.setView(this.dialogView, 0, 0, 0, 0);
        // The dialog is handed to the activity before show(), and onDismiss later calls
        // removeDialog with the same dialog.
        activity.showDialog(this.dialog);
        AlertDialog alertDialog = this.dialog;
        // ColorDrawable(0) is fully transparent, so only the inflated layout's own background is
        // visible.
        alertDialog.getWindow().setBackgroundDrawable(new ColorDrawable(0));
        this.dialog.show();
        this.dialog.setOnDismissListener(this);
        // Cancelling by back or by an outside touch is turned off; the back key goes through onKey
        // instead.
        this.dialog.setCancelable(false);
        this.dialog.setCanceledOnTouchOutside(false);
        this.dialog.setOnKeyListener(this);
    }

    public final void dismissDialog() {
        this.dialog.dismiss();
    }

    /** Called on the UI thread when a PortApplyTask has applied the port: the dialog closes. */
    public final void apply() {
        dismissDialog();
    }

    @Override
    public final void onClick(View view) {
        if (view.getId() == this.cancelButton.getId()) {
            dismissDialog();
        } else if (view.getId() == this.okButton.getId()) {
            PrefsStore prefsStore = AppHolder.settings;
            // The old port is read before it is overwritten. PortApplyTask gets the old port first
            // and the new port second. In mode 0 it deletes the old mapping when UPnP is on and
            // the old port is nonzero and differs from the new one.
            int i = prefsStore.getInt(41);
            int intValue = Integer.valueOf(this.portField.getText().toString()).intValue();
            TextView textView = this.statusView;
            prefsStore.setInt(41, intValue);
            // Setting 40 is set true here and false on Remove, together with the port.
            prefsStore.setBoolean(40, true);
            if (textView != null) {
                textView.setText(this.portField.getText().toString());
            }
            // When both IPs are known, the dialog stays open until PortApplyTask posts TaskRunner
            // mode 5 to the UI thread. Otherwise it closes now.
            if (this.externalIp != null && this.localIp != null) {
                new Thread(new PortApplyTask(this, i, intValue, 0)).start();
            } else {
                dismissDialog();
            }
        } else if (view.getId() == this.removeButton.getId()) {
            // Remove clears the caller's switch and label, resets the stored port to 0 and closes
            // at once.
            SwitchCompat switchCompat2 = this.switchView;
            if (switchCompat2 != null) {
                switchCompat2.setChecked(false);
            }
            TextView textView2 = this.statusView;
            if (textView2 != null) {
                ARC2 remoteActivity = this.activity;
                UiHelpers.setText(remoteActivity.context, R.string.none, textView2);
            }
            PrefsStore prefsStore2 = AppHolder.settings;
            int i2 = prefsStore2.getInt(41);
            prefsStore2.setInt(41, 0);
            prefsStore2.setBoolean(40, false);
            // The g_2 worker receives the old port. It starts only when both IPs are known, and
            // the dialog closes without waiting for it.
            if (this.externalIp != null && this.localIp != null) {
                new Thread(new com.google.android.material.datepicker.g_2(this, i2, 8)).start();
            }
            dismissDialog();
        } else if (view.getId() == this.upnpSwitch.getId()) {
            PrefsStore prefsStore3 = AppHolder.settings;
            int i3 = prefsStore3.getInt(41);
            SwitchCompat switchCompat4 = this.upnpSwitch;
            // When OK is disabled, the field counts as port 0. PortApplyTask mode 1 then skips all
            // mapping work.
            int i4 = 0;
            if (this.okButton.isEnabled()) {
                i4 = Integer.valueOf(this.portField.getText().toString()).intValue();
            }
            prefsStore3.setBoolean(56, switchCompat4.isChecked());
            // Turning UPnP on without a gateway disables and dims the switch until UpnpStatusTask
            // re-enables it.
            if (switchCompat4.isChecked() && this.gateway == null) {
                switchCompat4.setEnabled(false);
                switchCompat4.setAlpha(0.3f);
            }
            // The arguments are the field value followed by the stored port, which is the reverse
            // order of the OK branch. The dialog stays open.
            new Thread(new PortApplyTask(this, i4, i3, 1)).start();
        }
    }

    @Override
    public final void onDismiss(DialogInterface dialogInterface) {
        this.activity.removeDialog(this.dialog);
        this.dialogView = null;
    }

    @Override
    public final boolean onKey(DialogInterface dialogInterface, int i, KeyEvent keyEvent) {
        // Only key code 4, the back key, is consumed. It closes the dialog even though the dialog
        // is not cancelable.
        if (i != 4) {
            return false;
        }
        dismissDialog();
        return true;
    }
}
