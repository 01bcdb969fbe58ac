package app.dialog;

import android.app.AlertDialog;
import android.content.Context;
import android.os.SystemClock;
import android.view.HapticFeedbackConstants;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.rennezo.alrevel.ARC2;
import com.rennezo.alrevel.R;

import java.util.ArrayList;

import app.layouteditor.PcListFragment;
import app.relay.DeviceInfo;
import app.relay.HeaderInfo;
import app.remote.KeyMapper;
import app.remote.LayoutManager;
import app.remote.RemoteSession;
import app.util.StringUtils;

/**
 * Backs two lists: mode 0 shows exported layout headers for a SelectionDialog, mode 1 shows
 * devices for a PcListFragment. Every method switches on mode, and any value other than 0 takes
 * the mode 1 path.
 */
public final class PcListAdapter extends BaseAdapter implements View.OnClickListener {

	public final int mode;
	public final ARC2 activity;
	
	// SelectionDialog in mode 0, PcListFragment in mode 1
	public final AdapterView.OnItemClickListener listener;
	// LayoutInflater in mode 0, PcListFragment in mode 1
	public Object inflaterOrFragment;
	
	/**
	 * Holds HeaderInfo in mode 0 and DeviceInfo in mode 1; getView and onClick cast elements to
	 * the type their mode expects.
	 */
	public final ArrayList<?> items;
	
	public PcListAdapter(SelectionDialog selectionDialog, ARC2 activity, ArrayList<HeaderInfo> items) {
		super();

		mode = 0;
		this.listener = selectionDialog;
		// Set to null here but replaced by the inflater a few lines below, before the constructor
		// returns.
		inflaterOrFragment = null;
		this.activity = activity;
		this.items = items;
		inflaterOrFragment = (LayoutInflater)activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}
	
	/**
	 * The first fragment is kept as the click listener and the second as inflaterOrFragment; mode
	 * 1 code casts both to PcListFragment, and PcContextMenu receives the second.
	 */
	public PcListAdapter(PcListFragment pcListFragment, ARC2 activity, PcListFragment pcListFragment2, ArrayList<DeviceInfo> items) {
		super();

		mode = 1;
		this.listener = pcListFragment;
		this.activity = activity;
		this.items = items;
		this.inflaterOrFragment = pcListFragment2;
	}

	@Override
	public final int getCount() {
		switch (mode) {
		case 0:
			return items == null ? 0 : items.size();
			
		case 1:
		default:
			return items == null ? 0 : items.size();
		}
	}

	@Override
	public final Object getItem(int position) {
		switch (mode) {
		case 0:
			// With a null list this returns the boxed Integer 0 rather than an element, so callers
			// cannot assume the item type.
			return items == null ? 0 : items.get(position);
			
		case 1:
		default:
			return items == null ? 0 : items.get(position);
		}
	}

	@Override
	public final long getItemId(int position) {
		switch (mode) {
		case 0:
			// Ids are list positions, so an id no longer matches the same item after the list
			// changes.
			return position;
			
		case 1:
		default:
			return position;
		}
	}

	@Override
	public final View getView(int position, View view, ViewGroup parent) {
		switch (mode) {
		case 0: {
			// A recycled row is reused as is; every field it shows is set again below so no
			// earlier row's text or tag is left behind.
			if (view == null)
				view = ((LayoutInflater)inflaterOrFragment).inflate(R.layout.exported_layouts_item, null);
	
			if (items != null) {
				TextView exportedLayoutText = (TextView)view.findViewById(R.id.textView_exported_layouts_item);
				HeaderInfo headerInfo = (HeaderInfo)items.get(position);
				exportedLayoutText.setText(headerInfo.titleText);
				Button removeButton = (Button)view.findViewById(R.id.button_exported_layouts_item_remove);
				removeButton.setEnabled(true);
				// The HeaderInfo is stored on both clickable views, and onClick reads it back from
				// whichever view was tapped.
				removeButton.setTag(headerInfo);
				removeButton.setOnClickListener(this);
				exportedLayoutText.setEnabled(true);
				exportedLayoutText.setTag(headerInfo);
				exportedLayoutText.setOnClickListener(this);
			}
			return view;
		}
			
		case 1:
		default: {
			PcListFragment plf = (PcListFragment)listener;
			ARC2 a = (ARC2)activity;
			
			// Rows are inflated through the activity for a new view and reused otherwise.
			if (view == null)
				view = (View)KeyMapper.inflateLayout(a, R.layout.pclist_item);
			
			// Every bind records the first visible position, in the filtered slot when a filter
			// list exists and in the full list slot otherwise, so each list keeps its own scroll
			// position.
			if (plf.filteredDevices != null)
				PcListFragment.filteredScrollPos = plf.pcListView.getFirstVisiblePosition();
			else
				PcListFragment.listScrollPos = plf.pcListView.getFirstVisiblePosition();
	
			if (items != null && items.size() > 0) {
				TextView pcName = (TextView) view.findViewById(R.id.textView_pclist_item_pc_name);
				TextView pcState = (TextView) view.findViewById(R.id.textView_pclist_item_pc_state);
				// Sets a default status and full alpha first; recycled rows could otherwise keep
				// the text or dimming of an earlier device.
				pcState.setText(a.context.getResources().getString(R.string.pclist_item_ready_to_connect));
				pcName.setAlpha(1.0f);
				
				DeviceInfo D = (DeviceInfo)items.get(position);
		    	
		    	boolean found = false;
		    	int sessions = 0;
	
		    	String s = "";
		    	// ipAddress carries a state word rather than an address; the chain below maps each
		    	// known word to its status text ("ready", as getDevices gives a PC ready to connect,
		    	// reads as "disconnected": no client on it), and an unknown word leaves the status empty.
		    	if (D.ipAddress.equals("connected")) {
		    		found = plf.hasOnlineSameId(D);
			    	
		    		s = a.context.getResources().getString(R.string.pclist_item_already_connected);
		    		if (found) {
		    			sessions = plf.countSessions(D);
	
		    			// For example, three sessions give "(3/4)" after the connected text.
		    			s += " (" + sessions + "/4)";
		    		}
		    	} else if (D.ipAddress.equals("sleeping")) {
		    		s = a.context.getResources().getString(R.string.pclist_item_wake_up);
		    	} else if (D.ipAddress.equals("offline")) {
		    		if (D.vendor != null && D.vendor.contains("state:sleeping")) {
		    			s = a.context.getResources().getString(R.string.pclist_item_sleeping);
		    		} else {
		    			s = a.context.getResources().getString(R.string.pclist_item_offline);
		    		}
		    	} else if (D.ipAddress.equals("online")) {
		    		s = a.context.getResources().getString(R.string.Online);
		    	} else if (D.ipAddress.equals("disconnected") || D.ipAddress.equals("ready")) {
		    		if (D.vendor != null && D.vendor.contains("state:sleeping")) {
		    			s = a.context.getResources().getString(R.string.pclist_item_sleeping);
		    		} else {
		    			if (D.online == true) {
		    				// Only the first byte of mac is read, so an empty mac string throws
		    				// here.
		    				if(D.mac.getBytes()[0] != (byte)'+') {
		    					s = a.context.getResources().getString(R.string.pclist_item_try_to_connect);
		    				}
		    				else {
		    					s = a.context.getResources().getString(R.string.pclist_item_ready_to_connect);
		    				}
		    			}
		    			else {
		    				s = a.context.getResources().getString(R.string.pclist_item_ready_to_connect);
		    			}
		    		}
		    	} else if (D.ipAddress.equals("booting")) {
		    		s = a.context.getResources().getString(R.string.pclist_item_booting);
		    	}

		    	if (D.roaming) {
		    		// quality - (now - rssi) is the number of seconds left. For example, quality
		    		// 7200 and rssi 1800 seconds in the past gives 5400 s, shown as "1h 30m".
		    		long seconds = D.quality - ((System.currentTimeMillis() / 1000) - D.rssi);
		    		// The countdown is added only when between 1 and 3,000,000 seconds remain;
		    		// outside that range s is left unchanged.
		    		if (seconds > 0 && seconds <= 3000000) {
		    			StringBuilder builder = StringUtils.builderOfPair(s, " (");
				    	// For example, 93,784 s gives 1 day, then 3,784 s gives 1 h, then 184 s
				    	// gives 3 m, shown as "1d 1h 3m". Leftover seconds are dropped.
				    	long days = seconds / (24 * 3600);
				    	seconds -= (days * (24 * 3600));
				    	
				    	long hours = seconds / 3600;
				    	seconds -= (hours * 3600);
	
				    	long minutes = seconds / 60;
				    	
				    	String sb = "";
				    	
				    	if (days == 0)
				    		if (hours == 0)
				    			sb = String.format("%dm", minutes);
				    		else
				    			sb = String.format("%dh %dm", hours, minutes);
				    	else
				    		sb = String.format("%dd %dh %dm", days, hours, minutes);
				    			
					    s = androidx.fragment.app.UiHelpers.concat(sb, ")", builder);
		    		}
		    	}
		    	else {
		    		// Only non-roaming devices get the client prefix and the locked suffix; a
		    		// roaming entry shows only the status and an optional countdown.
		    		if (D.vendor != null && !D.vendor.contains("streamer:1"))
		    			s = a.context.getResources().getString(R.string.Client) + " - " + s;
		    		
		    		if (D.vendor != null && D.vendor.contains("locked:1"))
		    			s += " (" + a.context.getResources().getString(R.string.locked) + ")";
		    	}
	
				pcState.setText(s);
	
				((ImageView)view.findViewById(R.id.image_pc_list_settings)).setOnClickListener(this);
				((ImageView)view.findViewById(R.id.image_pc_list_settings)).setTag(D);
				
				String id = D.ssid;
				// Roaming entries show the region on a second line in parentheses, or empty
				// parentheses when there is no region.
				if (D.roaming) {
			    	if (D.region != null)
				    	id = StringUtils.concat(id, "\n(") + D.region + ")";
			    	else
				    	id = StringUtils.concat(id, "\n(") + ")";
				}
				
				pcName.setText(id);
				
	
		    	// Sessions are counted again here because the first count was used only for the
		    	// text. found and sessions are reset so the colour follows the current count.
		    	if (D.ipAddress.equals("connected")) {
		    		found = plf.hasOnlineSameId(D);
		    		if (found)
		    			sessions = plf.countSessions(D);
		    		else
		    			sessions = 0;
	
		    		// Green marks a connected device with at most four sessions; all other
		    		// connected devices are shown dimmed in white.
		    		if (found && sessions <= 4) {
		    			pcName.setAlpha(1.0f);
		    			pcState.setAlpha(1.0f);
		    			pcState.setTextColor(a.getResources().getColor(R.color.alrevel_green));
		    		} else {
		    			pcName.setAlpha(1.0f);
		    			pcState.setAlpha(0.6f);
		    			pcState.setTextColor(a.getResources().getColor(R.color.alrevel_white));
		    		}
		    	} else if (D.ipAddress.equals("offline")) {
		    		pcName.setAlpha(0.6f);
		    		pcState.setAlpha(0.6f);
		    		pcState.setTextColor(a.getResources().getColor(R.color.alrevel_white));
		    	} else if (D.ipAddress.equals("sleeping") || (D.vendor != null && D.vendor.contains("state:sleeping"))) {
		    		pcName.setAlpha(0.6f);
		    		pcState.setAlpha(0.6f);
		    		pcState.setTextColor(a.getResources().getColor(R.color.alrevel_white));
		    	} else if (D.ipAddress.equals("online")) {
		    		pcName.setAlpha(1.0f);
		    		pcState.setAlpha(1.0f);
			    	pcState.setTextColor(a.getResources().getColor(R.color.alrevel_white));
		    	} else if (D.ipAddress.equals("disconnected") || D.ipAddress.equals("ready")) {
		    		pcName.setAlpha(1.0f);
		    		pcState.setAlpha(1.0f);
			    	pcState.setTextColor(a.getResources().getColor(R.color.alrevel_green));
		    	} else if (D.ipAddress.equals("booting")) {
		    		pcName.setAlpha(0.6f);
		    		pcState.setAlpha(0.6f);
		    		pcState.setTextColor(a.getResources().getColor(R.color.alrevel_white));
		    	}
	
		    	// found is reused here to mean more than four sessions; it selects the "connected"
		    	// icons below.
		    	found = sessions > 4;
		    	ImageView pcIcon = (ImageView) view.findViewById(R.id.imageView_pclist_item_icon);
		    	
		    	int os = 1;
		    	// The single character after "type:" is parsed as the device kind, where 1 and 2
		    	// are pc variants and 3 and 4 share the android icons. Anything else falls back to
		    	// the pc icon. A non-digit throws NumberFormatException, and "type:" at the very
		    	// end throws StringIndexOutOfBoundsException.
		    	if (D.vendor != null && D.vendor.contains("type:"))
		    		os = Integer.parseInt(D.vendor.substring(D.vendor.indexOf("type:") + 5, D.vendor.indexOf("type:") + 6));
				if (os == 1) {
					boolean requiresWake = D.vendor != null && D.vendor.contains("streamer:1");
					boolean isAdminOff = D.vendor != null && D.vendor.contains("admin:0");
	
					if (D.roaming) {
			    		if (found)
		    				pcIcon.setImageResource(R.drawable.pclist_pc_invitation_connected);
				    	else if (D.ipAddress.equals("sleeping") || (D.vendor != null && D.vendor.contains("state:sleeping")))
			    			pcIcon.setImageResource(R.drawable.pclist_pc_invitation_offline);
				    	else if (D.ipAddress.equals("offline"))
						    pcIcon.setImageResource(R.drawable.pclist_pc_invitation_offline);
				    	else if (D.ipAddress.equals("booting"))
			    			pcIcon.setImageResource(R.drawable.pclist_pc_invitation_booting);
			    		else {
	    				    pcIcon.setImageResource(R.drawable.pclist_pc_invitation);
			    		}
		    		}
		    		else {
				    	if (found)
				    		pcIcon.setImageResource(isAdminOff ? R.drawable.pclist_pc_connected_admin_off : R.drawable.pclist_pc_connected);
				    	else if (D.ipAddress.equals("sleeping") || (D.vendor != null && D.vendor.contains("state:sleeping")))
				    		pcIcon.setImageResource(R.drawable.pclist_pc_wakeup);
				    	else if (D.ipAddress.equals("offline"))
						    pcIcon.setImageResource(R.drawable.pclist_pc_wakeup);
				    	else if (D.ipAddress.equals("booting"))
			    			pcIcon.setImageResource(R.drawable.pclist_pc_booting);
			    		else {
			    			if (requiresWake)
			    				pcIcon.setImageResource(isAdminOff ? R.drawable.pclist_pc_admin_off : R.drawable.pclist_pc);
			    			else
			    				pcIcon.setImageResource(R.drawable.pclist_pc_wakeup);
	
			    			// An online device always gets the live icon, replacing the icon
			    			// chosen just above.
			    			if (D.online == true)
			    				pcIcon.setImageResource(R.drawable.pclist_pc_live);
			    		}
		    		}
				} else if (os == 2) {
					boolean requiresWake = D.vendor != null && D.vendor.contains("streamer:1");
					boolean isAdminOff = D.vendor != null && D.vendor.contains("admin:0");
	
					if (D.roaming) {
				    	if (found)
				    		pcIcon.setImageResource(R.drawable.pclist_pcm_invitation_connected);
				    	else if (D.ipAddress.equals("sleeping") || (D.vendor != null && D.vendor.contains("state:sleeping")))
			    			pcIcon.setImageResource(R.drawable.pclist_pcm_invitation_offline);
				    	else if (D.ipAddress.equals("offline"))
						    pcIcon.setImageResource(R.drawable.pclist_pcm_invitation_offline);
				    	else if (D.ipAddress.equals("booting"))
			    			pcIcon.setImageResource(R.drawable.pclist_pcm_booting);
			    		else {
				    		pcIcon.setImageResource(R.drawable.pclist_pcm_invitation);
			    		}
		    		}
		    		else {
				    	if (found)
				    		pcIcon.setImageResource(isAdminOff ? R.drawable.pclist_pcm_connected_admin_off : R.drawable.pclist_pcm_connected);
				    	else if (D.ipAddress.equals("sleeping") || (D.vendor != null && D.vendor.contains("state:sleeping")))
				    		pcIcon.setImageResource(R.drawable.pclist_pcm_wakeup);
				    	else if (D.ipAddress.equals("offline"))
						    pcIcon.setImageResource(R.drawable.pclist_pcm_wakeup);
				    	else if (D.ipAddress.equals("booting"))
			    			pcIcon.setImageResource(R.drawable.pclist_pcm_booting);
			    		else {
			    			if (requiresWake)
			    				pcIcon.setImageResource(isAdminOff ? R.drawable.pclist_pcm_admin_off : R.drawable.pclist_pcm);
			    			else
			    				pcIcon.setImageResource(R.drawable.pclist_pcm_wakeup);
	
			    			if (D.online == true)
			    				pcIcon.setImageResource(R.drawable.pclist_pcm_live);
			    		}
		    		}
				} else if (os == 3 || os == 4) {
					if (found)
			    		pcIcon.setImageResource(R.drawable.pclist_android_connected);
			    	else if (D.ipAddress.equals("sleeping") || (D.vendor != null && D.vendor.contains("state:sleeping")))
			    		pcIcon.setImageResource(R.drawable.pclist_android_wakeup);
			    	else if (D.ipAddress.equals("offline"))
					    pcIcon.setImageResource(R.drawable.pclist_android_wakeup);
			    	else if (D.ipAddress.equals("booting"))
		    			pcIcon.setImageResource(R.drawable.pclist_android_booting);
		    		else {
	    				pcIcon.setImageResource(R.drawable.pclist_android);
		    		}
				} else {
			    	pcIcon.setImageResource(D.vendor != null && D.vendor.contains("admin:0") ? R.drawable.pclist_pc_admin_off : R.drawable.pclist_pc);
				}
			}
			
			return view;
		}
		}
	}
		
	@Override
	public final void onClick(View view) {
		switch (mode) {
		case 0: {
			HeaderInfo headerInfo = (HeaderInfo) view.getTag();
	
			if (view.getId() == R.id.button_exported_layouts_item_remove) {
				if (headerInfo != null) {
				    // The listener holds the dialog, the OK view and the header, so the remove
				    // confirmation can act on this entry and close itself.
				    RetryDialogListener alertAgreementListener = new RetryDialogListener();
					alertAgreementListener.dialog = null;
					alertAgreementListener.messageView = null;
					alertAgreementListener.host = activity;
					alertAgreementListener.state = headerInfo;
					alertAgreementListener.controller = this;
					AlertDialog.Builder builder = new AlertDialog.Builder(activity);
	
					LayoutInflater inflater = activity.getLayoutInflater();
					View confirmView = inflater.inflate(R.layout.dialog_remove_pc, null);
	
					TextView confirmViewTitle = (TextView) confirmView.findViewById(R.id.textView_dialog_removepc_title);
					confirmViewTitle.setText(activity.context.getResources().getString(R.string.dialog_removepc_title));
	
					TextView confirmViewDisc = (TextView) confirmView.findViewById(R.id.textView_dialog_removepc_disc);
					confirmViewDisc.setText("");
	
					TextView confirmViewPCName = (TextView) confirmView.findViewById(R.id.textView_dialog_removepc_pcname);
					confirmViewPCName.setText(headerInfo.titleText);
	
					TextView confirmViewOK = (TextView) confirmView.findViewById(R.id.textView_dialog_removepc_ok);
					alertAgreementListener.messageView = confirmViewOK;
					confirmViewOK.setText(activity.context.getResources().getString(R.string.pclist_remove));
					TextView confirmViewCancel = (TextView) confirmView.findViewById(R.id.textView_dialog_removepc_cancel);
					confirmViewCancel.setText(activity.context.getResources().getString(R.string.cancel));
					confirmViewOK.setOnClickListener(alertAgreementListener);
					confirmViewCancel.setOnClickListener(alertAgreementListener);
	
					AlertDialog confirmationDialog = builder.create();
					alertAgreementListener.dialog = confirmationDialog;
					confirmationDialog.setView(confirmView, 0, 0, 0, 0);
					activity.showDialog(confirmationDialog);
					confirmationDialog.setOnDismissListener(alertAgreementListener);
					// The dialog is shown only after the listener and the view are attached.
					androidx.fragment.app.UiHelpers.showWithBackground(0, confirmationDialog.getWindow(), confirmationDialog);
				}
			} else if (view.getId() == R.id.textView_exported_layouts_item) {
				if (headerInfo != null) {
					LayoutManager lm = ARC2.layoutManager;
					String subtitle = headerInfo.subtitle;
					// The layout action runs on a separate thread only while a session is
					// connected; the selection dialog is dismissed in every case.
					if (RemoteSession.instance.isConnected())
						new Thread(new androidx.fragment.app.c_2(lm, subtitle, 11, false)).start();
					((SelectionDialog)listener).dialog.dismiss();
				}
			}
			return;
		}
			
		case 1:
		default: {
			{
				DeviceInfo device = (DeviceInfo) view.getTag();
		
				view.performHapticFeedback(HapticFeedbackConstants.VIRTUAL_KEY);
				
				PcListFragment plf = (PcListFragment)listener;
				
				// Any open device menu is closed before handling a new tap, so at most one menu is
				// open at a time.
				if (plf.deviceMenu != null) {
					plf.deviceMenu.sheet.dismiss();
					plf.deviceMenu = null;
				}
				
				// ignore clicks that follow the previous one too quickly
				if (SystemClock.elapsedRealtime() - plf.lastSyncTime >= 300) {
					// The time is recorded only when a menu opens, so taps within 300 ms of the
					// last opened menu do nothing beyond closing the menu.
					plf.lastSyncTime = SystemClock.elapsedRealtime();
					plf.deviceMenu = new PcContextMenu(activity, (PcListFragment)inflaterOrFragment, device, view);
				}
			}
			return;
		}
		}
	}
}
