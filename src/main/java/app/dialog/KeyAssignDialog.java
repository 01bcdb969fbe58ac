package app.dialog;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.UiHelpers;

import com.rennezo.alrevel.ARC2;
import com.rennezo.alrevel.R;

import java.util.ArrayList;

import app.controls.BaseControl;
import app.controls.Property;
import app.layouteditor.LayoutEditorFragment;
import app.layouteditor.PageManager;
import app.layouteditor.ScreenType;
import app.remote.ItemAdapter;

/**
 * Edits the keys of one control property in the layout editor. The keys are kept in a list and
 * shown joined by " + "; the add buttons open pickers (keyboard: LayoutPickerDialog; mouse,
 * gamepad and delay: a list with ListDialogClickHandler), back removes the last key, OK stores
 * the keys tab-separated in the property (the form KeyMapper.parseKeyNames reads).
 */
public final class KeyAssignDialog implements View.OnClickListener, DialogInterface.OnDismissListener
{
    /** Keys of the keyboard list: names KeyMapper.parseKeyNames knows. */
    public static final String[] KEYBOARD_KEYS = { "ESC", "TAB", "CAPS", "SHIFT", "LSHIFT", "RSHIFT", "CTRL",
            "LCTRL", "RCTRL", "ALT", "LALT", "RALT", "WIN", "SPACE", "ENTER", "BACKSPACE", "DEL", "HOME", "END",
            "PGUP", "PGDN", "UP", "DOWN", "LEFT", "RIGHT", "F1", "F2", "F3", "F4", "F5", "F6", "F7", "F8", "F9",
            "F10", "F11", "F12", "NUMPAD 0", "NUMPAD 1", "NUMPAD 2", "NUMPAD 3", "NUMPAD 4", "NUMPAD 5",
            "NUMPAD 6", "NUMPAD 7", "NUMPAD 8", "NUMPAD 9", "NUMPAD /", "NUMPAD *", "NUMPAD -", "NUMPAD +",
            "NUMPAD ." };
    /** Single characters of the keyboard grid. */
    public static final String GRID_KEYS = "ABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789-=[];'\\,./`";
    public static final String[] MOUSE_KEYS = { "LBUTTON", "RBUTTON", "MBUTTON", "X1BUTTON", "X2BUTTON",
            "WHEELUP", "WHEELDOWN", "WHEELLEFT", "WHEELRIGHT" };
    public static final String[] GAMEPAD_KEYS = { "GAMEPAD UP", "GAMEPAD DOWN", "GAMEPAD LEFT", "GAMEPAD RIGHT",
            "GAMEPAD A", "GAMEPAD B", "GAMEPAD X", "GAMEPAD Y", "GAMEPAD L1", "GAMEPAD L2", "GAMEPAD R1",
            "GAMEPAD R2", "GAMEPAD SELECT", "GAMEPAD START", "GAMEPAD LTHUMB", "GAMEPAD RTHUMB" };
    /** Delays of a sequence in milliseconds ("250MS"). */
    public static final int[] DELAYS = { 50, 100, 250, 500, 1000, 2000 };

    public ARC2 activity;
    public AlertDialog dialog;
    public Button backButton;
    public Button addMouseButton;
    public Button addKeyboardButton;
    public Button addGamepadButton;
    public Button addDelayButton;
    public TextView okButton;
    public TextView cancelButton;
    public TextView currentValueView;
    public Property property;
    public ArrayList<String> keys;

    /** Appends a key and shows the new value. */
    public void addKey(String key)
    {
        keys.add(key);
        showKeys();
    }

    /** A key chosen in the keyboard picker. */
    public void selectKey(String key)
    {
        addKey(key);
    }

    /** A key chosen in the mouse, gamepad or delay list. */
    public void onItemSelected(String key)
    {
        addKey(key);
    }

    public void showKeys()
    {
        if (currentValueView == null)
            return;
        StringBuilder text = new StringBuilder();
        for (int i = 0; i < keys.size(); i++) {
            if (i > 0)
                text.append(" + ");
            text.append(keys.get(i));
        }
        currentValueView.setText(keys.isEmpty() ? " " : text.toString());
    }

    @Override
    public final void onClick(View view)
    {
        if (view.getId() == backButton.getId()) {
            if (!keys.isEmpty()) {
                keys.remove(keys.size() - 1);
                showKeys();
            }
        } else if (view.getId() == addKeyboardButton.getId()) {
            openKeyboardPicker();
        } else if (view.getId() == addMouseButton.getId()) {
            ArrayList<LayoutInfo> items = new ArrayList<LayoutInfo>();
            for (String key : MOUSE_KEYS) {
                LayoutInfo item = new LayoutInfo();
                item.name = key;
                item.content = key;
                items.add(item);
            }
            openList(items, 4, 2);
        } else if (view.getId() == addGamepadButton.getId()) {
            ArrayList<SessionInfo> items = new ArrayList<SessionInfo>();
            for (String key : GAMEPAD_KEYS) {
                SessionInfo item = new SessionInfo();
                item.address = key;
                item.token = key;
                items.add(item);
            }
            openList(items, 3, 1);
        } else if (view.getId() == addDelayButton.getId()) {
            ArrayList<LabeledItem> items = new ArrayList<LabeledItem>();
            for (int delay : DELAYS) {
                LabeledItem item = new LabeledItem();
                item.title = delay + " ms";
                item.path = delay + "MS";
                items.add(item);
            }
            openList(items, 1, 0);
        } else if (view.getId() == okButton.getId()) {
            StringBuilder value = new StringBuilder();
            for (int i = 0; i < keys.size(); i++) {
                if (i > 0)
                    value.append('\t');
                value.append(keys.get(i));
            }
            property.setValue(value.toString());
            // The control parses its bindings again through setProperty.
            LayoutEditorFragment editor = (LayoutEditorFragment) PageManager.findPage(ScreenType.LAYOUT_EDITOR);
            if (editor != null) {
                BaseControl control = editor.selectedLayout != null ? editor.selectedLayout.selected : null;
                if (control != null)
                    control.setProperty(property.key, property.value);
                editor.propertyList.invalidateViews();
            }
            dialog.dismiss();
        } else if (view.getId() == cancelButton.getId()) {
            dialog.dismiss();
        }
    }

    /** Keyboard keys: arrow buttons, a grid of characters and a list of named keys. */
    public void openKeyboardPicker()
    {
        LayoutPickerDialog picker = new LayoutPickerDialog();
        picker.activity = activity;
        picker.listener = this;
        View pickerView = activity.getLayoutInflater().inflate(R.layout.dialog_key_picker, null);
        picker.upButton = (Button) pickerView.findViewById(R.id.button_key_picker_up);
        picker.downButton = (Button) pickerView.findViewById(R.id.button_key_picker_down);
        picker.leftButton = (Button) pickerView.findViewById(R.id.button_key_picker_left);
        picker.rightButton = (Button) pickerView.findViewById(R.id.button_key_picker_right);
        picker.upButton.setOnClickListener(picker);
        picker.downButton.setOnClickListener(picker);
        picker.leftButton.setOnClickListener(picker);
        picker.rightButton.setOnClickListener(picker);

        ArrayList<ServerInfo> characters = new ArrayList<ServerInfo>();
        for (int i = 0; i < GRID_KEYS.length(); i++) {
            String key = String.valueOf(GRID_KEYS.charAt(i));
            characters.add(new ServerInfo(key, null, key));
        }
        picker.gridView = (GridView) pickerView.findViewById(R.id.gridView_key_picker);
        picker.gridView.setAdapter(new LayoutListAdapter(activity, characters, R.layout.key_selection_list_item));
        picker.gridView.setOnItemClickListener(picker);

        ArrayList<ServerInfo> named = new ArrayList<ServerInfo>();
        for (String key : KEYBOARD_KEYS)
            named.add(new ServerInfo(key, null, key));
        picker.listView = (ListView) pickerView.findViewById(R.id.listView_key_picker);
        picker.listView.setAdapter(new LayoutListAdapter(activity, named, R.layout.key_selection_list_item));
        picker.listView.setOnItemClickListener(picker);

        picker.dialog = new AlertDialog.Builder(activity).create();
        picker.dialog.setView(pickerView, 0, 0, 0, 0);
        activity.showDialog(picker.dialog);
        picker.dialog.setOnDismissListener(picker);
        picker.dialog.setCancelable(true);
        picker.dialog.setCanceledOnTouchOutside(true);
        UiHelpers.showWithBackground(0, picker.dialog.getWindow(), picker.dialog);
    }

    /** A list picker: ItemAdapter of the given type, ListDialogClickHandler of the given mode. */
    public void openList(ArrayList items, int adapterType, int handlerMode)
    {
        ListDialogClickHandler handler = new ListDialogClickHandler(handlerMode);
        handler.host = activity;
        handler.selectionHandler = this;
        View listView = activity.getLayoutInflater().inflate(R.layout.dialog_key_list, null);
        ItemAdapter adapter = new ItemAdapter(adapterType);
        adapter.items = items;
        adapter.inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        handler.listView = (ListView) listView.findViewById(R.id.listView_key_list);
        handler.listView.setAdapter(adapter);
        handler.listView.setOnItemClickListener(handler);
        handler.dialog = new AlertDialog.Builder(activity).create();
        handler.dialog.setView(listView, 0, 0, 0, 0);
        activity.showDialog(handler.dialog);
        handler.dialog.setOnDismissListener(handler);
        handler.dialog.setCancelable(true);
        handler.dialog.setCanceledOnTouchOutside(true);
        UiHelpers.showWithBackground(0, handler.dialog.getWindow(), handler.dialog);
    }

    @Override
    public final void onDismiss(DialogInterface dialogInterface)
    {
        activity.removeDialog(dialog);
    }
}
