/*
 * Adapts a list of ServerInfo entries to rows. Each row shows the address, followed by the connect
 * id in brackets when one is set. A row view is reused when the list passes one back, and each
 * item id is simply its position.
 */
package app.dialog;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.rennezo.alrevel.ARC2;
import com.rennezo.alrevel.R;

import java.util.ArrayList;

public final class LayoutListAdapter extends BaseAdapter
{
   public final ArrayList items;
   public final int layoutResId;
   public LayoutInflater inflater = null;

   public LayoutListAdapter (ARC2 activity, ArrayList arrayList, int layoutid)
   {
      items = arrayList;
      layoutResId = layoutid;
      inflater = (LayoutInflater) activity.getSystemService (Context.LAYOUT_INFLATER_SERVICE);
   }

   @Override
   public final int getCount ()
   {
      return items.size ();
   }

   @Override
   public final Object getItem (int position)
   {
      return items.get (position);
   }

   @Override
   public final long getItemId (int position)
   {
      return position;
   }

   @Override
   public final View getView (int position, View inputView, ViewGroup parent)
   {
      View v = inputView;

      // A new row is inflated only when there is no view to recycle. Because the parent is null,
      // the root's XML layout params are not applied.
      if (v == null)
         v = inflater.inflate (layoutResId, null);

      // Every item must be a ServerInfo, or the cast throws.
      ServerInfo info = (ServerInfo) items.get (position);

      if (info != null)
      {
         String connectId = info.connectId;
         TextView txt = (TextView) v.findViewById (R.id.textView_key_selection_list_item);
         String item = info.address;
         // Address "pc1" with connectId "7" shows as "pc1 (7)"; with a null connectId it shows as
         // "pc1".
         txt.setText ((connectId != null) ? (item + " (" + connectId + ")") : item);
      }

      return v;
   }
}
