/*
 * A single adapter whose mode, fixed by the constructor, selects among three lists: mode 0 is the
 * 101-icon grid for IconPickerClickHandler, mode 1 a user menu and mode 2 the layout list of a
 * LayoutSelectionFragment. The content and model fields change meaning with the mode, and every
 * method casts them to match. In mode 0, getView records each drawn bitmap in the handler's list,
 * and the handler recycles them on dismiss.
 */
package app.dialog;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.rennezo.alrevel.ARC2;
import com.rennezo.alrevel.R;

import java.util.ArrayList;

import app.controls.ControlLayout;
import app.layouteditor.LayoutSelectionFragment;
import app.remote.KeyMapper;

public final class MenuAdapter extends BaseAdapter {
  /**
   * Mode 0 keeps the inflater in content and the handler in model; mode 1 keeps the inflater in
   * content and the entry list in model; mode 2 keeps the layout list in content and the fragment
   * in model.
   */
  public Object content = null;
  public Object model = null;
  public final int mode;
  public ARC2 host;

  /**
   * A fresh bitmaps list is assigned to the handler, replacing any list it already held.
   */
  public MenuAdapter(IconPickerClickHandler parent, ARC2 activity) {
    mode = 0;
    model = parent;
    content = null;
    this.host = activity;
    new ArrayList<BitmapDrawable>();
    this.content =
        (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    ((IconPickerClickHandler) this.model).bitmaps = new ArrayList<Bitmap>();
  }

  // user menu mode; the entries, inflater and activity are assigned by the caller
  public MenuAdapter() {
    this.mode = 1;
  }

  /**
   * No inflater is kept in this mode; getView inflates through KeyMapper.inflateLayout.
   */
  public MenuAdapter(LayoutSelectionFragment fragment, ARC2 activity, ArrayList<ControlLayout> layouts) {
    mode = 2;
    model = fragment;
    host = activity;
    content = layouts;
  }

  @Override
  public int getCount() {
    switch (mode) {
      case 0:
        // number of button icons (see KeyMapper.loadButtonIcon())
        return 101;
      // A null list yields zero rows, so getItem and getView are not asked for rows.
      case 1:
        ArrayList<UserMenuEntry> entriesForCount = (ArrayList<UserMenuEntry>) model;
        return (entriesForCount == null) ? 0 : entriesForCount.size();
      default:
        ArrayList<ControlLayout> layoutsList = (ArrayList<ControlLayout>) content;
        return (layoutsList == null) ? 0 : layoutsList.size();
    }
  }

  @Override
  public Object getItem(int item) {
    switch (mode) {
      case 0:
        return KeyMapper.loadButtonIcon(host.getResources(), item);
      case 1:
        ArrayList<UserMenuEntry> entriesList = (ArrayList<UserMenuEntry>) model;
        return (entriesList != null) ? entriesList.get(item) : Integer.valueOf(0);
      default:
        ArrayList<ControlLayout> layoutItems = (ArrayList<ControlLayout>) content;
        return (layoutItems != null) ? layoutItems.get(item) : Integer.valueOf(0);
    }
  }

  @Override
  public long getItemId(int item) {
    switch (mode) {
      case 0:
        return item;
      case 1:
        return item;
      default:
        return item;
    }
  }

  @Override
  public View getView(int position, View convertView, ViewGroup parentViewGroup) {
    View parentView = convertView;
    switch (mode) {
      case 0:
        // Every call adds a bitmap to the handler's list, so a row drawn again adds another entry.
        if (convertView == null) {
          parentView = ((LayoutInflater) this.content).inflate(
                  R.layout.button_icons_menu_item, null);
        }
        ImageView imageView =
            (ImageView) parentView.findViewById(
                R.id.imageView_button_icon_menu_item);
        if (imageView != null) {
          BitmapDrawable drawable = KeyMapper.loadButtonIcon(host.getResources(), position);
          Bitmap bitmap = drawable.getBitmap();
          (((IconPickerClickHandler) this.model)).bitmaps.add(bitmap);

          imageView.setImageDrawable(drawable);
        }
        return parentView;
      case 1:
        ArrayList<UserMenuEntry> userEntries = (ArrayList<UserMenuEntry>) model;
        if (convertView == null || Boolean.TRUE.equals(convertView.getTag())) {
          parentView = ((LayoutInflater) content).inflate(R.layout.usermenulist_item,
              null);
        }
        // With no entry list, the row is returned without text or icon set.
        if (userEntries != null) {
          TextView titleView =
                  (TextView) parentView.findViewById(R.id.textView_usermenuitem_command);
          TextView detailsView =
                  (TextView) parentView.findViewById(R.id.textView_usermenuitem_details);
          ImageView iconView =
                  (ImageView) parentView.findViewById(R.id.imageView_usermenuitem_icon);
          UserMenuEntry entry = userEntries.get(position);
          // Row 0 is the header row: bold title and hidden icon. Header views are tagged and
          // not reused, so other positions get a freshly inflated row.
          if (position == 0) {
            parentView.setTag(Boolean.TRUE);
            titleView.setTextAppearance(host,
                    R.style.AlrevelFontUserMenuItemBold);
          }
          titleView.setText(entry.title);
          // details must be non-null here; an empty string hides the line with GONE so it takes no
          // space.
          if (entry.details.length() == 0) {
            detailsView.setVisibility(View.GONE);
          } else {
            detailsView.setVisibility(View.VISIBLE);
            detailsView.setText(entry.details);
          }
          iconView.setImageResource(entry.iconResource);
          if (position == 0) {
            // Alpha 0 hides the header icon but keeps its space, which GONE would not.
            iconView.setAlpha(0.0f);
          }
        }
        return parentView;
      default:
        LayoutSelectionFragment fragmentObj = (LayoutSelectionFragment) model;
        ArrayList<ControlLayout> layouts = (ArrayList<ControlLayout>) content;
        if (convertView == null) {
          parentView = KeyMapper.inflateLayout(host,
                          R.layout.layout_list_item);
        }
        if (layouts != null) {
          TextView textViewName =
              (TextView) parentView.findViewById(R.id.textView_layout_item_name);
          ControlLayout layout = layouts.get(position);
          // A null entry leaves whatever the reused row showed before.
          if (layout != null) {
            textViewName.setText(layout.name);

            // The marker is hidden first because a reused row may still show it, then it is shown
            // only for the applied layout.
            parentView.findViewById(R.id.imageView_layout_item_active)
                .setVisibility(View.INVISIBLE);
            if (layout == fragmentObj.appliedLayout) {
              parentView.findViewById(R.id.imageView_layout_item_active)
                  .setVisibility(View.VISIBLE);
            }

            // Both branches set a background so a reused row never keeps the previous row's
            // highlight.
            if (layout == fragmentObj.chosenLayout) {
              parentView.setBackgroundResource(R.color.alrevel_darkgrey);
            } else {
              parentView.setBackgroundResource(R.color.alrevel_bg);
            }
          }
        }
        return parentView;
    }
  }
}
