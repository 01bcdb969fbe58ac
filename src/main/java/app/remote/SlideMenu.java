/*
 * Builds and drives the left slide-out menu of the ARC2 activity. The constructor sizes the slide
 * animations from the screen width and reads the menu entries from the slide menu resource.
 * showMenu inserts a newly inflated menu view into the frame above the activity content, fills its
 * rows and user info, and disables the content's focusable views; hideMenu and hideMenuImmediately
 * remove the menu and re-enable those views. Row taps reach the callbacks through
 * ViewClickListener, and the user row opens a bottom-sheet user menu.
 */
package app.remote;

import android.app.AlertDialog;
import android.content.Context;
import android.content.res.Configuration;
import android.content.res.XmlResourceParser;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Parcelable;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.AlphaAnimation;
import android.view.animation.Interpolator;
import android.view.animation.TranslateAnimation;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.fragment.app.UiHelpers;

import app.controls.ControlLayout;
import app.dialog.MenuClickHandler;
import app.dialog.ChoiceItem;
import app.relay.AccountInfo;
import app.relay.RelayClient3;
import app.sheet.MenuDialog;
import app.widget.TouchHandler;
import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.rennezo.alrevel.ARC2;
import com.rennezo.alrevel.R;

import org.xmlpull.v1.XmlPullParser;

import java.lang.reflect.Method;
import java.util.ArrayList;

public final class SlideMenu extends LinearLayout implements OnClickListener {

	public boolean menuShown = false;

	public final TouchHandler touchHandler = new TouchHandler(1);
	/**
	 * Static and shared by all instances; showMenu sets it, and it stays null until then, which is
	 * what both hide methods test.
	 */
	public static FrameLayout rootFrame;
	/**
	 * Menu width in pixels, set in the constructor; all four slide animations travel this far.
	 */
	public static int slideDistance;
	public static ViewGroup contentParent;
	public static View menuView;
	/**
	 * Views turned off by disableFocusable, kept so enableDisabledViews re-enables only those and
	 * not views that were already disabled.
	 */
	private static final ArrayList<View> disabledViews = new ArrayList<View>();
	public final TranslateAnimation slideInFromLeft;
	public final TranslateAnimation slideOutToLeft;
	public final TranslateAnimation slideInFromRight;
	public final TranslateAnimation slideOutToRight;
	public final AlphaAnimation fadeIn;
	public final AlphaAnimation fadeOut;
	public final SlideMenuCallbacks callbacks;
	public final ArrayList<SlideMenuItem> menuItems;
	public final ARC2 activity;
	/**
	 * Fixed at -1, so in portrait the menu gets a top margin of -1 px; the value is also saved
	 * with the instance state.
	 */
	public final int statusBarHeight = -1;
	/**
	 * Last value passed to setConnectAnywhereTransferInfo, applied again each time showMenu
	 * rebuilds the view.
	 */
	public float transferGb = 0;

	/**
	 * Handler of the open user-menu sheet, kept so the next tap on the user row can dismiss that
	 * sheet first.
	 */
	public MenuClickHandler userMenuHolder = null;
	public RelativeLayout userMenuLayout = null;

	public LinearLayout subheaderLayout = null;

	public SlideMenu(ARC2 activity, SlideMenuCallbacks callbacks) {
		super(activity);

		this.activity = activity;
		this.callbacks = callbacks;

		DisplayMetrics metrics = this.activity.getResources().getDisplayMetrics();
		// Width times the weight integer, divided by ten: a 1080 px wide screen with a weight of 8
		// gives 8640 / 10 = 864 px. Multiplying before dividing keeps the integer division from
		// discarding the weight.
		slideDistance = metrics.widthPixels * activity.getResources().getInteger(R.integer.arc_slidemenu_weight) / 10;

		slideInFromLeft = new TranslateAnimation(-slideDistance, 0, 0, 0);
		// setFillAfter keeps each animation's final state after it ends, so the view doesn't jump
		// back.
		slideInFromLeft.setFillAfter(true);

		slideOutToLeft = new TranslateAnimation(0, -slideDistance, 0, 0);
		slideOutToLeft.setFillAfter(true);

		slideInFromRight = new TranslateAnimation(slideDistance, 0, 0, 0);
		slideInFromRight.setFillAfter(true);

		slideOutToRight = new TranslateAnimation(0, slideDistance, 0, 0);
		slideOutToRight.setFillAfter(true);

		// The fades run between transparent and 80% opacity, never full opacity.
		float alpha = 0.8f;
		fadeIn = new AlphaAnimation(0, alpha);
		fadeIn.setFillAfter(true);

		fadeOut = new AlphaAnimation(alpha, 0);
		fadeOut.setFillAfter(true);

		// Gives 200 ms to the slide-in and the fades, and 300 ms to the other slides.
		this.setAnimationDuration(200);
		this.setAnimationInterpolator(new AccelerateDecelerateInterpolator());

		this.menuItems = new ArrayList<SlideMenuItem>();

		try {
			// Entries come from the compiled menu resource. There, reference attributes read back
			// as '@' followed by the decimal resource id.
			XmlResourceParser parser = this.activity.getResources().getXml(R.menu.slide);

			// The first next() moves past START_DOCUMENT; the loop then visits every event and
			// acts only on item start tags.
			parser.next();
			int eventType = parser.getEventType();

			while (eventType != XmlPullParser.END_DOCUMENT) {
				if (eventType == XmlPullParser.START_TAG && parser.getName().equals("item")) {
					String label = parser.getAttributeValue("http://schemas.android.com/apk/res/android", "title");
					String icon = parser.getAttributeValue("http://schemas.android.com/apk/res/android", "icon");
					String index = parser.getAttributeValue("http://schemas.android.com/apk/res/android", "id");

					// Stripping '@' leaves the numeric id. A missing or non-numeric id throws,
					// which the catch below turns into the end of parsing, keeping the items read
					// so far.
					int indexValue = Integer.valueOf(index.replace("@", ""));

					// The information entry is kept only when informationEnabled is set; the other
					// entries always are.
					if (this.activity.informationEnabled || indexValue != R.id.menu_item_information) {

						SlideMenuItem menuItem = new SlideMenuItem();

						menuItem.index = indexValue;

						if (icon != null) {
							menuItem.icon = this.activity.getResources().getDrawable(Integer.valueOf(icon.replace("@", "")));
						}
						
						// A title given as a resource reference is resolved to its string; a
						// literal title is used as written.
						if (label.contains("@")){
							String resKey = label.replace("@", "");
							label = this.activity.context.getResources().getString(Integer.valueOf(resKey));
						}

						menuItem.label = label;

						this.menuItems.add(menuItem);
					}
				}

				eventType = parser.next();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

	}
	
    /**
     * Walks the whole tree under group depth-first. It turns off each view that is both focusable
     * and enabled and records it in disabledViews, so views that were already disabled are left
     * out and won't be enabled when the menu hides.
     */
    public static void disableFocusable(ViewGroup group) {
        int childCount = group.getChildCount();
        for (int i = 0; i < childCount; i++) {
            View child = group.getChildAt(i);
            if (child.isFocusable() && child.isEnabled()) {
            	disabledViews.add(child);
            	child.setEnabled(false);
            }
            if (child instanceof ViewGroup) {
                disableFocusable((ViewGroup) child);
            }
            else if (child instanceof ListView) {
               if (child.isFocusable()) {
                   child.setEnabled(false);
               }
                ListView lv = (ListView) child;
                int childCountList = lv.getChildCount();
                for (int j = 0; j < childCountList; j++) {
                	if (child.isFocusable()) {
                		lv.getChildAt(j).setEnabled(false);
                	}
                }
            }
        }
    }

	/**
	 * Closes the menu with an optional slide-out, gives the content back its views and margins,
	 * and also hides the MenuController if it is visible.
	 */
	public void hideMenu(boolean animated) {
		// a menu never shown has no frame to leave (the session's teardown hides it anyway)
		if (rootFrame == null)
			return;
		if (animated) {
			menuView.startAnimation(slideOutToLeft);
		}
		rootFrame.removeView(menuView);
		// Undoes the disableFocusable call from showMenu; the list is then cleared, so a second
		// hide has nothing left to re-enable.
		enableDisabledViews();
		// Fades the control editor out only while connected, which mirrors showMenu, where an
		// unanimated open fades it in only when connected.
		if (RemoteSession.instance.isConnected()) {
			ControlLayout.editor.setFadeVisible(GONE, true);
		}
		// Resets the content's margins to zero.
		FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) contentParent.getLayoutParams();
		params.setMargins(0, 0, 0, 0);
		
		if (MenuController.getInstance().visible) {
			MenuController.getInstance().hide();
		}

		menuShown = false;
	}	

	/**
	 * Same teardown as hideMenu, but with no animation and no MenuController step. The control
	 * editor is faded out without animation whether connected or not. Used for the exit item and
	 * by SessionTask.
	 */
	public void hideMenuImmediately() {
		// a menu never shown has no frame to leave (the connection-lost dialog hides it anyway)
		if (rootFrame == null)
			return;
		rootFrame.removeView(menuView);
		enableDisabledViews();
		ControlLayout.editor.setFadeVisible(GONE, false);
		FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) contentParent.getLayoutParams();
		params.setMargins(0, 0, 0, 0);
		menuShown = false;
	}

	/**
	 * Re-enables every view recorded by disableFocusable and empties the list, so it can't act
	 * twice on the same views.
	 */
	private static void enableDisabledViews() {
		for (View view : disabledViews) {
			view.setEnabled(true);
		}
		disabledViews.clear();
	}

	/**
	 * The slide-in from the left and both fades take the given duration; the other three slides
	 * take half again as long, e.g. 200 ms gives 200 * 3 / 2 = 300 ms.
	 */
	public void setAnimationDuration(long duration) {
		slideInFromLeft.setDuration(duration);
		slideOutToLeft.setDuration(duration * 3 / 2);
		slideInFromRight.setDuration(duration * 3 / 2);
		slideOutToRight.setDuration(duration * 3 / 2);
		fadeIn.setDuration(duration);
		fadeOut.setDuration(duration);
	}

	public void setAnimationInterpolator(Interpolator interpolator) {
		slideInFromLeft.setInterpolator(interpolator);
		slideOutToLeft.setInterpolator(interpolator);
		slideInFromRight.setInterpolator(interpolator);
		slideOutToRight.setInterpolator(interpolator);
		fadeIn.setInterpolator(interpolator);
		fadeOut.setInterpolator(interpolator);
	}

	/**
	 * Rebuilds the menu from scratch on every call: it inflates a new view, fills it from
	 * menuItems and the session state, and locks the content below. A hide call should come before
	 * the next showMenu, because each call adds another view to rootFrame and overwrites the
	 * static references.
	 */
	public void showMenu(boolean animated) {
		menuShown = true;

		int currentOrientation = getResources().getConfiguration().orientation;

		try {
	         // Any failure here, including a missing method or a null bar reaching toString, is
	         // caught and ignored, so opening the menu never depends on it.
	         Method getter = activity.getClass().getMethod("getSupportActionBar");
	         Object sabar = getter.invoke(activity);
	         
	         sabar.toString();
			
		} catch (Exception e) {

		}

		try {
			// The content parent is the view whose margins the hide methods reset and whose
			// subtree is disabled below; if the LinearLayout cast fails, the same parent is taken
			// as a plain ViewGroup.
			contentParent = (LinearLayout) activity.findViewById(android.R.id.content).getParent();
		} catch (ClassCastException e) {
			contentParent = (ViewGroup) activity.findViewById(android.R.id.content).getParent();
		}

		// An animated open always fades the control editor in; an unanimated open does so only
		// while connected.
		if (animated){
			ControlLayout.editor.setFadeVisible(VISIBLE, true);
		}
		else if (RemoteSession.instance.isConnected()){
			ControlLayout.editor.setFadeVisible(VISIBLE, false);
		}
		
		try {
			// The menu must sit in a FrameLayout next to the content so it can overlay it. If the
			// parent is a LinearLayout instead, a new frame goes in at index 0 and the content is
			// moved into it. The content is removed before being added to the frame because a view
			// can have only one parent.
			rootFrame = (FrameLayout) contentParent.getParent();
		} catch (ClassCastException ce) {
			LinearLayout linearLayout = (LinearLayout) contentParent.getParent();
			rootFrame = new FrameLayout(activity);
			linearLayout.addView(rootFrame, 0);
			linearLayout.removeView(contentParent);
			rootFrame.addView(contentParent);
		}

		LayoutInflater inflater = (LayoutInflater) this.activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		menuView = inflater.inflate(R.layout.slidemenu, null);
		
		menuView.setOnTouchListener(touchHandler);

		menuView.bringToFront();
		// Full-size overlay anchored left; in portrait it is offset by statusBarHeight, in
		// landscape not at all.
		FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT,
				Gravity.LEFT);
		if (currentOrientation == Configuration.ORIENTATION_LANDSCAPE) {
			params.setMargins(0, 0, 0, 0);
		} else {
			params.setMargins(0, statusBarHeight, 0, 0);
		}
		menuView.setLayoutParams(params);
		rootFrame.addView(menuView);
		
		userMenuLayout = (RelativeLayout)menuView.findViewById(R.id.layout_slidemenu_usermenu);
		// the user row opens the user-menu sheet (onClick below)
		userMenuLayout.setOnClickListener(this);
		
		ImageView user_image = (ImageView)menuView.findViewById(R.id.imageView_slidemenu_admin_icon);
		
		user_image.setVisibility(RemoteSession.instance.admin ? View.VISIBLE : View.GONE);
		
		subheaderLayout = (LinearLayout) menuView.findViewById(R.id.layout_slidemenu_subheader);
		
		// Applies the stored transfer figure again; this needs subheaderLayout, which was found
		// just above.
		setConnectAnywhereTransferInfo(transferGb);
		
		AccountInfo accountInfo = RemoteSession.instance.getNetworkStats();
		
		if (accountInfo != null) {
			if (subheaderLayout != null) {
				// The subheader is hidden when maxTransferMb / 1024 equals 10000, e.g. 10240000
				// MB, and shown for any other value. Without account info it keeps the visibility
				// from its layout.
				if ((accountInfo.maxTransferMb / 1024) == 10000) {
					subheaderLayout.setVisibility(View.GONE);
				} else {
					subheaderLayout.setVisibility(View.VISIBLE);
				}
			}
		}	

		// Looked up through the activity, which works because menuView is already attached to
		// rootFrame.
		LinearLayout listLayout = (LinearLayout) activity
				.findViewById(R.id.layout_slidemenu_list);

		for (int i = 0; i < menuItems.size(); i++) {
			View listItem = inflater.inflate(R.layout.slidemenu_listitem, null);
			
			// Multitouch permission needs both a live transport and multitouch support, so it
			// comes out the same for every row.
			boolean hasPermission = false;
			
			RelayClient3 session = RemoteSession.instance.session;
    		if(session.transport != null){
    			if(ARC2.inputSettings.multitouchAvailable){
    				hasPermission = true;
    			}
    		}			
			
			// The multitouch row is added only with that permission; every other row is always
			// added.
			if ((hasPermission && menuItems.get(i).index == R.id.menu_item_multitouch_mode) || menuItems.get(i).index != R.id.menu_item_multitouch_mode) {
				
				TextView listItemLabel = (TextView) listItem.findViewById(R.id.textView_slidemenu_item_label);
				ImageView listItemIcon = (ImageView) listItem.findViewById(R.id.imageView_slidemenu_item_icon);
	
				listItemLabel.setText(menuItems.get(i).label);
				// The row's view id is the menu item id. ViewClickListener passes it on to the
				// callbacks, and the findViewById lookups below depend on it.
				listItem.setId(menuItems.get(i).index);
				listItem.setOnClickListener(new ViewClickListener(this, 0));
				// In an active session the disconnect row gets a dark red background.
				if (activity.sessionActive && menuItems.get(i).index == R.id.menu_item_disconnect) {
					listItem.setBackgroundColor(0xFF600000);
				}
	
				// During a session the voice-chat row takes its on or off icon and label from
				// whether voiceChat exists, replacing the XML icon. Outside a session it falls
				// through to the plain branch below.
				if (activity.sessionActive && menuItems.get(i).index == R.id.menu_item_voice_chat) {
					Drawable drawable;
					String lable;
					if (activity.voiceChat != null) {
						drawable = activity.getResources().getDrawable(R.drawable.menu_item_microphone_on);
						lable = activity.context.getResources().getString(R.string.menu_item_voice_chat_on);
					}
					else{
						drawable = activity.getResources().getDrawable(R.drawable.menu_item_microphone_off);
						lable = activity.context.getResources().getString(R.string.menu_item_voice_chat_off);
					}
					listItemIcon.setImageDrawable(drawable);
					listItemLabel.setText(lable);
										
					// Added before the lookup, so findViewById on listLayout can find it by its
					// id.
					listLayout.addView(listItem);
					
					View voiceChat = listLayout.findViewById(R.id.menu_item_voice_chat);
										
					if (voiceChat != null){
						// With voice chat running, or on SDK 34 and later, the row is enabled only
						// when checkPermissions returns true. Otherwise the row stays disabled at
						// half opacity, and the missing-permissions note is added only when
						// hasPermissions returns false.
						if (activity.voiceChat != null || android.os.Build.VERSION.SDK_INT >= 34){
							
							boolean permissiGranted = activity.checkPermissions(new String[]{"android.permission.RECORD_AUDIO",
									"android.permission.MODIFY_AUDIO_SETTINGS"});
							
							voiceChat.setEnabled(permissiGranted);
	                    	voiceChat.setAlpha(permissiGranted ? 1.f : 0.5f);
							
							if (!permissiGranted){
								String lableText = listItemLabel.getText() + " (" + activity.context.getResources().getString(R.string.menu_item_voice_chat_no_permissions) + ")";
								listItemLabel.setText(lableText);
							}
						}
						else{
							voiceChat.setEnabled(false);
	                    	voiceChat.setAlpha(0.5f);
	                    	if (activity.hasPermissions(new String[]{"android.permission.RECORD_AUDIO",
	                    			"android.permission.MODIFY_AUDIO_SETTINGS"})){
	        	        		
	        	        	}
	        	        	else{
	        	        		String lableText = listItemLabel.getText() + " (" + activity.context.getResources().getString(R.string.menu_item_voice_chat_no_permissions) + ")";
								listItemLabel.setText(lableText);
	        	        	}
						}
					}
					
				} else {
					listItemIcon.setImageDrawable(menuItems.get(i).icon);
					listLayout.addView(listItem);
				}
			}
		}

		// Refreshes the two mode rows after the list is built, since both are found by id inside
		// listLayout.
		if (activity != null && ARC2.inputSettings != null) {
			boolean multitouchEnabled = ARC2.inputSettings.multitouchAvailable;
			setFavsEnabled(true);
			
			View mAvi = (LinearLayout) activity.findViewById(R.id.layout_slidemenu_list);

			View multitouchSwitcher = mAvi.findViewById(R.id.menu_item_multitouch_mode);

			// Null when the permission check above left the multitouch row out.
			if (multitouchSwitcher != null) {
				TextView textView = (TextView) multitouchSwitcher.findViewById(R.id.textView_slidemenu_item_label);
				ImageView imageView = (ImageView) multitouchSwitcher.findViewById(R.id.imageView_slidemenu_item_icon);

				if (ARC2.inputSettings != null) {
					// multitouch mode is the layouts' alternate mode (UiActionTask 10 toggles it)
					if (ARC2.layoutManager.alternateMode) {
						textView.setText(activity.context.getResources().getString(R.string.menu_item_touchpad_mode));
						imageView.setImageResource(R.drawable.menu_item_desktop_mode);
					} else {
						textView.setText(activity.context.getResources().getString(R.string.menu_item_multitouch_mode));
						imageView.setImageResource(R.drawable.menu_item_multitouch);
					}
					
					if (!ARC2.inputSettings.multitouchAvailable){
						multitouchSwitcher.setEnabled(false);
            			multitouchSwitcher.setAlpha(0.5f);
            		}
            		else{
            			multitouchSwitcher.setEnabled(true);
            			multitouchSwitcher.setAlpha(1.0f);
            		}
				}

			}

			if (!multitouchEnabled) {
				if (!activity.gameMode) {

				}
			}

		}
		
		// The slide-in starts only once the view is filled and attached.
		if (animated) {
			menuView.startAnimation(slideInFromLeft);
		}

		View v = menuView.findViewById(R.id.overlay);
		// Type 1 listener: tapping the overlay closes the menu with animation.
		v.setOnClickListener(new ViewClickListener(this, 1));
		
		// Disables only the focusable views of the content. The menu view is a child of rootFrame
		// next to contentParent, so its own rows stay enabled.
		disableFocusable(contentParent);
		
		// A null or '-' user name shows '--' once the session is ready and '-' before that; any
		// other name is shown as is.
		TextView userNameView = (TextView) activity.findViewById(R.id.textView_slidemenu_user_name);
		if (userNameView != null) {
			if (activity.username != null) {
				if (!activity.username.equals("-")) {
					userNameView.setText(activity.username);
				} else {
					if (RemoteSession.instance.session.isReady()) {
						userNameView.setText("--");
					} else {
						userNameView.setText(activity.username != null ? activity.username : "-");
					}
				}
			} else {
				if (RemoteSession.instance.session.isReady()) {
					userNameView.setText("--");
				} else {
					userNameView.setText(activity.username != null ? activity.username : "-");
				}
			}
		}
		
		TextView pcNameView = (TextView) activity.findViewById(R.id.textView_slidemenu_pc_name);
		if (pcNameView != null) {
			// the PC tapped in the PC list
			pcNameView.setText(activity.selectedDeviceName != null ? activity.selectedDeviceName : "?");
		}

	}

	/**
	 * Reacts only to taps on the user row. It dismisses any open user sheet, builds a list of six
	 * commands, shows it as an expanded bottom sheet, and keeps its handler for the next tap.
	 */
	@Override
	public void onClick(View view) {
		
		if (view.getId() == userMenuLayout.getId()) {
			if (userMenuHolder != null) {
				userMenuHolder.dialog.dismiss();
				userMenuHolder = null;
			}
			MenuClickHandler handler = new MenuClickHandler();
			handler.dialog = null;
			handler.context = null;
			handler.anchorView = null;
			ArrayList<ChoiceItem> commands = new ArrayList<>();
			handler.context = activity;
			handler.hasExtraOptions = true;
			new AlertDialog.Builder(activity);
			View content = activity.getLayoutInflater().inflate(R.layout.user_menu, null);
			handler.anchorView = content;
			commands.clear();

			// Each ChoiceItem's index holds the drawable id of its icon; value is empty for every
			// command but logout.
			ChoiceItem closeApp = new ChoiceItem();
			closeApp.label = new String(activity.context.getResources().getString(R.string.usermenu_close_app));
			closeApp.value = new String("");
			closeApp.index = R.drawable.ico_close;
			commands.add(closeApp);

			ChoiceItem disconnect = new ChoiceItem();
			disconnect.label = new String(activity.context.getResources().getString(R.string.usermenu_disconnect));
			disconnect.value = new String("");
			disconnect.index = R.drawable.ico_dark_disconnect;
			commands.add(disconnect);

			ChoiceItem lockAndDisconnect = new ChoiceItem();
			lockAndDisconnect.label = new String(activity.context.getResources().getString(R.string.usermenu_lock_and_disconnect));
			lockAndDisconnect.value = new String("");
			lockAndDisconnect.index = R.drawable.ico_dark_lock_disconnect;
			commands.add(lockAndDisconnect);

			ChoiceItem lockPc = new ChoiceItem();
			lockPc.label = new String(activity.context.getResources().getString(R.string.usermenu_lock_pc));
			lockPc.value = new String("");
			lockPc.index = R.drawable.ico_dark_lock;
			commands.add(lockPc);

			ChoiceItem ctrlAltDel = new ChoiceItem();
			ctrlAltDel.label = new String(activity.context.getResources().getString(R.string.CtrlAltDel));
			ctrlAltDel.value = new String("");
			ctrlAltDel.index = R.drawable.ico_dark_send_key_button;
			commands.add(ctrlAltDel);

			ChoiceItem logout = new ChoiceItem();
			logout.label = new String(activity.context.getResources().getString(R.string.usermenu_logout));
			String user = activity.username;
			// Logout carries the user name, or '-' when none is set.
			logout.value = user != null ? new String(user) : "-";
			logout.index = R.drawable.ico_dark_logout;
			commands.add(logout);

			ListView commandList = (ListView) content.findViewById(R.id.listView_usermenu_commands);
			if (commandList != null) {
				ItemAdapter adapter = new ItemAdapter(2);
				adapter.inflater = null;
				adapter.items = commands;
				adapter.inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				commandList.setAdapter(adapter);
				// The same handler receives row clicks and the sheet's dismissal.
				commandList.setOnItemClickListener(handler);
			}

			MenuDialog dialog = new MenuDialog(activity);
			handler.dialog = dialog;
			activity.prepareDialog(dialog);
			dialog.setContentView(content);
			((View) content.getParent()).setBackgroundColor(activity.getResources().getColor(android.R.color.transparent));
			// State 3 is BottomSheetBehavior.STATE_EXPANDED, and a peek height of 0 gives the
			// sheet no collapsed strip.
			BottomSheetBehavior behavior = BottomSheetBehavior.from((FrameLayout) dialog.findViewById(R.id.design_bottom_sheet));
			behavior.setState(3);
			behavior.setPeekHeight(0);
			dialog.setOnDismissListener(handler);
			dialog.setCancelable(true);
			dialog.setCanceledOnTouchOutside(true);
			dialog.show();
			// Stored so the next tap on the user row dismisses this sheet before opening a new
			// one.
			userMenuHolder = handler;
		}
		
	}

	public void setFont(Typeface tf) {

	};

	public void setHeaderImage(Drawable image) {
		
	};

	@Override
	public void onRestoreInstanceState(Parcelable state) {
		try {
			if (state instanceof Bundle) {
				Bundle bundle = (Bundle) state;
				super.onRestoreInstanceState(bundle.getParcelable("superState"));
			} else {
				super.onRestoreInstanceState(state);
			}
		}
		catch (NullPointerException ne) {
			
		}
	}

	@Override
	public Parcelable onSaveInstanceState() {
		Parcelable savedValues = super.onSaveInstanceState();

		Bundle bundle = new Bundle();
		bundle.putParcelable("superState", savedValues);
		bundle.putBoolean("menuWasShown", this.menuShown);
		bundle.putInt("statusBarHeight", this.statusBarHeight);

		return bundle;
	}
	
	/**
	 * Should run only after showMenu has set subheaderLayout. Formats gbLeft to two decimals in
	 * the default locale, e.g. 3.456 gives "3.46GB", sets the localized caption, and keeps the
	 * value for the next showMenu.
	 */
	public void setConnectAnywhereTransferInfo(float gbLeft){
		
		TextView left = (TextView)subheaderLayout.findViewById(R.id.textView_slidemenu_transfer_info);
		if (left != null){
			
			String gb = String.format("%.2f", (float)gbLeft) + "GB";
			
			left.setText(gb);
		}
		
		TextView label = (TextView)subheaderLayout.findViewById(R.id.textView_slidemenu_transfer_text);
		if (label != null){
			UiHelpers.setText(activity.context, R.string.cloud_transfer_left, label);
		}
		
		this.transferGb = gbLeft;
	}
	
	/**
	 * Updates the switch-mode row when the menu list is on screen. It shows the games label and
	 * icon when multitouch is available outside game mode, and the desktop ones otherwise. enabled
	 * sets the row's state and an opacity of 1 or 0.5. ARC2.inputSettings must be non-null.
	 */
	public void setFavsEnabled(boolean enabled){
		LinearLayout mAvi = (LinearLayout) activity.findViewById(R.id.layout_slidemenu_list);
		
		if (mAvi != null) {

			View multitouchSwitcher = mAvi.findViewById(R.id.menu_item_switch_mode);

			if (multitouchSwitcher != null) {
				TextView textView = (TextView) multitouchSwitcher.findViewById(R.id.textView_slidemenu_item_label);
				ImageView imageView = (ImageView) multitouchSwitcher.findViewById(R.id.imageView_slidemenu_item_icon);

				if (ARC2.inputSettings.multitouchAvailable && !activity.gameMode) {
					textView.setText(activity.context.getResources().getString(R.string.menu_item_switch_mode_game));
					imageView.setImageResource(R.drawable.menu_item_games_mode);
				} else {
					textView.setText(activity.context.getResources().getString(R.string.menu_item_switch_mode_desktop));
					imageView.setImageResource(R.drawable.menu_item_desktop_mode);
				}
				
				if (enabled){
            		multitouchSwitcher.setEnabled(true);
            		multitouchSwitcher.setAlpha(1.0f);
            	}
            	else{
            		multitouchSwitcher.setEnabled(false);
            		multitouchSwitcher.setAlpha(0.5f);
            	}

			}

		}
	}
	
	/**
	 * Click listener for the menu's own views: type 0 for the list rows, type 1 for the overlay.
	 */
	private class ViewClickListener implements OnClickListener {

		private final SlideMenu slideMenu;
		private final int type;

		public ViewClickListener(SlideMenu slideMenu, int type) {
			super();
			this.slideMenu = slideMenu;
			this.type = type;
		}

		@Override
		public void onClick(View v) {
			
			if (type == 0){
				// Exit is forced through the callbacks and closes the menu at once, without
				// animation. Other rows close it, animated, only when the callback returns true.
				if (v.getId() == R.id.menu_item_exit) {
					slideMenu.callbacks.onMenuItemSelectedForced(v.getId());
					slideMenu.hideMenuImmediately();
				} else {
					boolean hideMenu = slideMenu.callbacks.onMenuItemSelected(v.getId());
					if (hideMenu) {
						slideMenu.hideMenu(true);
					}
				}
			}
			else if (type == 1){
				slideMenu.hideMenu(true);
			}
		}

	}

}
