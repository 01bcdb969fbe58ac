/*
 * List adapter that serves several kinds of rows from one untyped list, chosen by viewType. Type 0
 * shows add-layout menu items, 1 languages, 2 microphone devices, 3 relay choices with country
 * flags, and 4 favourite entries with an icon and name. Any other type shows saved login names.
 * Each row inflates its layout only when no recycled view is passed in, then sets its text and
 * selector visibility on every call. Type 4 needs a non-null list; the other types report zero
 * rows when items is null.
 */
package app.dialog;

import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.UiHelpers;

import com.rennezo.alrevel.ARC2;
import com.rennezo.alrevel.R;

import java.util.ArrayList;

import app.relay.PhotoItem;
import app.remote.AppHolder;
import app.remote.KeyMapper;
import app.remote.PrefsStore;
import app.remote.RemoteSession;
import app.layouteditor.LoginCredentials;

public final class MultiListAdapter extends BaseAdapter {
	/**
	 * Used to inflate every row layout and to load flag images, so it must be set before any row
	 * is drawn.
	 */
	public ARC2 context;
	/**
	 * Untyped rows whose element class depends on viewType; getView casts each element to that
	 * class, so an element of another class throws ClassCastException.
	 */
	public ArrayList items;
    /**
     * Fixes both the element class expected in items and the row layout for the adapter's whole
     * life.
     */
    public final int viewType;

    /**
     * Leaves context and items null, and both must be assigned before rows are drawn; a null list
     * shows as empty for every type except 4.
     */
    public MultiListAdapter(int viewType) {
        this.viewType = viewType;
    }

    /**
     * Fixes type 4, the favourites list, which needs items to be non-null because getCount,
     * getItem and getView read it without a check.
     */
    public MultiListAdapter(ARC2 context, ArrayList items) {
        this.viewType = 4;
        this.context = context;
        this.items = items;
    }

    @Override
    public final int getCount() {
        // Types 0 to 3 and the default share the null-tolerant path; only type 4 reads items
        // directly.
        switch (this.viewType) {
            case 0:
            case 1:
            case 2:
            case 3:
                ArrayList arrayList = this.items;
                if (arrayList == null) return 0;
                return arrayList.size();
            case 4:
                return this.items.size();
            default:
                ArrayList arrayList2 = this.items;
                if (arrayList2 == null) return 0;
                return arrayList2.size();
        }
    }

    @Override
    public final Object getItem(int position) {
        switch (this.viewType) {
            case 0:
            case 1:
            case 2:
            case 3:
                ArrayList arrayList = this.items;
                // With no list this returns a boxed 0 rather than null; getCount is 0 then, so
                // only a direct call reaches this branch.
                return arrayList == null ? Integer.valueOf(0) : arrayList.get(position);
            case 4:
                return this.items.get(position);
            default:
                ArrayList arrayList2 = this.items;
                return arrayList2 == null ? Integer.valueOf(0) : arrayList2.get(position);
        }
    }

    @Override
    public final long getItemId(int position) {
        switch (this.viewType) {
            case 0:
            case 1:
            case 2:
            case 3:
            case 4:
                // Row ids are the positions themselves, so an id follows its slot, not its entry,
                // if the list changes.
                return position;
            default:
                return position;
        }
    }

    @Override
    public final View getView(int position, View view, ViewGroup viewGroup) {
        String key;
        // Each case reads its own element class from items and binds it into its own layout.
        switch (this.viewType) {
            case 0:
                ArrayList arrayList = this.items;
                // Inflates only when the list view passes no recycled view; otherwise the passed
                // view is rebound.
                if (view == null) view = KeyMapper.inflateLayout(this.context, R.layout.dialog_addlayoutitem_item);
                // When items is null, the inflated or recycled view is returned without row data
                // through the break below.
                if (arrayList != null) {
                    ((TextView) view.findViewById(R.id.textView_item_name)).setText(((MenuItemInfo) arrayList.get(position)).name);
                    return view;
                }
                break;
            case 1:
                ArrayList arrayList2 = this.items;
                if (view == null) view = KeyMapper.inflateLayout(this.context, R.layout.languagemenu_item);
                if (arrayList2 != null) {
                    TextView textView = (TextView) view.findViewById(R.id.textView_languagemenu_item);
                    ImageView imageView = (ImageView) view.findViewById(R.id.imageView_languagemenu_item_selector);
                    KeyValuePair keyValuePair = (KeyValuePair) arrayList2.get(position);
                    textView.setText(keyValuePair.key);
                    // The check mark goes to the entry whose value, not its displayed key, equals
                    // PrefsStore.defaultLanguage, so value must be non-null. Both branches set
                    // visibility, so a recycled row drops the mark of the entry it last showed.
                    if (keyValuePair.value.equals(PrefsStore.defaultLanguage)) {
                        imageView.setVisibility(View.VISIBLE);
                    } else {
                        imageView.setVisibility(View.GONE);
                    }
                    return view;
                }
                break;
            case 2:
                ArrayList arrayList3 = this.items;
                if (view == null) view = KeyMapper.inflateLayout(this.context, R.layout.micdevicemenu_item);
                if (arrayList3 != null) {
                    TextView textView2 = (TextView) view.findViewById(R.id.textView_micdevicemenu_item);
                    ImageView imageView2 = (ImageView) view.findViewById(R.id.imageView_micdevicemenu_item_selector);
                    MicDeviceItem micDevice3 = (MicDeviceItem) arrayList3.get(position);
                    textView2.setText(micDevice3.name);
                    // Unlike type 1, the selection test compares the shown name itself with
                    // PrefsStore.micDevice, so name must be non-null.
                    if (micDevice3.name.equals(PrefsStore.micDevice)) {
                        imageView2.setVisibility(View.VISIBLE);
                    } else {
                        imageView2.setVisibility(View.GONE);
                    }
                    return view;
                }
                break;
            case 3:
                ArrayList arrayList4 = this.items;
                ARC2 context = this.context;
                if (view == null) view = KeyMapper.inflateLayout(context, R.layout.preffered_relay_item);
                if (arrayList4 != null) {
                    TextView textView3 = (TextView) view.findViewById(R.id.textView_preferredrelay_item);
                    ImageView imageView3 = (ImageView) view.findViewById(R.id.imageView_preferredrelay_item_flag);
                    ImageView imageView4 = (ImageView) view.findViewById(R.id.imageView_preferredrelay_item_selector);
                    TaggedPayload taggedPayload = (TaggedPayload) arrayList4.get(position);
                    textView3.setText(taggedPayload.name);
                    // The current relay is matched by payload host, not by name, so two entries
                    // sharing a host would both show the selector.
                    if (taggedPayload.payload.host.equals(AppHolder.settings.getString(33))) {
                        imageView4.setVisibility(View.VISIBLE);
                    } else {
                        imageView4.setVisibility(View.GONE);
                    }
                    // Any name containing "Auto" takes its flag from the live session's region;
                    // without a session or region, key stays null and the flag is hidden.
                    if (taggedPayload.name.contains("Auto")) {
                        key = null;
                        RemoteSession remoteSession = RemoteSession.instance;
                        if (remoteSession != null) {
                            String region_ = remoteSession.getRegion();
                            if (region_ != null) {
                                key = new String(region_);
                                // The label is shortened to "Auto" only when a region was found;
                                // otherwise the full name set above stays.
                                textView3.setText("Auto");
                            }
                        }
                    } else {
                        key = new String(taggedPayload.name);
                    }
                    // Flag tests are substring checks run in order, and the first hit wins. A key
                    // "DE-Frankfurt" fails the ZA, US, AU, CA and PL tests and gets
                    // ic_flag_flat_de. A key holding two prefixes, such as "ZA-US-1", gets the
                    // flag of the earlier test, here ZA. Because contains is used, a prefix in the
                    // middle of the key also matches.
                    if (key != null) {
                        imageView3.setVisibility(View.VISIBLE);
                        if (key.contains("ZA-")) {
                            UiHelpers.setImage(context, R.drawable.ic_flag_flat_za, imageView3);
                            return view;
                        } else if (key.contains("US-")) {
                            UiHelpers.setImage(context, R.drawable.ic_flag_flat_us, imageView3);
                            return view;
                        } else if (key.contains("AU-")) {
                            UiHelpers.setImage(context, R.drawable.ic_flag_flat_au, imageView3);
                            return view;
                        } else if (key.contains("CA-")) {
                            UiHelpers.setImage(context, R.drawable.ic_flag_flat_ca, imageView3);
                            return view;
                        } else if (key.contains("PL-")) {
                            UiHelpers.setImage(context, R.drawable.ic_flag_flat_pl, imageView3);
                            return view;
                        } else if (key.contains("DE-")) {
                            UiHelpers.setImage(context, R.drawable.ic_flag_flat_de, imageView3);
                            return view;
                        } else if (key.contains("ES-")) {
                            UiHelpers.setImage(context, R.drawable.ic_flag_flat_es, imageView3);
                            return view;
                        } else if (key.contains("MX-")) {
                            UiHelpers.setImage(context, R.drawable.ic_flag_flat_mx, imageView3);
                            return view;
                        } else if (key.contains("CN-")) {
                            UiHelpers.setImage(context, R.drawable.ic_flag_flat_hk, imageView3);
                            return view;
                        } else if (key.contains("JP-")) {
                            UiHelpers.setImage(context, R.drawable.ic_flag_flat_jp, imageView3);
                            return view;
                        } else if (key.contains("CL-")) {
                            UiHelpers.setImage(context, R.drawable.ic_flag_flat_cl, imageView3);
                            return view;
                        } else if (key.contains("BR-")) {
                            UiHelpers.setImage(context, R.drawable.ic_flag_flat_br, imageView3);
                            return view;
                        } else if (key.contains("SE-")) {
                            UiHelpers.setImage(context, R.drawable.ic_flag_flat_se, imageView3);
                            return view;
                        } else if (key.contains("SG-")) {
                            UiHelpers.setImage(context, R.drawable.ic_flag_flat_sg, imageView3);
                            return view;
                        } else if (key.contains("NL-")) {
                            UiHelpers.setImage(context, R.drawable.ic_flag_flat_nl, imageView3);
                            return view;
                        } else if (key.contains("IN-")) {
                            UiHelpers.setImage(context, R.drawable.ic_flag_flat_in, imageView3);
                            return view;
                        } else if (key.contains("UK-")) {
                            UiHelpers.setImage(context, R.drawable.ic_flag_flat_gb, imageView3);
                            return view;
                        } else if (key.contains("KR-")) {
                            UiHelpers.setImage(context, R.drawable.ic_flag_flat_kr, imageView3);
                            return view;
                        } else if (key.contains("IL-")) {
                            UiHelpers.setImage(context, R.drawable.ic_flag_flat_il, imageView3);
                            return view;
                        } else if (key.contains("FR-")) {
                            UiHelpers.setImage(context, R.drawable.ic_flag_flat_fr, imageView3);
                            return view;
                        } else if (key.contains("US-")) {
                            UiHelpers.setImage(context, R.drawable.ic_flag_flat_us, imageView3);
                            return view;
                        } else {
                            imageView3.setVisibility(View.GONE);
                            return view;
                        }
                    }
                    // Reached when key is null; hiding the flag here keeps a recycled row from
                    // showing the flag of its previous entry.
                    imageView3.setVisibility(View.GONE);
                    return view;
                }
                break;
            case 4:
                if (view == null) view = KeyMapper.inflateLayout(this.context, R.layout.fav_application_item);
                // Reads items without a null check, relying on the two-argument constructor.
                PhotoItem photoItem = (PhotoItem) this.items.get(position);
                // A null element returns the view without binding an icon or name.
                if (photoItem != null) {
                    ((ImageView) view.findViewById(R.id.imageView_fav_application_icon)).setImageDrawable(photoItem.icon);
                    ((TextView) view.findViewById(R.id.textView_fav_application_name)).setText(KeyMapper.fileBaseName(photoItem.path));
                }
                return view;
            default:
                // Any viewType outside 0 to 4 lists saved logins in the language-row layout,
                // reusing its text and selector ids.
                ArrayList arrayList5 = this.items;
                if (view == null) view = KeyMapper.inflateLayout(this.context, R.layout.languagemenu_item);
                // Binding needs a non-empty list; otherwise the inflated or recycled view is
                // returned unbound.
                if (arrayList5 != null && arrayList5.size() > 0) {
                    TextView textView4 = (TextView) view.findViewById(R.id.textView_languagemenu_item);
                    ImageView imageView5 = (ImageView) view.findViewById(R.id.imageView_languagemenu_item_selector);
                    LoginCredentials loginCredentials = (LoginCredentials) arrayList5.get(position);
                    textView4.setText(loginCredentials.username);
                    // Here the selector marks every account that remembers its password, so
                    // several rows can show it at once, unlike the single-choice lists above.
                    if (loginCredentials.rememberPassword) {
                        imageView5.setVisibility(View.VISIBLE);
                    } else {
                        imageView5.setVisibility(View.GONE);
                    }
                    return view;
                }
                break;
        }
        // Reached only through a break, when the list for the current type is missing, returning
        // the view without row data.
        return view;
    }
}
