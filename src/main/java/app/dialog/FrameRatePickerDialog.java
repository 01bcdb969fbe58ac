/*
 * Shows a cancelable list of frame rates and reports the tapped rate through
 * DimensionListener.onOffsetChanged, together with the caller's requestCode. The 240 and 144 rows
 * appear only when the activity's maxFrameRate reaches them. The other rows are always listed, and
 * the adapter disables those above the limit. The preselected rate is clamped to maxFrameRate, so
 * the check mark can only land on an enabled row.
 */
package app.dialog;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.UiHelpers;

import com.rennezo.alrevel.ARC2;
import com.rennezo.alrevel.R;

import java.util.ArrayList;

import app.remote.DimensionListener;

public final class FrameRatePickerDialog implements AdapterView.OnItemClickListener, DialogInterface.OnDismissListener
{
    public final Object listener;
    public final ARC2 activity;
    public final int requestCode;
    public int selectedRate = 0;
    public AlertDialog dialog = null;

    public void onItemClick(AdapterView parent, View view, int position, long id)
    {
        StringIntPair entry = (StringIntPair)parent.getItemAtPosition(position);
        // The list closes first and the choice is reported afterwards. A null entry only closes
        // it.
        dialog.dismiss();
        if(entry != null)
        {
            int requestCodeCopy = requestCode;
            ((DimensionListener) listener).onOffsetChanged(requestCodeCopy, entry.second);
        }
    }

    @Override
    public void onDismiss(DialogInterface dialog)
    {
        activity.removeDialog(this.dialog);
    }

    public FrameRatePickerDialog(ARC2 activity, DimensionListener listener, int selectedValue, int requestCode)
    {
        this.activity = activity;
        this.listener = listener;
        this.requestCode = requestCode;
        // For example, selectedValue 120 with maxFrameRate 60 gives 60, which marks the 60 fps
        // row.
        selectedRate = Math.min(selectedValue, activity.maxFrameRate);

        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        View dialogView = activity.getLayoutInflater().inflate(R.layout.framerate_list_menu, null);
        TextView header = (TextView)dialogView.findViewById(R.id.textView_framerates_header);

        ArrayList items = new ArrayList();
        header.setText(activity.context.getResources().getString(R.string.menu_avsettings_video_framerate_wifi));
        if(activity.maxFrameRate >= 240) items.add(new StringIntPair("240 fps", 240));
        if(activity.maxFrameRate >= 144) items.add(new StringIntPair("144 fps", 144));
        items.add(new StringIntPair("120 fps", 120));
        items.add(new StringIntPair( "60 fps",  60));
        items.add(new StringIntPair("50 fps", 50));
        items.add(new StringIntPair( "30 fps",  30));
        items.add(new StringIntPair("25 fps", 25));
        items.add(new StringIntPair("24 fps", 24));
        items.add(new StringIntPair("20 fps", 20));
        items.add(new StringIntPair("15 fps", 15));
        items.add(new StringIntPair("10 fps", 10));
        ListView list = (ListView) dialogView.findViewById(R.id.listView_framerates);
        // Without the list view the dialog still opens, but it shows no rows.
        if (list != null)
        {
            list.setAdapter(new FrameRateAdapter(this,activity, items));
            list.setOnItemClickListener(this);
        }
        dialog = builder.create();
        dialog.setView(dialogView, 0, 0, 0, 0);
        activity.showDialog(dialog);
        dialog.setOnDismissListener(this);
        dialog.setCancelable(true);
        dialog.setCanceledOnTouchOutside(true);
        // Unlike SettingsDialog, this dialog is not shown here; setup ends with the UiHelpers call.
        UiHelpers.showWithBackground(0, dialog.getWindow(), dialog);
    }
}
