/*
 * Lets the user edit one control layout while the selection screen waits underneath. openLayout
 * keeps a copy of the layout in editedLayout, turns on edit mode and activates each control's
 * sprite. Back and Cancel copy that snapshot back, and Accept saves all layouts as they now stand.
 * Add opens a picker of control types, and Delete removes the selected control's sprites under two
 * locks. hide() makes selectedLayout current again and reopens the selection screen through its
 * release() with initializing set, so that screen keeps its earlier appliedLayout.
 */
package app.layouteditor;

import android.app.AlertDialog;
import android.content.res.Resources;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.fragment.app.UiHelpers;

import com.rennezo.alrevel.ARC2;
import com.rennezo.alrevel.R;

import app.controls.BaseControl;
import app.controls.ControlLayout;
import app.controls.Property;
import app.dialog.IconPickerClickHandler;
import app.dialog.KeyAssignDialog;
import app.dialog.MenuItemInfo;
import app.dialog.MultiListAdapter;
import app.remote.RemoteSession;
import app.remote.KeyMapper;
import app.touch.SpriteManager;
import app.touch.SpriteState;
import app.touch.TouchTarget;
import app.util.StringUtils;

import java.util.ArrayList;
import java.util.concurrent.Semaphore;

@SuppressWarnings("deprecation")
public final class LayoutEditorFragment extends Screen implements View.OnClickListener, AdapterView.OnItemClickListener {
	public ImageView backIcon;
	public Button acceptButton;
	public Button cancelButton;
	public Button addItemButton;
	public Button deleteItemButton;
	public ListView propertyList;
	public ControlLayout selectedLayout;
	public ControlLayout savedLayout;
	public ControlLayout editedLayout;
	/**
	 * Looked up in build(). hide() reopens this screen each time the editor closes.
	 */
	public LayoutSelectionFragment selectScreen;

	@Override
	public final ScreenType getType() {
		return ScreenType.LAYOUT_EDITOR;
	}

	@Override
	public final void hide() {
		super.hide();
		// Read after super.hide(). The layout restore and the return to selection run only while
		// this is still true. attach() clears visible first, so its first hide() skips them.
		boolean wasVisible = visible;
		ControlLayout.setEditMode(false);
		view.setVisibility(View.GONE);
		if (wasVisible) {
			ARC2.layoutManager.setCurrentLayout(selectedLayout, true);
			// With initializing set, the selection screen's release() does not take a new
			// appliedLayout snapshot or switch to its chosenLayout, so the layout made current
			// above stays.
			selectScreen.initializing = true;
			selectScreen.release();
			selectScreen.initializing = false;
		}
		visible = false;
	}

	@Override
	public final void attach(ARC2 activity, ViewGroup screenContainer) {
		this.app = activity;
		this.container = screenContainer;
		this.visible = false;
		build();
		hide();
	}

	@Override
	public final boolean isShown() {
		return visible;
	}

	@Override
	public final void build() {
		// Taken before the hide() below clears visible, so a rebuild of an open editor reopens it
		// on the same layouts.
		boolean wasVisible = visible;
		// On a rebuild the old view is hidden and detached first, so the container never holds it
		// twice.
		if (view != null && app != null && container != null) {
			hide();
			container.removeView(view);
		}
		view = app.editorView;
		container.addView(view, new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT));
		backIcon = (ImageView)view.findViewById(R.id.imageView_menu_header_back);
		acceptButton = (Button)view.findViewById(R.id.button_layout_edit_accept);
		cancelButton = (Button)view.findViewById(R.id.button_layout_edit_cancel);
		addItemButton = (Button)view.findViewById(R.id.button_layout_edit_add_item);
		deleteItemButton = (Button)view.findViewById(R.id.button_layout_edit_del_item);
		TextView titleText = (TextView)view.findViewById(R.id.textView_menu_header_title);
		UiHelpers.setText(app.context, R.string.layouteditor_title, titleText);
		propertyList = (ListView)view.findViewById(R.id.listView_item_properties);
		propertyList.setOnItemClickListener(this);
		backIcon.setOnClickListener(this);
		acceptButton.setOnClickListener(this);
		cancelButton.setOnClickListener(this);
		addItemButton.setOnClickListener(this);
		deleteItemButton.setOnClickListener(this);
		selectScreen = (LayoutSelectionFragment)PageManager.findPage(ScreenType.LAYOUT_SELECTION);
		if (wasVisible) {
			openLayout(selectedLayout, savedLayout);
		} else {
			hide();
		}
	}

	/**
	 * Precondition: layout is not null, since its name and items are read. saved is only stored
	 * here and passed back through a later build().
	 */
	public final void openLayout(final ControlLayout layout, final ControlLayout saved) {
		release();

		selectedLayout = layout;
		savedLayout = saved;
		// This copy is the undo point. onClick copies it back into selectedLayout on Back or
		// Cancel.
		editedLayout = new ControlLayout(layout);

		// A layout with no item list counts as empty, so no sprites are activated.
		int itemCount = selectedLayout.items != null ? selectedLayout.items.size() : 0;
		if (ControlLayout.editor != null) {
			for (int i = 0; i < itemCount; i++) {
				ControlLayout.editor.setActive(selectedLayout.getControlAt(i).handle, true);
			}
		}

		view.setVisibility(View.VISIBLE);
		TextView headerText = (TextView)view.findViewById(R.id.textView_menu_header_title);
		Resources resources = app.context.getResources();
		headerText.setText(resources.getString(R.string.layouteditor_title) + " : " + layout.name);

		backIcon.setEnabled(true);
		acceptButton.setEnabled(true);
		cancelButton.setEnabled(true);
		addItemButton.setEnabled(true);
		deleteItemButton.setEnabled(true);
		propertyList.setEnabled(true);

		visible = true;
		ControlLayout.setEditMode(true);
		ControlLayout.loaded = true;
		selectedLayout.updateProperties(null);
	}

	/**
	 * Cancel order: drag ends and selection clears before copyFrom, so no handle is mid-edit while
	 * the snapshot overwrites the controls. Accept keeps the edits in place and saves every
	 * layout.
	 */
	@Override
	public final void onClick(View v) {
		if (v.getId() == backIcon.getId() || v.getId() == cancelButton.getId()) {
			selectedLayout.cancelDrag();
			selectedLayout.select(null);
			selectedLayout.copyFrom(editedLayout);
			hide();
		} else if (v.getId() == acceptButton.getId()) {
			selectedLayout.select(null);
			ARC2.layoutManager.saveLayouts();
			hide();
		} else if (v.getId() == addItemButton.getId()) {
			ARC2 activity = app;
			ControlLayout layout = selectedLayout;
			// The picker gets this activity as host and the edited layout as owner. Its list is
			// filled with one MenuItemInfo per control type.
			IconPickerClickHandler picker = new IconPickerClickHandler(1);
			picker.dialog = null;
			picker.host = null;
			picker.anchorView = null;
			picker.owner = null;
			ArrayList itemTypes = new ArrayList<>();
			picker.host = activity;
			picker.owner = layout;
			AlertDialog.Builder builder = new AlertDialog.Builder(activity);
			picker.anchorView = KeyMapper.inflateLayout(activity, R.layout.dialog_addlayoutitem);
			itemTypes.clear();
			String[] names = {ControlLayout.activity.context.getResources().getString(R.string.button),
					ControlLayout.activity.context.getResources().getString(R.string.switch_button),
					ControlLayout.activity.context.getResources().getString(R.string.joystick),
					ControlLayout.activity.context.getResources().getString(R.string.game_touchpad),
					ControlLayout.activity.context.getResources().getString(R.string.game_touchpad_analog),
					ControlLayout.activity.context.getResources().getString(R.string.horizontal_slider),
					ControlLayout.activity.context.getResources().getString(R.string.vertical_slider),
					ControlLayout.activity.context.getResources().getString(R.string.horizontal_joystick),
					ControlLayout.activity.context.getResources().getString(R.string.vertical_joystick),
					ControlLayout.activity.context.getResources().getString(R.string.sequence_button)};
			// control type ids, in the same order as the names above
			int[] types = {4, 11, 5, 7, 12, 1, 2, 9, 10, 15};
			// The bound 10 matches both arrays. Example: i = 2 pairs the joystick name with type
			// id 5.
			for (int i = 0; i < 10; i++) {
				MenuItemInfo info = new MenuItemInfo();
				info.name = null;
				info.id = -1;
				info.name = names[i];
				info.id = types[i];
				itemTypes.add(info);
			}
			AlertDialog dialog = builder.create();
			picker.dialog = dialog;
			// Adds 100 px of padding above and below the picker view.
			dialog.setView(picker.anchorView, 0, 100, 0, 100);
			ListView itemList = (ListView)picker.anchorView.findViewById(R.id.listView_addlayoutitem);
			// If the layout has no list view, the dialog still shows but offers no entries.
			if (itemList != null) {
				ARC2 owner = picker.host;
				ArrayList entries = itemTypes;
				MultiListAdapter listAdapter = new MultiListAdapter(0);
				listAdapter.context = owner;
				listAdapter.items = entries;
				itemList.setAdapter(listAdapter);
				itemList.setOnItemClickListener(picker);
			}
			picker.host.showDialog(dialog);
			dialog.setOnDismissListener(picker);
			dialog.setCancelable(true);
			dialog.setCanceledOnTouchOutside(true);
			UiHelpers.showWithBackground(0, dialog.getWindow(), dialog);
		} else if (v.getId() == deleteItemButton.getId()) {
			ControlLayout layout = selectedLayout;
			BaseControl selected = layout.selected;
			// A disabled selection, or no selection at all, makes Delete do nothing.
			if (selected != null && selected.enabled) {
				SpriteManager editor = ControlLayout.editor;
				int handle = selected.handle;
				// Handle -1 means the control has no sprite, so only the layout entry is removed
				// below.
				if (handle != -1) {
					Semaphore targetLock = TouchTarget.lock;
					// TouchTarget.lock is always taken before SpriteState.stateLock, and both are
					// released in reverse order on both branches. A missing target releases them
					// at once.
					targetLock.acquireUninterruptibly();
					Semaphore stateLock = SpriteState.stateLock;
					stateLock.acquireUninterruptibly();
					TouchTarget target = (TouchTarget)editor.sprites.get(handle);
					if (target == null) {
						stateLock.release();
						targetLock.release();
					} else {
						editor.surface.renderer.sprites.removeAll(target.allItems);
						ArrayList sprites = target.allItems;
						sprites.removeAll(sprites);
						editor.sprites.remove(handle);
						// Clears every one of the 16 editor slots that still refers to the deleted
						// handle.
						for (int i = 0; i < 16; i++) {
							TouchTarget[] slots = editor.slots;
							TouchTarget slot = slots[i];
							if (slot != null && slot.id == handle) {
								slots[i] = null;
							}
						}
						SpriteState.stateLock.release();
						TouchTarget.lock.release();
					}
				}
				// Runs whether or not a sprite existed. The item list and selection are then
				// cleared, and the surface is redrawn.
				layout.items.remove(layout.selected);
				layout.selected = null;
				ControlLayout.editor.requestRedraw();
				selectedLayout.select(null);
			}
		}
	}

	/**
	 * Opens the key-assign dialog for the tapped Property. The property and the keys parsed from
	 * its value go to KeyAssignDialog, which handles every button.
	 */
	@Override
	public final void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		Property property = (Property)parent.getItemAtPosition(position);
		ARC2 activity = app;
		KeyAssignDialog keyDialog = new KeyAssignDialog();
		keyDialog.activity = null;
		keyDialog.dialog = null;
		keyDialog.backButton = null;
		keyDialog.addMouseButton = null;
		keyDialog.addKeyboardButton = null;
		keyDialog.addGamepadButton = null;
		keyDialog.addDelayButton = null;
		keyDialog.okButton = null;
		keyDialog.cancelButton = null;
		keyDialog.currentValueView = null;
		keyDialog.property = null;
		keyDialog.keys = new ArrayList<>();
		keyDialog.activity = activity;
		keyDialog.property = property;
		AlertDialog.Builder dlgBuilder = new AlertDialog.Builder(activity);
		LayoutInflater inflater = activity.getLayoutInflater();
		View dialogView = inflater.inflate(R.layout.dialog_key_assign, null);
		keyDialog.backButton = (Button)dialogView.findViewById(R.id.button_key_assign_back);
		keyDialog.addMouseButton = (Button)dialogView.findViewById(R.id.button_key_assign_add_mouse);
		keyDialog.addKeyboardButton = (Button)dialogView.findViewById(R.id.button_key_assign_add_keyboard);
		keyDialog.addGamepadButton = (Button)dialogView.findViewById(R.id.button_key_assign_add_gamepad);
		keyDialog.addDelayButton = (Button)dialogView.findViewById(R.id.button_key_assign_add_delay);
		// The gamepad option shows only while the remote session reports ready.
		if (!RemoteSession.instance.isReady()) {
			keyDialog.addGamepadButton.setVisibility(View.GONE);
		} else {
			keyDialog.addGamepadButton.setVisibility(View.VISIBLE);
		}
		// The delay option shows only for the property whose key is "Sequence".
		if (property.key.equals("Sequence")) {
			keyDialog.addDelayButton.setVisibility(View.VISIBLE);
		} else {
			keyDialog.addDelayButton.setVisibility(View.GONE);
		}
		keyDialog.okButton = (TextView)dialogView.findViewById(R.id.textView_dialog_key_assign_ok);
		keyDialog.okButton.setText(activity.context.getResources().getString(R.string.ok));
		keyDialog.cancelButton = (TextView)dialogView.findViewById(R.id.textView_dialog_key_assign_cancel);
		keyDialog.cancelButton.setText(activity.context.getResources().getString(R.string.cancel));
		keyDialog.currentValueView = (TextView)dialogView.findViewById(R.id.textView_key_assign_current_value);
		String current = " ";
		// The value holds keys separated by tabs. For "A\tB", addKey gets A and B, and the label
		// joins them with " + ". An empty value splits to [""], so no keys are added and the label
		// stays " ".
		String[] items = property.value.split("\t");
		if (items.length > 0 && items[0].length() > 0) {
			current = "";
			for (int i = 0; i < items.length; i++) {
				keyDialog.addKey(items[i]);
				current += items[i];
				if (i < items.length - 1) {
					current = StringUtils.appendSeparator(current, " + ");
				}
			}
		}
		keyDialog.currentValueView.setText(current);
		keyDialog.backButton.setOnClickListener(keyDialog);
		keyDialog.addMouseButton.setOnClickListener(keyDialog);
		keyDialog.addKeyboardButton.setOnClickListener(keyDialog);
		keyDialog.addGamepadButton.setOnClickListener(keyDialog);
		keyDialog.addDelayButton.setOnClickListener(keyDialog);
		keyDialog.okButton.setOnClickListener(keyDialog);
		keyDialog.cancelButton.setOnClickListener(keyDialog);
		keyDialog.dialog = dlgBuilder.create();
		keyDialog.dialog.setView(dialogView, 0, 0, 0, 0);
		keyDialog.activity.showDialog(keyDialog.dialog);
		keyDialog.dialog.setOnDismissListener(keyDialog);
		UiHelpers.showWithBackground(0, keyDialog.dialog.getWindow(), keyDialog.dialog);
	}
}
