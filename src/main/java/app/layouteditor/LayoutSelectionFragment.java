/*
 * Lists every saved control layout and lets the user preview one, apply it, edit it, or open an
 * action menu for it. chosenLayout is the layout being previewed and is made current at once.
 * appliedLayout is the layout that was active when the screen opened, or the one last applied, and
 * hide() makes it current again. release() is the show path: it binds the header, fills the list
 * and dims the editor overlay. The initializing flag keeps build() and the editor's return from
 * taking a new appliedLayout snapshot or resetting layout-manager state.
 */
package app.layouteditor;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.pm.ActivityInfo;
import android.os.Handler;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.fragment.app.UiHelpers;

import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.rennezo.alrevel.ARC2;
import com.rennezo.alrevel.R;
import com.rennezo.alrevel.screens.ViewportHole;

import java.util.ArrayList;

import app.controls.ControlLayout;
import app.dialog.LayoutMenuListener;
import app.dialog.MenuAdapter;
import app.remote.LayoutManager;
import app.remote.PrefsStore;
import app.touch.RenderView;
import app.touch.RendererHolder;
import app.touch.SpriteManager;
import remote.display.CanvasHolder;
import remote.display.StreamView;
import app.sheet.MenuDialog;
import app.sheet.SheetCallback;

public final class LayoutSelectionFragment extends Screen implements View.OnClickListener, AdapterView.OnItemClickListener, AdapterView.OnItemLongClickListener {
	public ControlLayout chosenLayout;
	public ControlLayout appliedLayout;
	public ImageView backIcon;
	public Button editButton;
	public Button applyButton;

	/**
	 * One-shot flag. release() copies it into the viewport hole's needsLayout and then clears it.
	 */
	public boolean pendingHoleUpdate;
	public boolean initializing;
	public MenuAdapter adapter;
	/**
	 * Filled from the layout manager by populateList(). It is created at the end of attach(), so
	 * release() must not run before then.
	 */
	public ArrayList layouts;

	@Override
	public final ScreenType getType() {
		return ScreenType.LAYOUT_SELECTION;
	}

	@Override
	public final void hide() {
		super.hide();
		view.setVisibility(View.GONE);
		visible = false;
		app.inLayoutSelection = false;
		// The stream view's offset is reset and its fixed size is cleared on every hide.
		StreamView stream = CanvasHolder.streamView;
		stream.accumulateOffset(0, 0, 0);
		stream.clearFixedSize();
		// The applied layout is restored only when the editor exists and the view has been laid
		// out (width > 0).
		if (app != null && ControlLayout.editor != null && view.getWidth() > 0) {
			ARC2.layoutManager.setCurrentLayout(appliedLayout, false);
			// Skipped during build() or a return from the editor. Otherwise the manager is reset
			// if a layout is shown, or it leaves the editor, and the preview then falls back to
			// the applied layout.
			if (!initializing) {
				LayoutManager manager = ARC2.layoutManager;
				if (manager.layoutShown) {
					manager.resetState();
				} else {
					manager.exitEditor(null);
				}
				chosenLayout = appliedLayout;
			}
		}
		ARC2 activity = app;
		if (activity != null) {
			activity.pendingRefresh = true;
		}
		SpriteManager editor = ControlLayout.editor;
		if (editor != null) {
			// Opacity 0 hides the control overlay. The renderer is marked not ready and told its
			// surface changed at the current size, so it sets itself up again.
			editor.setOpacity(0.0f);
			if (ControlLayout.editor.surface != null) {
				RenderView surface = ControlLayout.editor.surface;
				surface.renderer.ready = false;
				surface.surfaceChanged(surface.getHolder(), -2, surface.getWidth(), surface.getHeight());
			}
		}
	}

	@Override
	public final void attach(ARC2 activity, ViewGroup screenContainer) {
		this.app = activity;
		this.container = screenContainer;
		this.visible = false;
		// chosenLayout is taken after build() and before hide(), so the first hide has a current
		// layout to fall back on.
		build();
		chosenLayout = ARC2.layoutManager.currentLayout;
		hide();
		layouts = new ArrayList();
	}

	@Override
	public final boolean isShown() {
		return visible;
	}

	@Override
	public final void build() {
		// Held true for the whole rebuild, so the hide() or release() inside it leaves
		// appliedLayout and the manager state untouched.
		initializing = true;
		boolean wasVisible = visible;
		if (view != null && app != null && container != null) {
			hide();
			container.removeView(view);
		}
		view = app.selectionView;
		container.addView(view, new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT));
		if (wasVisible) {
			release();
		} else {
			hide();
		}
		initializing = false;
	}

	@Override
	public final void release() {
		ViewportHole hole = (ViewportHole)view.findViewById(R.id.viewportHole);
		// A pending hole update is moved into the hole here, so it is used once per show.
		hole.needsLayout = pendingHoleUpdate;
		pendingHoleUpdate = false;
		app.cursorView.shouldShow = false;
		app.cursorView.shouldShow = false;
		app.cursorView.applyVisibility();
		super.release();

		Activity activity = app;
		LayoutManager localLayoutManager = ARC2.layoutManager;
		boolean suppressed = localLayoutManager.suppressed;
		chosenLayout = localLayoutManager.currentLayout;
		// The selection screen is always shown in sensor landscape.
		activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
		app.inLayoutSelection = true;
		view.setVisibility(android.view.View.VISIBLE);
		backIcon = (ImageView)view.findViewById(R.id.imageView_menu_header_back);
		if (PrefsStore.defaultLanguage.equals("en")) {
			((TextView)view.findViewById(R.id.textView_menu_subheader_title)).setText("Press and hold layout name to show context menu");
		} else if (PrefsStore.defaultLanguage.equals("pl")) {
			((TextView)view.findViewById(R.id.textView_menu_subheader_title)).setText("Naciśnij i przytrzymaj nazwę schematu aby pokazać menu");
		} else {
			((TextView)view.findViewById(R.id.textView_menu_subheader_title)).setText(" ");
		}
		TextView titleText = (TextView)view.findViewById(R.id.textView_menu_header_title);
		UiHelpers.setText(app.context, R.string.layoutselection_title, titleText);
		editButton = (Button)view.findViewById(R.id.button_layout_selection_edit);
		applyButton = (Button)view.findViewById(R.id.button_layout_selection_apply);
		backIcon.setEnabled(true);
		editButton.setEnabled(true);
		applyButton.setEnabled(true);
		backIcon.setOnClickListener(this);
		editButton.setOnClickListener(this);
		applyButton.setOnClickListener(this);
		// The list is rebuilt from the manager on each show, so layouts added or removed elsewhere
		// appear.
		populateList();
		visible = true;
		// A fresh open takes the current layout as appliedLayout and then switches to the preview.
		// A return from the editor keeps the earlier snapshot.
		if (!initializing) {
			LayoutManager manager = ARC2.layoutManager;
			appliedLayout = manager.currentLayout;
			manager.setCurrentLayout(chosenLayout, true);
		}
		CanvasHolder.streamView.resetZoomState(true);
		SpriteManager editor = ControlLayout.editor;
		if (editor != null) {
			// 0.7 shows the layout's controls dimmed while choosing, and hide() sets opacity back
			// to 0.
			editor.setOpacity(0.7f);
			ControlLayout.editor.requestRedraw();
		}
		
		Handler handler = hole.handler;
		final int[] location = hole.location;
		// Sends the hole's window position and size to the renderer. The follow-up runs at once in
		// landscape (orientation 2), and after a 250 ms delay otherwise, once the rotation has settled.
		if (hole.needsLayout) {
			// Fills the hole's own location array in place with its x and y in the window.
			hole.getLocationInWindow(location);
			Log.e("GFX", "ON LAYOUT! " + location[0] + " " + location[1] + " " + hole.getWidth() + " " + hole.getHeight());
			RendererHolder.renderer.setOffsets(location[0], location[1], hole.getWidth(), hole.getHeight());
			if (app.orientation == 2) {
				handler.postDelayed(new ViewportHoleTask(hole, 2), 0L);
			} else {
				handler.postDelayed(new ViewportHoleTask(hole, 3), 250L);
			}
			hole.needsLayout = false;
		}
	}

	/**
	 * Does nothing if the view has no list. Otherwise it copies the manager's layouts into layouts
	 * in order and attaches a new adapter with tap and long-press handlers.
	 */
	public final void populateList() {
		ListView list = (ListView)view.findViewById(R.id.listView_layout_select);
		if (list == null) {
			return;
		}
		layouts.clear();
		int i = 0;
		while (true) {
			int size = ARC2.layoutManager.layouts.size();
			if (i >= size) {
				break;
			}
			layouts.add((ControlLayout)ARC2.layoutManager.layouts.get(i));
			i++;
		}
		adapter = new MenuAdapter(this, app, layouts);
		list.setAdapter(adapter);
		list.setOnItemClickListener(this);
		list.setOnItemLongClickListener(this);
		list.setEnabled(true);
	}

	/**
	 * The three checks are separate ifs, but each id matches only one button.
	 */
	@Override
	public final void onClick(View v) {
		if (v.getId() == backIcon.getId()) {
			// Back restores the applied layout through hide() and returns to the menu.
			hide();
			app.setMenuVisible(true);
		}
		if (v.getId() == editButton.getId()) {
			ControlLayout layout = chosenLayout;
			// The view is hidden directly rather than through hide(), so the previewed layout
			// stays current for the editor and appliedLayout goes along as its saved layout.
			view.setVisibility(android.view.View.GONE);
			visible = false;
			((LayoutEditorFragment)PageManager.findPage(ScreenType.LAYOUT_EDITOR)).openLayout(layout, appliedLayout);
		}
		if (v.getId() == applyButton.getId()) {
			// appliedLayout is updated before hide(), so the restore in hide() keeps the chosen
			// layout. It is also saved as the recent layout under the activity's layoutKey.
			ControlLayout step = appliedLayout = chosenLayout;
			ARC2 activity = app;
			ARC2.layoutManager.saveRecentLayout(activity.layoutKey, step);
			hide();
		}
	}

	@Override
	public final void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// A tap only previews: the layout becomes current right away but is not applied. Null
		// entries are ignored.
		ControlLayout layout = (ControlLayout)parent.getItemAtPosition(position);
		if (layout == null) {
			return;
		}
		parent.setSelection(position);
		chosenLayout = layout;
		ARC2.layoutManager.setCurrentLayout(layout, true);
		adapter.notifyDataSetChanged();
	}

	/**
	 * Selects the pressed layout as a tap does, then opens its action menu in a bottom sheet.
	 * Returning true consumes the long press, so no item click follows.
	 */
	@Override
	public final boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
		ControlLayout layout = (ControlLayout)parent.getItemAtPosition(position);
		if (layout == null) {
			return true;
		}
		parent.setSelection(position);
		chosenLayout = layout;
		ARC2.layoutManager.setCurrentLayout(layout, true);
		adapter.notifyDataSetChanged();
		ARC2 activity = app;
		LayoutMenuListener menuListener = new LayoutMenuListener();
		menuListener.dialog = null;
		menuListener.setButton = null;
		menuListener.hideButton = null;
		menuListener.renameButton = null;
		menuListener.duplicateButton = null;
		menuListener.deleteButton = null;
		menuListener.exportButton = null;
		menuListener.shareButton = null;
		menuListener.activity = activity;
		menuListener.layoutView = this;
		menuListener.layout = layout;
		new AlertDialog.Builder(activity);
		LayoutInflater inflater = activity.getLayoutInflater();
		View dialogView = inflater.inflate(R.layout.layout_action_context_menu, null);
		TextView titleText = (TextView)dialogView.findViewById(R.id.textView_layout_action_context_menu_title);
		titleText.setText(layout.name.toString());
		// Field names differ from the ids: hideButton is the edit button, shareButton is export
		// and exportButton is import.
		menuListener.setButton = (Button)dialogView.findViewById(R.id.button_layout_action_context_menu_apply);
		menuListener.hideButton = (Button)dialogView.findViewById(R.id.button_layout_action_context_menu_edit);
		menuListener.renameButton = (Button)dialogView.findViewById(R.id.button_layout_action_context_menu_rename);
		menuListener.duplicateButton = (Button)dialogView.findViewById(R.id.button_layout_action_context_menu_duplicate);
		menuListener.deleteButton = (Button)dialogView.findViewById(R.id.button_layout_action_context_menu_remove);
		menuListener.shareButton = (Button)dialogView.findViewById(R.id.button_layout_action_context_menu_export);
		menuListener.exportButton = (Button)dialogView.findViewById(R.id.button_layout_action_context_menu_import);
		menuListener.setButton.setText(activity.context.getResources().getString(R.string.layout_action_apply));
		menuListener.hideButton.setText(activity.context.getResources().getString(R.string.layout_action_edit));
		menuListener.renameButton.setText(activity.context.getResources().getString(R.string.layout_action_rename));
		menuListener.duplicateButton.setText(activity.context.getResources().getString(R.string.layout_action_duplicate));
		menuListener.shareButton.setText(activity.context.getResources().getString(R.string.layout_action_export));
		menuListener.exportButton.setText(activity.context.getResources().getString(R.string.layout_action_import));
		// The delete button reads "reset" for a dirty layout and "remove" otherwise.
		if (layout.dirty) {
			menuListener.deleteButton.setText(activity.context.getResources().getString(R.string.layout_action_reset));
		} else {
			menuListener.deleteButton.setText(activity.context.getResources().getString(R.string.layout_action_remove));
		}
		menuListener.setButton.setOnClickListener(menuListener);
		menuListener.hideButton.setOnClickListener(menuListener);
		menuListener.renameButton.setOnClickListener(menuListener);
		menuListener.duplicateButton.setOnClickListener(menuListener);
		menuListener.deleteButton.setOnClickListener(menuListener);
		menuListener.shareButton.setOnClickListener(menuListener);
		menuListener.exportButton.setOnClickListener(menuListener);
		menuListener.dialog = new MenuDialog(activity);
		activity.showDialog(menuListener.dialog);
		menuListener.dialog.setContentView(dialogView);
		// The inflated view's parent gets a transparent background, so only the menu layout's own
		// background shows.
		ViewParent parent_inflated = dialogView.getParent();
		((View)parent_inflated).setBackgroundColor(activity.getResources().getColor(android.R.color.transparent));
		FrameLayout bottomSheet = (FrameLayout)menuListener.dialog.findViewById(com.google.android.material.R.id.design_bottom_sheet);
		BottomSheetBehavior behavior = BottomSheetBehavior.from(bottomSheet);
		// The sheet opens fully expanded. With a peek height of 0 it has no half-open state.
		behavior.setState(BottomSheetBehavior.STATE_EXPANDED);
		behavior.setPeekHeight(0);
		behavior.addBottomSheetCallback(new SheetCallback(2, menuListener));
		menuListener.dialog.setOnDismissListener(menuListener);
		menuListener.dialog.setCancelable(true);
		menuListener.dialog.setCanceledOnTouchOutside(true);
		menuListener.dialog.show();
		return true;
	}
}
