package app.dialog;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.drawable.Animatable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.rennezo.alrevel.ARC2;
import com.rennezo.alrevel.R;

import app.layouteditor.DelayedTask;
import app.layouteditor.PcListFragment;
import app.relay.DeviceInfo;
import app.remote.KeyMapper;

/**
 * Shows a spinner dialog with a cancel button while a device connection is in progress. Mode 0
 * selects the direct connection title and icons, and any other mode selects the connect anywhere
 * ones.
 */
public final class ConnectionDialog implements View.OnClickListener, DialogInterface.OnDismissListener {
	
	public final ARC2 activity;
	public TextView titleView;
	public TextView cancelView;
	public AlertDialog dialog;
    public final DeviceInfo pc;
    public boolean visible;
    public View layoutView;
    public final PcListFragment pcListFragment;
	
	public ConnectionDialog(final ARC2 a, final DeviceInfo info, final int mode, PcListFragment plFrag)
	{
		dialog = null;
		titleView = null;
		cancelView = null;
		visible = false;
		layoutView = null;
	 this.activity = a;
       this.pc = info;
       this.pcListFragment = plFrag;
       AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(a);
       
       layoutView = (View) KeyMapper.inflateLayout(a, R.layout.dialog_connection);

       titleView = (TextView) layoutView.findViewById(R.id.textView_dialogconnection_title);
       String connectionString = mode == 0 ? a.context.getResources().getString(R.string.DirectConnection) : a.context.getResources().getString(R.string.ConnectAnywhere);
       titleView.setText(connectionString);
       TextView textview = (TextView) layoutView.findViewById(R.id.textView_dialogconnection_pcname);
       textview.setText(info.ssid.toString());
       
       cancelView = (TextView) layoutView.findViewById(R.id.textView_dialogconnection_cancel);
       cancelView.setText(activity.context.getResources().getString(R.string.cancel));
       cancelView.setEnabled(true);
       cancelView.setOnClickListener(this);
       ImageView imageView = (ImageView) layoutView.findViewById(R.id.imageView_dialogconnection_image);
       // The image must be a LayerDrawable whose layer 0 is animatable; layer connection_avatar receives the
       // mode icon.
       LayerDrawable bgDrawable = (LayerDrawable)imageView.getDrawable();
       Animatable spinnerDrawable = (Animatable)bgDrawable.getDrawable(0);
       Drawable avatar = a.getResources().getDrawable(mode == 0 ? R.drawable.loading_spinner_ico_directconnection : R.drawable.loading_spinner_ico_connectanywhere);
       bgDrawable.setDrawableByLayerId(R.id.connection_avatar, avatar);
   	   spinnerDrawable.start();

   	   dialog = dialogBuilder.create();
	           
       dialog.setView(layoutView, 0, 0, 0, 0);
       a.showDialog(dialog);
	   // A transparent window background lets the custom layout supply the dialog's look.
	   dialog.getWindow().setBackgroundDrawable(new ColorDrawable(0));
 	   dialog.show();
 		   
       // The dismiss listener is attached after show(); the dialog cannot be cancelled by back or
       // an outside touch, so only the cancel button or code closes it.
       dialog.setOnDismissListener(this);
 	   dialog.setCancelable(false);
 	   dialog.setCanceledOnTouchOutside(false);

 	   visible = true;
	}
	
	/**
	 * visible is cleared before dismissing, so onDismiss treats this as a programmatic close and
	 * skips the cancellation cleanup.
	 */
	public final void hide() {
		visible = false;
		dialog.dismiss();
	}
	
	public final void updateMode(int mode) {
		
		// Does nothing after the dialog has been dismissed, because onDismiss clears layoutView.
		if (layoutView != null) {
	       titleView = (TextView) layoutView.findViewById(R.id.textView_dialogconnection_title);
	       String connectionString = mode == 0 ? activity.context.getResources().getString(R.string.DirectConnection) : activity.context.getResources().getString(R.string.ConnectAnywhere);
	       titleView.setText(connectionString);
	       TextView textview = (TextView) layoutView.findViewById(R.id.textView_dialogconnection_pcname);
	       textview.setText(pc.ssid.toString());

	       ImageView imageView = (ImageView) layoutView.findViewById(R.id.imageView_dialogconnection_image);
	       LayerDrawable bgDrawable = (LayerDrawable)imageView.getDrawable();
	       Animatable spinnerDrawable = (Animatable)bgDrawable.getDrawable(0);
	       
	       if (mode == 0) {
	    	   bgDrawable.setDrawableByLayerId(R.id.connection_avatar, activity.getResources().getDrawable(R.drawable.loading_spinner_ico_directconnection));
	    	   ((ImageView) layoutView.findViewById(R.id.imageView_dialogconnection_image_left)).setImageResource(R.drawable.loading_spinner_ico_directconnection_left);
	    	   ((ImageView) layoutView.findViewById(R.id.imageView_dialogconnection_image_right)).setImageResource(R.drawable.loading_spinner_ico_directconnection_right);
	       } else {
	    	   bgDrawable.setDrawableByLayerId(R.id.connection_avatar, activity.getResources().getDrawable(R.drawable.loading_spinner_ico_connectanywhere));
	    	   ((ImageView) layoutView.findViewById(R.id.imageView_dialogconnection_image_left)).setImageResource(R.drawable.loading_spinner_ico_connectanywhere_left);
	    	   ((ImageView) layoutView.findViewById(R.id.imageView_dialogconnection_image_right)).setImageResource(R.drawable.loading_spinner_ico_connectanywhere_right);
	       	}
	       
	       spinnerDrawable.start();
	
	 	   visible = true;
		}
	}

	@Override
	public final void onClick(View v) {
		// The cancel work is posted to the UI thread through TaskRunner code 1.
		if (v.getId() == cancelView.getId()) {
			TaskRunner task = new TaskRunner(1, this);
			activity.runOnUiThread(task);
		}
	}

	@Override
	public final void onDismiss(DialogInterface dialog) {
			activity.removeDialog(this.dialog);

		// Runs only when the dialog was closed while still visible, not through hide(). It
		// disables the list, starts a DelayedTask, and cancels and clears any pending connect
		// session.
		if (visible && pcListFragment != null) {
			pcListFragment.pcListView.setEnabled(false);
			Thread thread = new Thread(new DelayedTask(pcListFragment, 1));
			thread.start();

			if (pcListFragment.connectSession != null) {
				pcListFragment.connectSession.hide();
				pcListFragment.connectSession = null;
			}
		}
		// Clearing the view turns later updateMode calls into no-ops.
		layoutView = null;
	}
}
