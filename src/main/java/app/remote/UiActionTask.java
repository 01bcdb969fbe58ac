/*
 * Runs one of many UI or session actions on the ARC2 activity, chosen by the actionId given at
 * construction. Any id outside 0 to 28 falls through to onDefaultAction. Several cases hand a
 * follow-up Runnable to runOnUiThread, the delay handler, or the surface view, so part of their
 * work happens after run returns. Case 11 sleeps 500 ms on whatever thread runs it. Some pairs of
 * ids do the same thing: 7 and 15, 8 and 14, and 16 and 24.
 */
package app.remote;

import android.content.Context;
import android.os.Build;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.ImageView;
import android.widget.TextView;

import com.rennezo.alrevel.ARC2;
import com.rennezo.alrevel.R;

import app.controls.ControlLayout;
import app.dialog.ProgressDialogHelper;
import app.dialog.TipDialog;
import app.dialog.TipLayoutDialog;
import app.dialog.ViewDismissListener;
import app.layouteditor.GeneralSettingsMenu;
import app.layouteditor.LayoutEditorFragment;
import app.layouteditor.InfoMenu;
import app.layouteditor.PageManager;
import app.layouteditor.PcListFragment;
import app.layouteditor.Screen;
import app.layouteditor.ScreenType;
import app.relay.CommandPacket;
import app.relay.ParamPacket;
import android.view.WindowInsets;
import android.view.WindowInsetsController;
import remote.display.CanvasHolder;

import java.util.ArrayList;

public final class UiActionTask implements Runnable {
    /**
     * Chooses the branch in run. It is fixed for the life of the object, so each instance performs
     * exactly one action each time it runs.
     */
    public final int actionId;
    public final ARC2 activity;

    public UiActionTask(ARC2 activity, int actionId) {
        this.actionId = actionId;
        this.activity = activity;
    }

    @Override
    public final void run() {
        ARC2 activity = this.activity;
        switch (this.actionId) {
            case 0: {
                android.view.inputmethod.InputMethodManager imm = (android.view.inputmethod.InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
                // The field is filled from inputText, and setSelection with the text length puts
                // the cursor at the end. The follow-up Runnable is posted 200 ms after the
                // keyboard is forced open.
                activity.keyInput.setText(activity.inputText);
                activity.keyInput.setVisibility(View.VISIBLE);
                activity.keyInput.setEnabled(true);
                activity.keyInput.requestFocus();
                activity.keyInput.setSelection(activity.keyInput.getText().length());
                imm.showSoftInput(activity.keyInput, InputMethodManager.SHOW_FORCED);
                activity.surfaceView.postDelayed(new androidx.activity.b(12, this), 200L);
                return;
            }
            case 1: {
                // Send a left shift press and release to the root view
                activity.getWindow().getDecorView().getRootView();
                android.view.inputmethod.BaseInputConnection connection = new android.view.inputmethod.BaseInputConnection(activity.getWindow().getDecorView().getRootView(), true);
                KeyEvent down = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_SHIFT_LEFT);
                KeyEvent up = new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_SHIFT_LEFT);
                connection.sendKeyEvent(down);
                connection.sendKeyEvent(up);
                return;
            }
            case 2: {
                // Only indices 7, 8 and 9 are rewritten, each as 1 or 0. The other bytes keep
                // their earlier values, so statusBytes must hold at least 10 entries. The shared
                // packet object is reused with command 10.
                byte[] statusBytes = activity.statusBytes;
                statusBytes[7] = (byte) (activity.showCursor ? 1 : 0);
                statusBytes[8] = (byte) (activity.showKeyboard ? 1 : 0);
                statusBytes[9] = (byte) (activity.showMic ? 1 : 0);
                CommandPacket packet = activity.packet;
                packet.payload = statusBytes;
                packet.commandId = 10;
                RemoteSession.instance.sendCommand(packet);
                return;
            }
            case 3:
                // Case 3 only disables drag. Case 4 resets the controller instead. Both then flush
                // the controller so the change takes effect.
                activity.touchController.dragEnabled = false;
                activity.touchController.flush();
                return;
            case 4:
                activity.touchController.reset();
                activity.touchController.flush();
                return;
            case 5: {
                View menuItem = activity.findViewById(R.id.menu_item_voice_chat);
                boolean enable;
                if(menuItem != null) {
                    TextView label = (TextView) menuItem.findViewById(R.id.textView_slidemenu_item_label);
                    ImageView icon = (ImageView) menuItem.findViewById(R.id.imageView_slidemenu_item_icon);
                    // Voice chat toggles on whether voiceChat is null. When it is null, a new
                    // AudioEncoderThread is created. Otherwise the thread is stopped and joined,
                    // then dropped.
                    if(activity.voiceChat == null) {
                        enable = true;
                    } else {
                        enable = false;
                    }

                    if(enable) {
                        try {
                            activity.voiceChat = new AudioEncoderThread(ARC2.layoutManager.activity);
                            label.setText(activity.context.getResources().getString(R.string.menu_item_voice_chat_on));
                            icon.setImageResource(R.drawable.menu_item_microphone_on);
                        } catch(Exception e) {
                            e.printStackTrace();
                        }
                    } else {
                        try {
                            activity.voiceChat.stopAndJoin();
                            label.setText(activity.context.getResources().getString(R.string.menu_item_voice_chat_off));
                            icon.setImageResource(R.drawable.menu_item_microphone_off);
                        } catch(InterruptedException e) {
                            e.printStackTrace();
                        }

                        activity.voiceChat = null;
                    }

                    activity.slideMenu.hideMenu(true);
                } else {
                    if(activity.voiceChat == null) {
                        enable = true;
                    } else {
                        enable = false;
                    }

                    if(enable) {
                        try {
                            activity.voiceChat = new AudioEncoderThread(ARC2.layoutManager.activity);
                        } catch(Exception e) {
                            e.printStackTrace();
                        }
                    } else {
                        try {
                            activity.voiceChat.stopAndJoin();
                        } catch(InterruptedException e) {
                            e.printStackTrace();
                        }

                        activity.voiceChat = null;
                    }
                }

                // The picture-in-picture parameter call needs API level 26, so the branch is also
                // gated on the SDK version.
                enable = activity.pipEnabled && Build.VERSION.SDK_INT >= 26;
                if(enable) {
                    activity.enterPipMode();
                    activity.setPictureInPictureParams(activity.pipParams.build());
                }
                return;
            }
            case 6:
                // A pending restart is consumed once: the flag is cleared before the follow-up is
                // posted 2 seconds later, so a second run does not post it again.
                if(activity.restartPending) {
                    activity.getClass();
                    activity.restartPending = false;
                    activity.delayHandler.postDelayed(new androidx.activity.b(11, this), 2000L);
                }
                activity.touchController.dragEnabled = false;
                activity.touchController.flush();
                ARC2.layoutManager.resetState();
                return;
            case 7:
                // A connect error is reported to the PC list only while that page exists and is
                // active.
                if(PageManager.findPage(ScreenType.PCLIST) != null && PageManager.isPageActive(ScreenType.PCLIST)) {
                    activity.pcListPending = false;
                    ((PcListFragment) PageManager.findPage(ScreenType.PCLIST)).onConnectError(0, -1);
                }
                return;
            case 8:
                System.out.getClass();
                activity.dumpState();
                return;
            case 9: {
                activity.slideMenu.hideMenu(true);
                LayoutManager layoutManager = ARC2.layoutManager;
                if(layoutManager != null) {
                    // The branch depends on whether the layout is shown. When hidden, keys are
                    // disabled, the layout is reset, and the touch controller is released, marked
                    // pressed, reset and flushed. The touch controller steps are skipped if
                    // dragDisabled is set.
                    if(!layoutManager.layoutShown) {
                        activity.keysEnabled = false;
                        activity.ignoreBack = false;
                        layoutManager.resetState();
                        if(!activity.dragDisabled) {
                            activity.touchController.release();
                            activity.touchController.pressed = true;
                            activity.touchController.reset();
                            activity.touchController.flush();
                        }
                    } else {
                        activity.keysEnabled = true;
                        activity.ignoreBack = true;
                        layoutManager.exitEditor(null);
                        // Setting 22 decides whether the layout tip dialog appears on leaving the
                        // editor.
                        if(AppHolder.settings.getBoolean(22)) {
                            new TipLayoutDialog(ARC2.layoutManager.activity);
                        }
                    }
                }

                // The stream view layout is updated even when layoutManager is null.
                CanvasHolder.streamView.updateLayout(0, 0);
                return;
            }
            case 10:
                // alternateMode is read again after resetControls, so the zoom reset depends on
                // its value after these calls.
                ARC2.layoutManager.setStickHeld(!ARC2.layoutManager.alternateMode);
                ARC2.layoutManager.resetControls();
                activity.slideMenu.hideMenu(true);
                if(ARC2.layoutManager.alternateMode) {
                    CanvasHolder.streamView.resetZoomState(true);
                }
                return;
            case 11: {
                // The packet is sent after the 500 ms sleep even if the sleep is interrupted,
                // because the exception is only printed.
                ParamPacket paramPacket = new ParamPacket(((byte)0));
                try {
                    Thread.sleep(500L);
                } catch(InterruptedException e) {
                    e.printStackTrace();
                }

                RemoteSession.instance.sendCommand(paramPacket);
                activity.runOnUiThread(new androidx.activity.b(15, this));
                return;
            }
            case 12: {
                GeneralSettingsMenu settingsMenu = (GeneralSettingsMenu) PageManager.findPage(ScreenType.GENERAL_SETTINGS);
                if(settingsMenu != null) {
                    // Setting 34 decides the microphone switch, which is synced only if the
                    // general settings page exists.
                    settingsMenu.captureMicrophoneSwitch.setChecked(AppHolder.settings.getBoolean(34));
                }

                if(activity.pipEnabled && Build.VERSION.SDK_INT >= 26) {
                    activity.enterPipMode();
                    activity.setPictureInPictureParams(activity.pipParams.build());
                }
                return;
            }
            case 13: {
                CanvasHolder.streamView.dispatchUiState(-15724528, true);
                View decorView = activity.getWindow().getDecorView();
                // From API 30, the system bars are hidden through WindowInsetsController. Older
                // versions use fullscreen, hide-navigation and immersive-sticky visibility flags
                // instead.
                if(Build.VERSION.SDK_INT >= 30) {
                    WindowInsetsController controller = activity.getWindow().getInsetsController();
                    if(controller != null) {
                        controller.hide(WindowInsets.Type.systemBars());
                    }
                } else {
                    decorView.setSystemUiVisibility(View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
                }

                // Each side bar is set to GONE only if it is not already GONE. The method returns
                // early when the right bar is already hidden.
                if(activity.leftBar.getVisibility() != 8) {
                    activity.leftBar.setVisibility(View.GONE);
                }

                if(activity.rightBar.getVisibility() == 8) {
                    return;
                }

                activity.rightBar.setVisibility(View.GONE);
                return;
            }
            case 14:
                System.out.getClass();
                activity.dumpState();
                return;
            case 15:
                if(PageManager.findPage(ScreenType.PCLIST) != null && PageManager.isPageActive(ScreenType.PCLIST)) {
                    activity.pcListPending = false;
                    ((PcListFragment) PageManager.findPage(ScreenType.PCLIST)).onConnectError(0, -1);
                }
                return;
            case 16:
                ARC2.reconnect(activity);
                return;
            case 17:
                activity.onStartup();
                return;
            case 18: {
                ProgressDialogHelper progressDialog = activity.progressDialog;
                if(progressDialog != null) {
                    // Dropping the reference after hiding makes a repeated run of this case do
                    // nothing.
                    progressDialog.setShowing(false);
                    activity.progressDialog = null;
                }
                return;
            }
            case 19:
                activity.onShutdown();
                return;
            case 20:
                RemoteSession.instance.disconnect();
                activity.runOnUiThread(new androidx.activity.b(16, this));
                return;
            case 21: {
                ErrorOverlay.getInstance().hide();
                // Closes the session UI and returns to the PC list. The layout editor page, the PC
                // list page and the info page must exist, since their results are used without
                // null checks; a missing one throws NullPointerException.
                if(activity.restartPending) {
                    activity.restartPending = false;
                    activity.delayHandler.postDelayed(new androidx.activity.b(17, this), 2000L);
                }

                PageManager.disposePage(ScreenType.INGAME_EDIT);
                LayoutManager layoutManager = ARC2.layoutManager;
                // The layout is reset when it is hidden or when keys were enabled, and keys end up
                // disabled either way.
                if(layoutManager != null && (!layoutManager.layoutShown || activity.keysEnabled)) {
                    layoutManager.resetState();
                    activity.keysEnabled = false;
                }

                ControlLayout.editor.setFadeVisible(8, false);
                ControlLayout.editor.setSurfaceVisibility(8);
                // Editor and input flags are cleared, and the pending runnable is removed, so
                // later motion input is filtered out by onMotionInput's checks.
                activity.editorActive = activity.inputEnabled = false;
                activity.surfaceView.removeCallbacks(activity.pendingRunnable);
                activity.touchController.dragEnabled = false;
                activity.touchController.flush();
                LayoutEditorFragment editorFragment = (LayoutEditorFragment)PageManager.findPage(ScreenType.LAYOUT_EDITOR);
                // Any drag in progress is cancelled and the selection cleared before the editor is
                // hidden, so no control stays grabbed.
                if(editorFragment.selectedLayout != null) {
                    editorFragment.selectedLayout.cancelDrag();
                    editorFragment.selectedLayout.select(null);
                }

                editorFragment.visible = false;
                ControlLayout.setEditMode(false);
                editorFragment.container.setVisibility(View.GONE);
                int index;
                // Every screen other than the PC list is disposed, walking activity.screens by
                // index.
                for(index = 0; index < activity.screens.size(); ++index) {
                    if(activity.screens.get(index) != PageManager.findPage(ScreenType.PCLIST)) {
                        PageManager.disposePage(((Screen) activity.screens.get(index)).getType());
                    }
                }
                // and the PC list, which left when the session showed, comes back with its PCs
                PcListFragment pcList = (PcListFragment) PageManager.findPage(ScreenType.PCLIST);
                pcList.showDevices(pcList.pcList, null, true, false, null);

                ((InfoMenu) PageManager.findPage(ScreenType.INFO)).updateTimers();
                activity.slideMenu.hideMenu(false);
                ErrorOverlay.getInstance().hide();
                return;
            }
            case 22: {
                activity.setLoading(false);
                RemoteSession session = RemoteSession.instance;
                session.disconnect();
                // Entries are collected into a new list after disconnecting, and that list is
                // handed to the UI-thread task.
                ArrayList list = new ArrayList<>();
                session.collectEntries(list);
                activity.runOnUiThread(new androidx.fragment.app.c_2(this, list, 9, false));
                return;
            }
            case 23:
                activity.slideMenu.hideMenuImmediately();
                return;
            case 24:
                ARC2.reconnect(activity);
                return;
            case 25:
                ARC2.layoutManager.resetState();
                activity.touchController.release();
                // Drag is enabled only when dragDisabled is off. The controller is marked pressed
                // and flushed either way, and resetPending is cleared.
                if(!activity.dragDisabled) {
                    activity.touchController.dragEnabled = true;
                }
                activity.touchController.pressed = true;
                activity.touchController.flush();
                activity.resetPending = false;
                return;
            case 26: {
                ViewDismissListener dismissListener = activity.rsaDialog;
                // The dialog is dismissed once and its reference dropped, so a repeated run does
                // nothing.
                if(dismissListener != null) {
                    dismissListener.dialog.dismiss();
                    activity.rsaDialog = null;
                }
                return;
            }
            case 27: {
                SlideMenu slideMenu = activity.slideMenu;
                // The menu view is removed from the shared root frame only while the menu is
                // shown. menuShown is then cleared to match.
                if(slideMenu != null && slideMenu.menuShown) {
                    SlideMenu.rootFrame.removeView(SlideMenu.menuView);
                    slideMenu.menuShown = false;
                }
                return;
            }
            case 28:
                // Setting 21 decides whether the shutdown tip appears. The tip's close button is
                // hidden.
                if(AppHolder.settings.getBoolean(21)) {
                    TipDialog tipDialog = new TipDialog(activity, 21);
                    androidx.fragment.app.UiHelpers.setText(activity.context, R.string.tips_title_shutdown, tipDialog.titleView);
                    tipDialog.iconView.setImageResource(R.drawable.tip);
                    androidx.fragment.app.UiHelpers.setText(activity.context, R.string.tips_text_shutdown, tipDialog.textView);
                    tipDialog.closeButton.setVisibility(View.GONE);
                    tipDialog.show();
                }
                return;
            default:
                activity.onDefaultAction();
                return;
        }
    }
}
