/*
 * Supplies frame-rate rows to a ListView. Each row shows a StringIntPair label and a check image
 * when its rate equals the owner picker's selectedRate. A row is disabled and greyed when its rate
 * exceeds the activity's maxFrameRate. Rows are recycled, so getView sets every visual property on
 * each call.
 */
package app.dialog;

import android.content.Context;
import android.content.res.ColorStateList;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.rennezo.alrevel.ARC2;
import com.rennezo.alrevel.R;

import java.util.ArrayList;

public final class FrameRateAdapter extends BaseAdapter
{
    public final ARC2 activity;
    public final ArrayList items;

    @Override
    public int getCount()
    {
        return items==null?0:items.size();
    }

    @Override
    public Object getItem(int i)
    {
        // With no list this returns the boxed 0 rather than a pair.
        return items==null?0:items.get(i);
    }

    @Override
    public long getItemId(int id)
    {
        return id;
    }

    @Override
    public View getView(int position, View itemView, ViewGroup parent)
    {
        // A view is inflated only when none is passed in for recycling.
        if(itemView == null) itemView = inflater.inflate(R.layout.framerates_item, null);
        if(items != null)
        {
            TextView textView = (TextView)itemView.findViewById(R.id.textView_framerates_item);
            StringIntPair entry = (StringIntPair)items.get(position);
            ImageView imageView = (ImageView)itemView.findViewById(R.id.imageView_framerates_item);
            if (entry.second == owner.selectedRate) {
                imageView.setVisibility(View.VISIBLE);
            }
            else imageView.setVisibility(View.GONE);
            // Rates above the activity limit get greyed out; other rows get back the text
            // colours the row had when it was inflated.
            if(textView.getTag() == null) textView.setTag(textView.getTextColors());
            // The tag is cached before any grey is applied to a fresh row. A recycled row that was
            // greyed therefore still restores its original colours.
            textView.setEnabled(entry.second <= activity.maxFrameRate);
            if(entry.second > activity.maxFrameRate)
            {
                textView.setTextColor(activity.getResources().getColor(R.color.alrevel_midgrey30));
            }
            else textView.setTextColor((ColorStateList)textView.getTag());
            textView.setText(entry.first);
        }
        return itemView;
    }

    public LayoutInflater inflater = null;
    public final FrameRatePickerDialog owner;
    public FrameRateAdapter(FrameRatePickerDialog owner, ARC2 mainActivity, ArrayList objects)
    {
        this.owner = owner;
        activity = mainActivity;
        items = objects;
        // The inflater must exist before getView runs, and it is taken from the activity's system
        // services here.
        inflater = (LayoutInflater)activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }
}
