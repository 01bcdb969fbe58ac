package app.remote;

import android.content.res.Resources;
import android.widget.RelativeLayout;
import android.view.View;

import app.controls.ControlLayout;
import app.dialog.TipDialog;
import app.layouteditor.AvSettingsScreen;
import app.layouteditor.InGameEditMenu;
import app.layouteditor.InfoMenu;
import app.layouteditor.LayoutSelectionFragment;
import app.layouteditor.PageManager;
import app.layouteditor.PcListFragment;
import app.layouteditor.ScreenType;
import soap.ProtocolException;
import upnp.ProfileEntry;
import app.relay.AccountInfo;
import app.relay.ParamPacket;
import app.alrevel.support.MultiTypeHolder;
import app.touch.SpriteManager;
import app.util.StringUtils;

import com.rennezo.alrevel.ARC2;
import com.rennezo.alrevel.R;

import java.io.IOException;
import java.io.PrintStream;
import java.util.ArrayList;

import remote.display.CanvasHolder;
import remote.display.StreamView;

/**
 * One runnable for many UI actions chosen by number; the default case refreshes the session state.
 * Cases 1/16, 2/17 and 12 to 15 do the same thing in pairs or groups.
 */
public final class UiActionRunnable implements Runnable {
    public final int action;

    public UiActionRunnable(int action) {
        this.action = action;
    }

    @Override
    public final void run() {
        switch (this.action) {
            case 0:
                CanvasHolder.streamView.dispatchUiState(0xff000000, true);
                return;
            case 1: {
                ParamPacket pInput = new ParamPacket((byte) 0);
                RemoteSession.instance.sendCommand(pInput);
                return;
            }
            case 2: {
                ParamPacket pInput = new ParamPacket((byte) 3);
                RemoteSession.instance.sendCommand(pInput);
                return;
            }
            case 3: {
                PrefsStore prefs = AppHolder.settings;
                // Port mapping is only tried when both preference flags 56 and 40 are set.
                if (prefs.getBoolean(56) && prefs.getBoolean(40)) {

                    MultiTypeHolder upnp = new MultiTypeHolder(14, false);

                    try {
                        String external = upnp.getExternalIp();
                        if (external != null) {
                            ProfileEntry prof2 = (ProfileEntry) upnp.second;
                            String hostName;
                            if (prof2 != null) {
                                hostName = prof2.account.name;
                            } else {
                                hostName = null;
                            }
                            int extPort = prefs.getInt(41);
                            // Tries at most 100 ports upward from the stored one, e.g. 5000 to
                            // 5099; only a port that was mapped successfully is written back to
                            // preference 41.
                            for (int i = 0; i < 100; i++) { // number of attempts, so at most 100

                                boolean added = upnp.addPortMapping(external, extPort, MultiTypeHolder.getHostName(), extPort);
                                if (added) {
                                    AppHolder.settings.setInt(41, extPort);
                                    break;
                                }

                                extPort++;
                            }
                            PrintStream sysPrint = System.out;
                            // Every failure is caught and the mapping is dropped without retry, so
                            // this action never throws.
                            sysPrint.getClass();
                        }
                    } catch (IOException iex) {
                        String fmt = iex.toString();
                        PrintStream sysPrint = System.out;
                        sysPrint.getClass();

                    } catch (ProtocolException proex) {
                        String fmt = proex.toString();
                        PrintStream sysPrint = System.out;
                        sysPrint.getClass();

                    } catch (NullPointerException nex) {
                        String fmt = nex.toString();
                        PrintStream sysPrint = System.out;
                        sysPrint.getClass();

                    } catch (Exception ex) {
                        String fmt = ex.toString();
                        PrintStream sysPrint = System.out;
                        sysPrint.getClass();

                    }
                }
                return;
            }
            case 4:
                PageManager.disposePage(ScreenType.INIT);
                return;
            case 5:
                PageManager.disposePage(ScreenType.LAYOUT_SELECTION);
                return;
            case 6: {
                ScreenType screenType = ScreenType.INGAME_EDIT;
                if (PageManager.isPageActive(screenType)) {
                    InGameEditMenu f = (InGameEditMenu) PageManager.findPage(screenType);
                    ControlLayout currentLayout = ARC2.layoutManager.currentLayout;

                    // The edited copy is written back to the current layout only when both exist;
                    // the page is closed either way.
                    if (f.layoutEditor != null && currentLayout != null) {
                        currentLayout.cancelDrag();
                        currentLayout.copyFrom(f.layoutEditor);
                    }

                    PageManager.disposePage(screenType);
                }
                return;
            }
            case 7: {
                ScreenType screenType = ScreenType.PCLIST;
                if (PageManager.findPage(screenType) != null) {
                    PcListFragment f2 = (PcListFragment) PageManager.findPage(screenType);
                    // The same account text goes to both the PC list and the info page when each
                    // is open. A negative status code leaves out the trial days, e.g. 5 adds " - "
                    // and the formatted five-day text.
                    if (f2.subscriptionText != null) {
                        RemoteSession s = RemoteSession.instance;
                        AccountInfo acc = s.getNetworkStats();
                        if (acc != null) {
                            String text = acc.plan;
                            int daysLeft = s.getStatusCode();

                            if (daysLeft >= 0) {
                                Resources r = f2.app.context.getResources();
                                String fmt = r.getString(R.string.menu_information_arc_trial_days_left);
                                text = StringUtils.withSeparator(text, " - ")
                                        .append(String.format(fmt, daysLeft)).toString();
                            }

                            f2.subscriptionText.setText(text);
                        }
                    }
                }

                screenType = ScreenType.INFO;
                if (PageManager.findPage(screenType) != null) {
                    InfoMenu f2 = (InfoMenu) PageManager.findPage(screenType);
                    if (f2.subscriptionView != null) {
                        RemoteSession s = RemoteSession.instance;
                        AccountInfo acc = s.getNetworkStats();
                        if (acc != null) {
                            String text = acc.plan;
                            int daysLeft = s.getStatusCode();

                            if (daysLeft >= 0) {
                                Resources r = f2.app.context.getResources();
                                String fmt = r.getString(R.string.menu_information_arc_trial_days_left);
                                text = StringUtils.withSeparator(text, " - ")
                                        .append(String.format(fmt, daysLeft)).toString();
                            }

                            f2.subscriptionView.setText(text);
                        }
                    }
                }

                return;
            }
            case 8:
                ARC2.layoutManager.resetState();
                ARC2.layoutManager.selectDefaultLayout();
                return;
            case 9: {
                LayoutManager layoutManager = ARC2.layoutManager;
                ControlLayout currentLayout = layoutManager.currentLayout;

                // Zoom and layout are reapplied only while no layout is being shown.
                if (currentLayout != null && !layoutManager.layoutShown) {
                    StreamView streamView = CanvasHolder.streamView;

                    streamView.updateOffsetForZoom(currentLayout.gridScale);
                    streamView.updateLayout(0, 0);
                    currentLayout.refresh();
                }
                return;
            }
            case 10: {
                SpriteManager sprite = ControlLayout.editor;
                if (sprite.fadeView != null) {
                    sprite.fadeView.animateVisibility(8);
                }
                ControlLayout.editor.setFadeVisible(8, false);
                return;
            }
            case 11:
                CanvasHolder.streamView.updateLayout(0, 0);
                return;
            case 12:
                ((LayoutSelectionFragment) PageManager.findPage(ScreenType.LAYOUT_SELECTION)).populateList();
                return;
            case 13:
                ((LayoutSelectionFragment) PageManager.findPage(ScreenType.LAYOUT_SELECTION)).populateList();
                return;
            case 14:
                ((LayoutSelectionFragment) PageManager.findPage(ScreenType.LAYOUT_SELECTION)).populateList();
                return;
            case 15:
                ((LayoutSelectionFragment) PageManager.findPage(ScreenType.LAYOUT_SELECTION)).populateList();
                return;
            case 16: {
                ParamPacket pInput = new ParamPacket((byte) 0);
                RemoteSession.instance.sendCommand(pInput);
                return;
            }
            case 17: {
                ParamPacket pInput = new ParamPacket((byte) 3);
                RemoteSession.instance.sendCommand(pInput);
                return;
            }
            case 18: {
                ScreenType screenType = ScreenType.AVSETTINGS;
                ((AvSettingsScreen) PageManager.findPage(screenType)).pcResolutionLayout.setEnabled(true);
                ((AvSettingsScreen) PageManager.findPage(screenType)).pcResolutionLayout.setAlpha(1.0F);
                return;
            }
            case 19: {
                ScreenType screenType = ScreenType.INGAME_EDIT;
                InGameEditMenu f = (InGameEditMenu) PageManager.findPage(screenType);
                ControlLayout currentLayout = ARC2.layoutManager.currentLayout;

                // Takes a copy for the editor before showing the page, so cancelling in case 6 can
                // restore it; every control sprite is made active.
                if (currentLayout != null) {
                    currentLayout.clearState();
                    f.layoutEditor = new ControlLayout(currentLayout);
                    ArrayList items = currentLayout.items;
                    int count = (items != null) ? items.size() : 0;
                    for (int i = 0; i < count; i++)
                        ControlLayout.editor.setActive(currentLayout.getControlAt(i).handle, true);
                }
                PageManager.pausePage(screenType);
                return;
            }
            case 20: {
                ARC2 a = ControlLayout.activity;
                a.runOnUiThread(new UiActionTask2(a, 4));
                return;
            }
            case 21:
                ControlLayout.activity.refreshUi();
                return;
            case 22: {
                ARC2 a = ControlLayout.activity;
                LayoutManager layoutmanager = ARC2.layoutManager;
                ControlLayout currentLayout = layoutmanager.currentLayout;
                ControlLayout linkedLayout = layoutmanager.linkedLayout;
                // Toggles between the linked layout and the one shown before it; suppressed is
                // true only while the linked layout is up.
                if (currentLayout == linkedLayout) {
                    layoutmanager.setCurrentLayout(layoutmanager.previousLayout, true);
                    layoutmanager.suppressed = false;
                } else {
                    layoutmanager.previousLayout = currentLayout;
                    layoutmanager.setCurrentLayout(linkedLayout, true);
                    layoutmanager.suppressed = true;
                }
                return;
            }
            case 23:
                ControlLayout.activity.refreshUi();
                return;
            case 24: {
                StreamView stream = CanvasHolder.streamView;
                stream.endPan();
                stream.resetZoomState(true);
                ARC2.layoutManager.fallbackLayout.clearState();
                return;
            }
            case 25: {
                StreamView stream = CanvasHolder.streamView;
                stream.endPan();

                RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) stream.surfaceView.getLayoutParams();

                stream.resetZoomState(true);
                // Zoom is applied around the screen centre, and the pan is ended afterwards so the
                // next gesture starts fresh.
                stream.beginPan(stream.state.baseWidth / 2, stream.state.baseHeight / 2, true);
                // zoom so that the stream fills the height left between the two control bars
                stream.applyZoom(
                        (float) (stream.state.baseHeight - ARC2.layoutManager
                                .primaryControls.getWidth() * 2)
                                / lp.height - 1.0F
                );

                stream.state.fit = 1;
                stream.updateLayout(0, 0);
                stream.endPan();
                ARC2.layoutManager.fallbackLayout.clearState();
                return;
            }
            case 26:
                CanvasHolder.streamView.resetZoomState(true);
                ARC2.layoutManager.fallbackLayout.clearState();
                return;
            case 27: {
                ARC2 a = ControlLayout.activity;
                TipDialog td = new TipDialog(a, 23);
                androidx.fragment.app.UiHelpers.setText(a.context, R.string.tips_title_move, td.titleView);
                td.iconView.setImageResource(R.drawable.move);
                androidx.fragment.app.UiHelpers.setText(a.context, R.string.tips_text_move, td.textView);
                td.footerView.setVisibility(View.GONE);
                td.show();
                return;
            }
            default:
                RemoteSession.instance.refreshState();
                return;
        }
    }
}
