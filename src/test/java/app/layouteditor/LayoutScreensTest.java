package app.layouteditor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import com.rennezo.alrevel.ARC2;
import com.rennezo.alrevel.R;

import java.util.function.BooleanSupplier;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import app.controls.BaseControl;
import app.controls.ControlLayout;
import app.controls.LiveSession;
import app.controls.Property;
import app.dialog.KeyAssignDialog;
import app.relay.HeaderInfo;
import app.remote.RemoteSession;

/**
 * The layout screens in a session with the stand-in PC: choosing and applying a layout, the
 * long-press sheet (rename, duplicate, remove, reset, export, import) and the layout editor.
 */
@RunWith(RobolectricTestRunner.class)
public class LayoutScreensTest extends LiveSession {

	void idle() {
		idle(50);
	}

	void waitFor(BooleanSupplier done) throws Exception {
		runUntil(done);
	}

	/** The layout screen, opened from the slide menu. */
	LayoutSelectionFragment openSelection() throws Exception {
		LayoutSelectionFragment screen = openLayouts();
		assertTrue(PageManager.isPageActive(ScreenType.LAYOUT_SELECTION));
		return screen;
	}

	/** The app starts again and connects to the same PC. */
	void restart() throws Exception {
		RemoteSession.instance.disconnect();
		activity.finish();
		start();
	}

	ListView list(LayoutSelectionFragment screen) {
		return (ListView) screen.view.findViewById(com.rennezo.alrevel.R.id.listView_layout_select);
	}

	int row(LayoutSelectionFragment screen, String name) {
		ListView list = list(screen);
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			if (((ControlLayout) list.getAdapter().getItem(i)).name.equals(name)) return i;
		}
		return -1;
	}

	/** The sheet the long press on a layout's row opens, through the listener the screen registers. */
	Dialog longPress(LayoutSelectionFragment screen, String name) {
		ListView list = list(screen);
		int position = row(screen, name);
		View rowView = list.getAdapter().getView(position, null, list);
		list.getOnItemLongClickListener().onItemLongClick(list, rowView, position, position);
		return ShadowDialog.getLatestDialog();
	}

	/** Rename (mode 1) or duplicate (mode 0) from the sheet with the given name typed in. */
	void nameDialog(LayoutSelectionFragment screen, String layout, int button, int field, int ok, String name) {
		longPress(screen, layout).findViewById(button).performClick();
		Dialog dialog = ShadowDialog.getLatestDialog();
		((EditText) dialog.findViewById(field)).setText(name);
		dialog.findViewById(ok).performClick();
		idle();
	}

	void rename(LayoutSelectionFragment screen, String layout, String name) {
		nameDialog(screen, layout, R.id.button_layout_action_context_menu_rename, R.id.editText_dialog_layout_rename,
				R.id.button_dialog_layout_rename_ok, name);
	}

	void duplicate(LayoutSelectionFragment screen, String layout, String name) {
		nameDialog(screen, layout, R.id.button_layout_action_context_menu_duplicate, R.id.editText_dialog_layout_duplicate,
				R.id.button_dialog_layout_duplicate_ok, name);
	}

	static String value(BaseControl control, String key) {
		for (Object p : control.properties) {
			if (((Property) p).key.equals(key)) return ((Property) p).value;
		}
		return null;
	}

	static int position(BaseControl control, String key) {
		for (int i = 0; i < control.properties.size(); i++) {
			if (((Property) control.properties.get(i)).key.equals(key)) return i;
		}
		return -1;
	}

	ControlLayout layout(String name) {
		for (Object l : ARC2.layoutManager.layouts) {
			if (((ControlLayout) l).name.equals(name)) return (ControlLayout) l;
		}
		return null;
	}

	String savedLayouts() throws Exception {
		return new String(java.nio.file.Files.readAllBytes(activity.getFileStreamPath(pcId() + "_layouts.xml").toPath()));
	}

	String pcId() {
		return RemoteSession.instance.session.peer.id;
	}

	@Test
	public void tapPreviewsAndApplyMakesItTheCurrentLayoutAlsoAfterARestart() throws Exception {
		LayoutSelectionFragment screen = openSelection();
		ControlLayout before = ARC2.layoutManager.currentLayout;
		shadowOf(list(screen)).performItemClick(row(screen, "Racing"));
		assertEquals("Racing", ARC2.layoutManager.currentLayout.name);
		assertSame(before, screen.appliedLayout);

		screen.applyButton.performClick();
		idle();
		assertFalse(PageManager.isPageActive(ScreenType.LAYOUT_SELECTION));
		assertSame(layout("Racing"), screen.appliedLayout);
		// recorded as the recent layout of this PC, the one game mode shows after a restart
		String apps = new String(java.nio.file.Files.readAllBytes(activity.getFileStreamPath(pcId() + "_apps").toPath()));
		assertTrue(apps, apps.contains(String.valueOf(layout("Racing").type)));
		restart();
		assertEquals("Racing", gameMode().name);
	}

	@Test
	public void renameAndDuplicateShowInTheList() throws Exception {
		LayoutSelectionFragment screen = openSelection();
		rename(screen, "FPS", "My FPS");
		assertTrue(row(screen, "My FPS") >= 0);
		assertEquals(-1, row(screen, "FPS"));

		duplicate(screen, "My FPS", "Copy of FPS");
		assertTrue(row(screen, "My FPS") >= 0);
		ControlLayout copy = layout("Copy of FPS");
		assertNotNull(copy);
		assertTrue(row(screen, "Copy of FPS") >= 0);
		assertTrue(copy.type != layout("My FPS").type);
		assertEquals(layout("My FPS").items.size(), copy.items.size());
		assertTrue(savedLayouts().contains("name=\"Copy of FPS\""));
	}

	@Test
	public void anEmptyNameIsTakenAsItIs() throws Exception {
		LayoutSelectionFragment screen = openSelection();
		int count = list(screen).getAdapter().getCount();
		duplicate(screen, "FPS", "");
		assertEquals(count + 1, list(screen).getAdapter().getCount());
		rename(screen, "Racing", "");
		assertEquals(-1, row(screen, "Racing"));
		assertEquals(count + 1, list(screen).getAdapter().getCount());
		assertTrue(savedLayouts().contains("name=\"\""));
	}

	@Test
	public void removeDropsAnOwnLayoutAndResetRestoresABuiltInOne() throws Exception {
		LayoutSelectionFragment screen = openSelection();
		duplicate(screen, "FPS", "Mine");
		Dialog sheet = longPress(screen, "Mine");
		assertEquals(activity.getString(R.string.layout_action_remove),
				((Button) sheet.findViewById(R.id.button_layout_action_context_menu_remove)).getText().toString());
		sheet.findViewById(R.id.button_layout_action_context_menu_remove).performClick();
		idle();
		assertEquals(-1, row(screen, "Mine"));
		assertFalse(savedLayouts().contains("name=\"Mine\""));

		// a built-in layout, changed: the same button resets it
		rename(screen, "FPS", "Changed");
		sheet = longPress(screen, "Changed");
		assertEquals(activity.getString(R.string.layout_action_reset),
				((Button) sheet.findViewById(R.id.button_layout_action_context_menu_remove)).getText().toString());
		sheet.findViewById(R.id.button_layout_action_context_menu_remove).performClick();
		idle();
		assertTrue(row(screen, "FPS") >= 0);
		assertEquals(-1, row(screen, "Changed"));
	}

	@Test
	public void exportSendsTheLayoutToTheServer() throws Exception {
		LayoutSelectionFragment screen = openSelection();
		rename(screen, "FPS", "Shared FPS");
		longPress(screen, "Shared FPS").findViewById(R.id.button_layout_action_context_menu_export).performClick();
		waitFor(() -> server.requests.contains("WS POST /layouts"));
		// the account now lists it
		Dialog imports = openImports(screen);
		ListView exported = (ListView) imports.findViewById(R.id.listView_exported_layouts);
		assertEquals(1, exported.getAdapter().getCount());
		assertEquals("Shared FPS", ((HeaderInfo) exported.getAdapter().getItem(0)).titleText);
	}

	Dialog openImports(LayoutSelectionFragment screen) {
		longPress(screen, "Blank Layout").findViewById(R.id.button_layout_action_context_menu_import).performClick();
		idle();
		return ShadowDialog.getLatestDialog();
	}

	@Test
	public void importBringsAnExportedLayoutBackAndRemoveDeletesItThere() throws Exception {
		LayoutSelectionFragment screen = openSelection();
		Dialog imports = openImports(screen);
		assertEquals(View.VISIBLE, imports.findViewById(R.id.textView_exported_layouts_menu_none).getVisibility());

		rename(screen, "Racing", "Road");
		longPress(screen, "Road").findViewById(R.id.button_layout_action_context_menu_export).performClick();
		waitFor(() -> server.requests.contains("WS POST /layouts"));
		rename(screen, "Road", "Racing");
		int count = list(screen).getAdapter().getCount();

		imports = openImports(screen);
		ListView exported = (ListView) imports.findViewById(R.id.listView_exported_layouts);
		View first = exported.getAdapter().getView(0, null, exported);
		first.findViewById(R.id.textView_exported_layouts_item).performClick();
		waitFor(() -> row(screen, "Road") >= 0);
		assertEquals(count + 1, list(screen).getAdapter().getCount());
		assertEquals(layout("Racing").items.size(), layout("Road").items.size());

		// remove it from the account: the row goes and the list shows its empty text
		imports = openImports(screen);
		exported = (ListView) imports.findViewById(R.id.listView_exported_layouts);
		exported.getAdapter().getView(0, null, exported).findViewById(R.id.button_exported_layouts_item_remove).performClick();
		ShadowDialog.getLatestDialog().findViewById(R.id.textView_dialog_removepc_ok).performClick();
		Dialog shown = imports;
		waitFor(() -> shown.findViewById(R.id.textView_exported_layouts_menu_none).getVisibility() == View.VISIBLE);
		assertTrue(server.requests.stream().anyMatch(r -> r.startsWith("WS DELETE /layouts/")));
		assertEquals(View.GONE, openImports(screen).findViewById(R.id.listView_exported_layouts).getVisibility());
	}

	@Test
	public void importWithTheServerGoneShowsTheConnectionError() throws Exception {
		LayoutSelectionFragment screen = openSelection();
		server.close();
		Dialog sheet = longPress(screen, "Blank Layout");
		sheet.findViewById(R.id.button_layout_action_context_menu_import).performClick();
		idle();
		assertSame(sheet, ShadowDialog.getLatestDialog());
		assertEquals(activity.getString(R.string.dialog_loginfail_connection_error), ShadowToast.getTextOfLatestToast());
	}

	/** Opens the editor on FPS from the selection screen's Edit button and adds a button control. */
	LayoutEditorFragment editFpsAndAddAButton() throws Exception {
		LayoutSelectionFragment screen = openSelection();
		shadowOf(list(screen)).performItemClick(row(screen, "FPS"));
		screen.editButton.performClick();
		idle();
		assertTrue(PageManager.isPageActive(ScreenType.LAYOUT_EDITOR));
		LayoutEditorFragment editor = (LayoutEditorFragment) PageManager.findPage(ScreenType.LAYOUT_EDITOR);
		editor.addItemButton.performClick();
		ListView types = (ListView) ShadowDialog.getLatestDialog().findViewById(R.id.listView_addlayoutitem);
		shadowOf(types).performItemClick(0);
		idle();
		return editor;
	}

	@Test
	public void editorAddsARecolouredButtonWithAKeyThatStaysAfterARestart() throws Exception {
		LayoutEditorFragment editor = editFpsAndAddAButton();
		ControlLayout fps = editor.selectedLayout;
		assertEquals(12, fps.items.size());
		BaseControl added = fps.selected;
		assertEquals(4, added.variant);

		// colour: the red button of the colour row
		ListView properties = editor.propertyList;
		View colourRow = properties.getAdapter().getView(position(added, "color"), null, properties);
		colourRow.findViewById(R.id.button_layoutEditor_color_red).performClick();
		assertEquals("red", value(added, "color"));

		// key: the OnPress row opens KeyAssignDialog, its keyboard picker gives F
		shadowOf(properties).performItemClick(position(added, "OnPress"));
		Dialog keys = ShadowDialog.getLatestDialog();
		keys.findViewById(R.id.button_key_assign_add_keyboard).performClick();
		GridView grid = (GridView) ShadowDialog.getLatestDialog().findViewById(R.id.gridView_key_picker);
		shadowOf(grid).performItemClick(KeyAssignDialog.GRID_KEYS.indexOf('F'));
		assertEquals("F", ((TextView) keys.findViewById(R.id.textView_key_assign_current_value)).getText().toString());
		keys.findViewById(R.id.textView_dialog_key_assign_ok).performClick();
		assertEquals("F", value(added, "OnPress"));

		editor.acceptButton.performClick();
		idle();
		assertFalse(PageManager.isPageActive(ScreenType.LAYOUT_EDITOR));

		// restart: the app starts again and connects to the same PC
		restart();
		ControlLayout reloaded = layout("FPS");
		assertEquals(12, reloaded.items.size());
		BaseControl button = reloaded.getControlAt(11);
		assertEquals(4, button.variant);
		assertEquals("red", value(button, "color"));
		assertEquals("F", value(button, "OnPress"));

		// shown in game mode, a tap sends F
		tap(gameMode().getControlAt(11).handle);
		runUntil(() -> keyStates('F').equals("010"));
	}

	@Test
	public void editorCancelPutsTheLayoutBack() throws Exception {
		LayoutEditorFragment editor = editFpsAndAddAButton();
		ControlLayout fps = editor.selectedLayout;
		assertEquals(12, fps.items.size());
		editor.cancelButton.performClick();
		idle();
		assertFalse(PageManager.isPageActive(ScreenType.LAYOUT_EDITOR));
		assertTrue(PageManager.isPageActive(ScreenType.LAYOUT_SELECTION));
		assertEquals(11, fps.items.size());
	}
}
