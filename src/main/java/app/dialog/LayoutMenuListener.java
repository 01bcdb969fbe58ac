/*
 * Handles a click on one action in a layout's menu and then dismisses that menu. All fields are
 * used without null checks. The button fields identify the clicked action, and activity, dialog,
 * layout and layoutView supply what each action works on. Set, hide, delete and share act on the
 * layout directly through the shared layout manager and page manager. Rename, duplicate and export
 * open follow-up dialogs whose own listeners take over from there. onDismiss unregisters the menu
 * from the activity.
 */
package app.dialog;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.rennezo.alrevel.ARC2;
import com.rennezo.alrevel.R;

import java.util.ArrayList;

import androidx.fragment.app.UiHelpers;
import app.controls.ControlLayout;
import app.layouteditor.LayoutEditorFragment;
import app.layouteditor.LayoutSelectionFragment;
import app.layouteditor.PageManager;
import app.layouteditor.ScreenType;
import app.sheet.MenuDialog;
import app.remote.LayoutManager;
import app.remote.RemoteSession;
import app.remote.UiActionRunnable;
import app.task.BackgroundTask;

public final class LayoutMenuListener implements View.OnClickListener, DialogInterface.OnDismissListener
{
   public ARC2 activity;
   public MenuDialog dialog;
   public LayoutSelectionFragment layoutView;
   public ControlLayout layout;
   public Button setButton;
   public Button hideButton;
   public Button renameButton;
   public Button duplicateButton;
   public Button deleteButton;
   public Button exportButton;
   public Button shareButton;

    @Override
    public final void onClick(View view) {
        MenuDialog dialog = this.dialog;
        ARC2 activity = this.activity;
        ControlLayout controlLayout = this.layout;
        LayoutSelectionFragment fragment = this.layoutView;
        // Set records the layout as the applied one, saves it as the recent layout under the app's
        // layoutKey and rebuilds the list.
        if (setButton.getId() == view.getId()) {
            fragment.appliedLayout = controlLayout;
            ARC2 app = fragment.app;
            ARC2.layoutManager.saveRecentLayout(app.layoutKey, controlLayout);
            fragment.populateList();
        } else if (hideButton.getId() == view.getId()) {
            // Hide removes the selection page from view and opens the layout editor with this
            // layout and the currently applied one. The page found must be a LayoutEditorFragment,
            // or the cast throws.
            fragment.view.setVisibility(View.GONE);
            fragment.visible = false;
            ((LayoutEditorFragment) PageManager.findPage(ScreenType.LAYOUT_EDITOR)).openLayout(controlLayout, fragment.appliedLayout);
        } else if (renameButton.getId() == view.getId()) {
            // Rename and duplicate build the same kind of dialog. They differ only in the layout
            // resource, the view ids and the listener's constructor argument, which is 1 here and
            // 0 for duplicate.
            ProfileNameDialogListener profileNameDialogListener = new ProfileNameDialogListener(1);
            profileNameDialogListener.dialog = null;
            profileNameDialogListener.nameInput = null;
            profileNameDialogListener.confirmButton = null;
            profileNameDialogListener.activity = activity;
            profileNameDialogListener.controller = fragment;
            profileNameDialogListener.profile = controlLayout;
            AlertDialog.Builder builder = new AlertDialog.Builder(activity);
            View inflater = activity.getLayoutInflater().inflate(R.layout.dialog_layout_rename, null);
            EditText editText = (EditText) inflater.findViewById(R.id.editText_dialog_layout_rename);
            profileNameDialogListener.nameInput = editText;
            TextView textView = (TextView) inflater.findViewById(R.id.button_dialog_layout_rename_ok);
            profileNameDialogListener.confirmButton = textView;
            EditText editText2 = profileNameDialogListener.nameInput;
            // The name field is prefilled with the layout's current name.
            editText2.setText(controlLayout.name);
            textView.setOnClickListener(profileNameDialogListener);
            AlertDialog create = builder.create();
            profileNameDialogListener.dialog = create;
            create.setView(inflater, 0, 0, 0, 0);
            activity.showDialog(create);
            // The listener acts as both the confirm-click handler and the dismiss handler of its
            // dialog.
            create.setOnDismissListener(profileNameDialogListener);
            UiHelpers.showWithBackground(0, create.getWindow(), create);
        } else if (duplicateButton.getId() == view.getId()) {
            ProfileNameDialogListener profileNameDialogListener2 = new ProfileNameDialogListener(0);
            profileNameDialogListener2.dialog = null;
            profileNameDialogListener2.nameInput = null;
            profileNameDialogListener2.confirmButton = null;
            profileNameDialogListener2.activity = activity;
            profileNameDialogListener2.controller = fragment;
            profileNameDialogListener2.profile = controlLayout;
            AlertDialog.Builder builder2 = new AlertDialog.Builder(activity);
            View inflater2 = activity.getLayoutInflater().inflate(R.layout.dialog_layout_duplicate, null);
            EditText editText3 = (EditText) inflater2.findViewById(R.id.editText_dialog_layout_duplicate);
            profileNameDialogListener2.nameInput = editText3;
            TextView textView2 = (TextView) inflater2.findViewById(R.id.button_dialog_layout_duplicate_ok);
            profileNameDialogListener2.confirmButton = textView2;
            EditText editText4 = profileNameDialogListener2.nameInput;
            editText4.setText(controlLayout.name);
            textView2.setOnClickListener(profileNameDialogListener2);
            AlertDialog create2 = builder2.create();
            profileNameDialogListener2.dialog = create2;
            create2.setView(inflater2, 0, 0, 0, 0);
            activity.showDialog(create2);
            create2.setOnDismissListener(profileNameDialogListener2);
            UiHelpers.showWithBackground(0, create2.getWindow(), create2);
        } else if (deleteButton.getId() == view.getId()) {
            // A clean layout is deleted: it is removed from the manager's list, the list is saved,
            // and the selection list is rebuilt if that page is active.
            if (!controlLayout.dirty) {
                LayoutManager layoutManager = ARC2.layoutManager;
                if (!controlLayout.dirty) {
                    layoutManager.layouts.remove(controlLayout);
                    layoutManager.saveLayouts();
                    ScreenType screenType = ScreenType.LAYOUT_SELECTION;
                    if (PageManager.isPageActive(screenType)) {
                        ((LayoutSelectionFragment) PageManager.findPage(screenType)).populateList();
                    }
                }
            } else {
                // A dirty layout is not deleted. It is restored only while the session has a
                // transport. With no transport, or no pending layout of the same type, nothing
                // changes.
                boolean dirty = controlLayout.dirty;
                if (dirty) {
                    LayoutManager layoutManager2 = ARC2.layoutManager;
                    ArrayList arrayList = layoutManager2.pendingLayouts;
                    RemoteSession present1 = RemoteSession.instance;
                    if (present1.session.transport != null) {
                        // restore the layout from the pending copy of the same type
                        int i3 = 0;
                        while (true) {
                            if (i3 >= arrayList.size()) {
                                break;
                            }
                            // Only the first matching pending layout is used. After copying it,
                            // the layout is saved, made current, and UiActionRunnable 12 is
                            // posted.
                            if (((ControlLayout) arrayList.get(i3)).type == controlLayout.type) {
                                controlLayout.copyFrom((ControlLayout) arrayList.get(i3));
                                layoutManager2.saveLayouts();
                                layoutManager2.setCurrentLayout(controlLayout, true);
                                layoutManager2.activity.runOnUiThread(new UiActionRunnable(12));
                                break;
                            }
                            i3++;
                        }
                    }
                }
            }
        } else if (exportButton.getId() == view.getId()) {
            // Export runs RelayLoadTask mode 0 on a worker thread to fill selectionDialog.items.
            // join makes this click wait for it, so items and position are final before they are
            // read.
            SelectionDialog selectionDialog = new SelectionDialog();
            selectionDialog.dialog = null;
            selectionDialog.anchorView = null;
            selectionDialog.items = null;
            int i4 = 0;
            selectionDialog.position = 0;
            selectionDialog.activity = activity;
            AlertDialog.Builder builder3 = new AlertDialog.Builder(activity);
            selectionDialog.anchorView = activity.getLayoutInflater().inflate(R.layout.exported_layouts_menu, null);
            selectionDialog.items = new ArrayList();
            selectionDialog.position = i4;
            Thread thread = new Thread(new RelayLoadTask(selectionDialog, i4));
            thread.start();
            try {
                thread.join();
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            ArrayList arrayList3 = selectionDialog.items;
            // When there are items, the list is shown with a PcListAdapter and the selection
            // dialog handles item clicks. When there are none, the empty-list text is shown.
            if (arrayList3.size() > 0) {
                ListView listView = (ListView) selectionDialog.anchorView.findViewById(R.id.listView_exported_layouts);
                listView.setVisibility(View.VISIBLE);
                TextView textView3 = (TextView) selectionDialog.anchorView.findViewById(R.id.textView_exported_layouts_menu_none);
                textView3.setVisibility(View.GONE);
                PcListAdapter pcListAdapter = new PcListAdapter(selectionDialog, selectionDialog.activity, selectionDialog.items);
                listView.setAdapter(pcListAdapter);
                listView.setOnItemClickListener(selectionDialog);
            } else {
                // If loading moved position away from 0, RelayLoadTask mode 1 is posted to the UI
                // thread.
                if (selectionDialog.position != 0) {
                    ARC2 remoteActivity2 = selectionDialog.activity;
                    remoteActivity2.runOnUiThread(new RelayLoadTask(selectionDialog, 1));
                }
                ListView listView2 = (ListView) selectionDialog.anchorView.findViewById(R.id.listView_exported_layouts);
                listView2.setVisibility(View.GONE);
                TextView textView4 = (TextView) selectionDialog.anchorView.findViewById(R.id.textView_exported_layouts_menu_none);
                textView4.setVisibility(View.VISIBLE);
            }
            int i5 = selectionDialog.position;
            // The export dialog is shown only when position is still 0 after loading. It can be
            // cancelled by back or by an outside touch.
            if (i5 == 0) {
                AlertDialog create3 = builder3.create();
                selectionDialog.dialog = create3;
                create3.setView(selectionDialog.anchorView, i4, i4, i4, i4);
                ARC2 remoteActivity3 = selectionDialog.activity;
                AlertDialog alertDialog = selectionDialog.dialog;
                remoteActivity3.showDialog(alertDialog);
                alertDialog.setOnDismissListener(selectionDialog);
                alertDialog.setCancelable(true);
                alertDialog.setCanceledOnTouchOutside(true);
                UiHelpers.showWithBackground(0, alertDialog.getWindow(), alertDialog);
            }
        } else if (shareButton.getId() == view.getId()) {
            LayoutManager layoutManager3 = ARC2.layoutManager;
            StringBuilder sb = new StringBuilder();
            // Share wraps the serialized layout in an XML document: the declaration, the opening
            // layout-data tag, the layout text and the closing tag, with each added line ending in
            // CRLF.
            sb.append("<?xml version=\"1.0\" encoding=\"utf-8\"?>\r\n<layout-data>\r\n");
            sb.append(LayoutManager.serializeLayout(controlLayout, false));
            sb.append("</layout-data>\r\n");
            String sb2 = sb.toString();
            RemoteSession present = RemoteSession.instance;
            // The document is sent on a BackgroundTask thread in mode 3 only while the session is
            // connected. Otherwise the click just closes the menu.
            if (present.isConnected()) {
                new Thread(new BackgroundTask(layoutManager3, controlLayout, sb2, 3)).start();
            }
        }
        // Runs after every branch, including those that have just opened another dialog.
        dialog.dismiss();
    }

    @Override
    public final void onDismiss(DialogInterface dialogInterface) {
        this.activity.removeDialog(this.dialog);
    }

}
