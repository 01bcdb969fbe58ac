package app.remote;

import android.view.View;
import android.view.inputmethod.InputMethodManager;

import app.layouteditor.PageManager;
import app.layouteditor.ScreenType;

import com.rennezo.alrevel.ARC2;

import java.util.ArrayList;
import java.util.Timer;

import remote.display.CanvasHolder;

/**
 * Runnable whose effect is chosen by action; unknown values post case 5 to the UI thread.
 */
public final class UiActionTask2 implements Runnable {
    public final int action;
    public final ARC2 activity;
    
    public UiActionTask2(ARC2 activity, int action) {
        super();
        this.action = action;
        this.activity = activity;
    }
    
    @Override
    public final void run() {
        switch(this.action) {
            case 0: {
                ARC2 activity = this.activity;
                // Only forwards the work to the UI thread.
                activity.runOnUiThread(new UiActionTask(activity, 0));
                return;
            }
            case 1:
                this.activity.hideKeyboardOverlay();
                return;
            case 2: {
                ARC2 activity = this.activity;
                activity.cursorView.requestShow();
                activity.cursorView.applyVisibility();
                return;
            }
            case 3: {
                ARC2 activity = this.activity;
                activity.cursorView.requestShow();
                activity.cursorView.applyVisibility();
                return;
            }
            case 4: {
                // Toggles the shortcut panel; when opening, items and both buttons are re-enabled
                // and any earlier selection is cleared.
                ShortcutPanel panel = this.activity.shortcutPanel;
                if(panel != null) {
                    if(panel.visible) {
                        panel.hide();
                    }
                    else {
                        ArrayList items = panel.items;
                        View panelView = panel.panelView;
                        int i = 0;
                        panelView.setVisibility(View.VISIBLE);
                        for(; i < items.size(); i++) {
                            ((ShortcutItem)items.get(i)).view.setEnabled(true);
                        }
                        panel.primaryButton.setEnabled(true);
                        panel.secondaryButton.setEnabled(true);
                        panel.selection.clear();
                        panel.visible = true;
                        Timer timer = panel.hideTimer;
                        // The previous auto-hide timer is cancelled so only one pending hide
                        // exists.
                        if(timer != null) {
                            timer.cancel();
                        }
                        // Hide the panel again after 12 seconds
                        (panel.hideTimer = new Timer()).schedule(new TimerAction(3, panel), 12000L);
                    }
                }
                return;
            }
            case 5: {
                ARC2 activity = this.activity;
                TogglePanel primary = activity.primaryPanel;
                if(primary != null) {
                    TogglePanel secondary = activity.secondaryPanel;
                    if(secondary != null) {
                        // Exactly one panel is toggled per call; the other one is always hidden
                        // first, so both are never shown together.
                        if(activity.panelMode == 1) {
                            primary.hide();
                            TogglePanel toggled = activity.secondaryPanel;
                            if(toggled.visible) {
                                toggled.hide();
                            }
                            else {
                                toggled.show();
                            }
                        }
                        else {
                            secondary.hide();
                            TogglePanel toggled = activity.primaryPanel;
                            if(toggled.visible) {
                                toggled.hide();
                            }
                            else {
                                toggled.show();
                            }
                        }
                    }
                }
                return;
            }
            case 6: {
                ARC2 activity = this.activity;
                ((InputMethodManager)activity.getSystemService("input_method"))
                        .hideSoftInputFromWindow(activity.keyInput.getWindowToken(), 0);
                // Release keys that may still be held down on the remote side
                int leftAlt = KeyMapper.toVirtualKey(57);
                RemoteSession.sharedState.setKeyState(leftAlt, false);
                int rightAlt = KeyMapper.toVirtualKey(58);
                RemoteSession.sharedState.setKeyState(rightAlt, false);
                int leftCtrl = KeyMapper.toVirtualKey(113);
                RemoteSession.sharedState.setKeyState(leftCtrl, false);
                int rightCtrl = KeyMapper.toVirtualKey(114);
                RemoteSession.sharedState.setKeyState(rightCtrl, false);
                // These raw codes are also released; they are passed without going through
                // KeyCodeMap.
                RemoteSession.sharedState.setKeyState(1, false);
                RemoteSession.sharedState.setKeyState(4, false);
                RemoteSession.sharedState.setKeyState(2, false);
                // Clears button state for all four controllers; the array must hold at least four
                // entries.
                for(int i = 0; i < 4; i++) {
                    RemoteSession.channelStates[i].reset();
                }
                return;
            }
            case 7:
                this.activity.cursorView.shouldShow = false;
                this.activity.cursorView.applyVisibility();
                // -16777216 is opaque black (0xFF000000) as an ARGB int.
                CanvasHolder.streamView.dispatchUiState(-16777216, true);
                return;
            case 8:
                this.activity.setVideoMode(false);
                // Leaves video mode before switching to the favorites page.
                PageManager.pausePage(ScreenType.FAVORITES);
                return;
            case 9:
                this.activity.setVideoMode(false);
                return;
            default: {
                ARC2 activity = this.activity;
                activity.runOnUiThread(new UiActionTask2(activity, 5));
                return;
            }
        }
    }
}
