package app.dialog;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.View;
import android.widget.AdapterView;

import com.rennezo.alrevel.ARC2;

import java.util.ArrayList;

import app.relay.HeaderInfo;

/**
 * Receives item clicks from the exported layout list and unregisters its dialog from the activity
 * on dismissal.
 */
public final class SelectionDialog implements AdapterView.OnItemClickListener, DialogInterface.OnDismissListener {

	public ARC2 activity;
	public AlertDialog dialog;
	public View anchorView;
	public ArrayList<HeaderInfo> items;
	public int position;
	
	public SelectionDialog() {
		dialog = null;
		items = null;
		anchorView = null;
	}

	@Override
	public final void onDismiss(DialogInterface dialog) {
		activity.removeDialog(this.dialog);
	}

	@Override
	public final void onItemClick(AdapterView<?> adapter, View view, int index, long id) {
		// The clicked HeaderInfo is read, but no action follows in this method.
		HeaderInfo item = (HeaderInfo) adapter.getItemAtPosition(index);
	}

}
