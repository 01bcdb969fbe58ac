/*
 * Feeds Android list and grid views from one untyped list. The type fixed at construction decides
 * how each row is inflated and filled: 0 shows ChoiceItem labels in keyboard grid cells, 1 shows
 * LabeledItem titles, 2 shows user-menu ChoiceItems with a label, optional details and an icon, 3
 * shows SessionInfo entries, 4 shows LayoutInfo entries, and any other type shows ShortPair
 * resolutions. The owner assigns items and inflater after construction, and the count, item and
 * row methods then read them. Rows passed back as convertView are reused, so branches that toggle
 * visibility set it both ways.
 */
package app.remote;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import app.dialog.ChoiceItem;
import app.dialog.LabeledItem;
import app.dialog.LayoutInfo;
import app.dialog.SessionInfo;
import app.dialog.ShortPair;

import com.rennezo.alrevel.R;

import java.text.DecimalFormat;
import java.util.ArrayList;

public final class ItemAdapter extends BaseAdapter {

    /**
     * Picks both the row layout and the element class the list must hold, and cannot change later,
     * so one adapter serves one kind of list.
     */
    public final int type;

    /**
     * The adapter keeps the caller's list object itself, so later changes to it appear on the next
     * count and row requests. Elements must match type, or the casts in getView throw
     * ClassCastException.
     */
    public ArrayList items;
    /**
     * Must be set before the first getView call that gets a null convertView, because every branch
     * inflates through it.
     */
    public LayoutInflater inflater;

    public ItemAdapter(int type) {
        this.type = type;
    }

    /**
     * Types 0, 1, 3 and 4 read items without a null check, so items must be assigned before the
     * list asks for a count. Type 2 and the default branch report 0 rows while items is null.
     */
    @Override
    public final int getCount() {
        switch (type)
        {
            case 0: {
                return this.items.size();
            }
            case 1: {
                return this.items.size();
            }
            case 2: {
                return items == null ? 0 : this.items.size();
            }
            case 3: {
                return this.items.size();
            }
            case 4: {
                return this.items.size();
            }
            default: {
                return items == null ? 0 : this.items.size();
            }
        }
    }

    /**
     * For type 2 and the default branch, a null items yields the boxed Integer 0 instead of an
     * entry, though the count is then 0.
     */
    @Override
    public final Object getItem(int position) {
        switch (type)
        {
            case 0: {
                return this.items.get(position);
            }
            case 1: {
                return this.items.get(position);
            }
            case 2: {
                return items == null ? 0 : this.items.get(position);
            }
            case 3: {
                return this.items.get(position);
            }
            case 4: {
                return this.items.get(position);
            }
            default: {
                return items == null ? 0 : this.items.get(position);
            }
        }
    }

    /**
     * Each type uses the position as the id, so ids shift when entries are inserted or removed.
     */
    @Override
    public final long getItemId(int position) {
        switch (type)
        {
            case 0: {
                return (long) position;
            }
            case 1: {
                return (long) position;
            }
            case 2: {
                return (long) position;
            }
            case 3: {
                return (long) position;
            }
            case 4: {
                return (long) position;
            }
            default: {
                return (long) position;
            }
        }
    }

    /**
     * Reuses convertView when given and inflates the type's layout otherwise. Branches 0, 1, 3 and
     * 4 leave a recycled row's old text in place when the element at position is null.
     */
    @Override
    public final View getView(int position, View convertView, ViewGroup parent) {

        switch (type)
        {
            case 0: {
                if (convertView == null) {
                    convertView = inflater.inflate(R.layout.desktop_keyboard_grid_item, null);
                }

                ChoiceItem item = (ChoiceItem) this.items.get(position);

                if (item != null) {
                    ((TextView) convertView.findViewById(R.id.desktop_keyboard_grid_button)).setText(item.label);
                }

                return convertView;
            }
            case 1: {
                if (convertView == null) {
                    convertView = inflater.inflate(R.layout.delay_selection_list_item, null);
                }

                LabeledItem delay = (LabeledItem) this.items.get(position);

                if (delay != null) {
                    ((TextView) convertView.findViewById(R.id.textView_delay_selection_list_item)).setText(delay.title);
                }

                return convertView;
            }
            case 2: {

                // The unchecked assignment treats the raw list as ChoiceItems: value feeds the
                // details line, and index goes to setImageResource as a drawable resource id.
                ArrayList<ChoiceItem> userMenuItems = items;

                if (convertView == null) {
                    convertView = inflater.inflate(R.layout.usermenulist_item, null);
                }

                if (userMenuItems != null) {

                    TextView command = (TextView) convertView.findViewById(R.id.textView_usermenuitem_command);
                    TextView details = (TextView) convertView.findViewById(R.id.textView_usermenuitem_details);
                    ImageView icon = (ImageView) convertView.findViewById(R.id.imageView_usermenuitem_icon);

                    ChoiceItem userMenuItem = userMenuItems.get(position);
                    command.setText(userMenuItem.label);

                    // An empty value hides the details line; a recycled row is made visible again
                    // for a later item that has details.
                    if (userMenuItem.value.length() == 0) {
                        details.setVisibility( View.GONE);
                    } else {
                        details.setVisibility( View.VISIBLE);
                        details.setText(userMenuItem.value);
                    }
                    icon.setImageResource(userMenuItem.index);
                }

                return convertView;
            }
            case 3: {

                if (convertView == null) {
                    convertView = inflater.inflate(R.layout.gamepad_selection_list_item, null);
                }

                SessionInfo gamepad = (SessionInfo) this.items.get(position);

                if (gamepad != null) {
                    String hostLabel = gamepad.connectId;
                    TextView hostLabelView = (TextView) convertView.findViewById(R.id.textView_gamepad_selection_list_item);
                    String gamepadName = gamepad.address;
                    // A connectId of "host1" with an address of "pad" gives "pad (host1)". A null
                    // connectId shows the address alone.
                    hostLabelView.setText(hostLabel != null ? gamepadName + " (" + hostLabel + ")" : gamepadName);
                }
                return convertView;
            }
            case 4: {
                if (convertView == null) {
                    convertView = inflater.inflate(R.layout.mouse_selection_list_item, null);
                }

                LayoutInfo mouse = (LayoutInfo) this.items.get(position);

                if (mouse != null) {
                    String subPath = mouse.path;
                    TextView hostLabelView = (TextView) convertView.findViewById(R.id.textView_mouse_selection_list_item);
                    String mouseName = mouse.name;
                    // Same pattern: name N with path P shows "N (P)", and a null path shows just
                    // N.
                    hostLabelView.setText(subPath != null ? mouseName + " (" + subPath + ")" : mouseName);
                }
                return convertView;
            }
            default: {
                ArrayList<ShortPair> resolutions = items;

                if (convertView == null) {
                    convertView = inflater.inflate(R.layout.pcresolutions_item, null);
                }

                if (resolutions != null) {
                    TextView command = (TextView) convertView.findViewById(R.id.textView_pcresolutions_item);
                    ShortPair resolution = resolutions.get(position);

                    ImageView icon = (ImageView) convertView.findViewById(R.id.imageView_pcresolutions_item);

                    // Only the entry whose width and height both equal
                    // PrefsStore.defaultResolution shows the marker icon. Every other row hides
                    // it, which also clears a recycled row's marker.
                    int[] pair = PrefsStore.defaultResolution;
                    if (resolution.first == pair[0] && resolution.second == pair[1]) {
                        icon.setVisibility( View.VISIBLE);
                    }
                    else
                    {
                        icon.setVisibility( View.GONE);
                    }

                    DecimalFormat decimalFormat = new DecimalFormat();
                    decimalFormat.setMaximumFractionDigits(2);
                    // Float division formatted to at most two fraction digits in the default
                    // locale. For example, 1920/1080 is 1.7777778 and shows as 1.78, giving the
                    // row text "1920x1080  (1.78)", while 1920/1200 shows 1.6.
                    String ratio = decimalFormat.format( (float) resolution.first / resolution.second);

                    command.setText(resolution.first + "x" + resolution.second + "  (" + ratio + ")");
                }
                return convertView;
            }
        }
    }
}
