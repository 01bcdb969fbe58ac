/*
 * Brings a remote stream up on a worker thread. It prepares the stream view, builds a
 * SessionConfig from preferences, network type, account limits and peer state, and sends it to the
 * session with retries. It then loads the peer's favorites, control layouts and recent-app list.
 * Main-thread steps are posted as UiTask objects of types 0, 1, 3 and 4, the last one delayed by
 * 200 ms. In P2P mode it also schedules a type 2 UiTask at a fixed rate on its own executor, and
 * that task stops the executor once the connection is gone.
 */
package app.remote;

import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.util.DisplayMetrics;
import android.view.Display;

import androidx.fragment.app.UiHelpers;

import app.controls.ControlLayout;
import app.layouteditor.FavoritesScreen;
import app.layouteditor.PageManager;
import app.layouteditor.ScreenType;
import app.relay.AccountInfo;
import app.relay.DeviceInfo;
import app.relay.Endpoint;
import app.relay.SessionConfig;
import app.alrevel.support.MultiTypeHolder;
import com.rennezo.alrevel.ARC2;
import remote.display.CanvasHolder;
import remote.display.StreamView;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public final class StreamStarter extends Thread {

    /**
     * The activity whose handlers, flags and runOnUiThread the run uses throughout.
     */
    public final ARC2 activity;

    /**
     * Receives the favorites holder and the timer flag. run dereferences it unconditionally, so it
     * must not be null.
     */
    public ARC2 target = null;
    /**
     * Single-thread scheduler for the P2P tick. The constructor creates it, and run creates a new
     * one only if the field was cleared.
     */
    public ScheduledThreadPoolExecutor executor;
    
    /**
     * When true, run does not post UiTask type 0, so the control overlay and input flags are left
     * as they are.
     */
    public boolean skipUi = false;

    public StreamStarter( ARC2 activity, ARC2 target, boolean skipUi) {

        this.activity = activity;
        executor = new ScheduledThreadPoolExecutor(1);
        this.target = target;
        this.skipUi = skipUi;
    }

    @Override
    public final void run() {

        StreamView view = CanvasHolder.streamView;
        // The view is reset here and decoding is started before any configuration is sent. The
        // type 0 task is only posted, so it runs later on the main thread while this thread
        // continues.
        view.reset();

        if (!skipUi) activity.runOnUiThread(new UiTask( this, 0));

        // The progress dialog is hidden and dropped from this worker thread. pendingDisplay -1 and
        // streamStarted true then mark the stream as running.
        if (null != activity.progressDialog) {
            activity.progressDialog.setShowing( false);
            activity.progressDialog = null;
        }
        activity.pendingDisplay = -1;
        activity.streamStarted = true;
        view.startDecoding();

        RemoteSession remote = RemoteSession.instance;
        // The whole configuration step is skipped when the session is null.
        if (remote.session != null) {
            // Starts from 1280x720 at 60 fps. The height chosen below replaces this pair only when
            // it is one of the heights listed in the switch.
            short[] resolution = {1280, 720};
            remote.frameRate = 60;
            DisplayMetrics displayMetrics = remote.activity.getResources().getDisplayMetrics();
            SessionConfig config = new SessionConfig();
            remote.config = config;
            config.sampleRate = 44100;
            config.clientInfo = remote.describeDevice();
            remote.config.clientId = remote.session.getClientId();
            boolean managed = remote.session.isManaged();
            PrefsStore prefs = AppHolder.settings;
            boolean audioEnabled = prefs.getBoolean(3);
            boolean clipboardEnabled = prefs.getBoolean(4);
            boolean cursorEnabled = prefs.getBoolean(5);
            int bitrate;
            int height;
            // settings differ between mobile data (type 0) and other networks
            NetworkInfo activeNetwork = ((ConnectivityManager) remote.activity.getSystemService("connectivity")).getActiveNetworkInfo();
            // A null active network keeps the stored networkType, so the branch follows the last
            // known network. A stored height or frame rate of 0 falls back to a default, while a
            // bitrate of 0 is used as it is.
            if ((remote.networkType = activeNetwork != null ? activeNetwork.getType() : remote.networkType)
                    != 0) {
                bitrate = prefs.getInt(1);
                height = prefs.getInt(10);
                if (height == 0) {
                    height = PrefsStore.defaultHeight;
                }
                if ((remote.frameRate = prefs.getInt(9)) == 0) {
                    remote.frameRate = 60;
                }
            } else {
                bitrate = prefs.getInt(2);
                height = prefs.getInt(8);
                if (height == 0) {
                    height = 720;
                }
                if ((remote.frameRate = prefs.getInt(7)) == 0) {
                    remote.frameRate = 60;
                }
            }
            int directFlag;
            // A managed session whose peer has no id takes height, frame rate and bitrate from
            // preference keys 55, 54 and 53, and its direct flag from StreamDefaults. Otherwise
            // the direct flag comes from boolean preference 37.
            if (managed && remote.session.peer.id == null) {
                height = prefs.getInt(55);
                remote.frameRate = prefs.getInt(54);
                bitrate = prefs.getInt(53);
                directFlag = StreamDefaults.instance.flag;
            } else {
                directFlag = prefs.getBoolean(37) ? 1 : 0;
            }
            // clamp to the limits of the account
            AccountInfo limits = remote.getNetworkStats();
            // Limits only lower values, using the P2P or relay set according to the session mode.
            // The account bitrate is divided by 100 first, so a limit of 5000 caps bitrate at 50.
            if (limits != null) {
                if (remote.session.isP2pMode()) {
                    int maxBitrate = limits.p2pMaxBitrate / 100;
                    if (bitrate > maxBitrate) {
                        bitrate = maxBitrate;
                    }
                    if (remote.frameRate > limits.p2pMaxFps) {
                        remote.frameRate = limits.p2pMaxFps;
                    }
                    if (height > limits.p2pMaxHeight) {
                        height = limits.p2pMaxHeight;
                    }
                } else {
                    int maxBitrate = limits.relayMaxBitrate / 100;
                    if (bitrate > maxBitrate) {
                        bitrate = maxBitrate;
                    }
                    if (remote.frameRate > limits.relayMaxFps) {
                        remote.frameRate = limits.relayMaxFps;
                    }
                    if (height > limits.relayMaxHeight) {
                        height = limits.relayMaxHeight;
                    }
                }
            }
            // 480 gives 720x480, 1080 gives 1920x1080, 1200 gives 1920x1200, 1440 gives 2560x1440
            // and 1600 gives 2560x1600. 720 or any other height, such as a clamped 900, keeps
            // 1280x720.
            switch (height) {
                case 480:
                    resolution[0] = 720;
                    resolution[1] = 480;
                    break;
                case 1080:
                    resolution[0] = 1920;
                    resolution[1] = 1080;
                    break;
                case 1200:
                    resolution[0] = 1920;
                    resolution[1] = 1200;
                    break;
                case 1440:
                    resolution[0] = 2560;
                    resolution[1] = 1440;
                    break;
                case 1600:
                    resolution[0] = 2560;
                    resolution[1] = 1600;
                    break;
            }
            // Below API level 31, only a rate of exactly 60 drops to 50. Values such as 30, or a
            // clamped 55, pass unchanged.
            if (Build.VERSION.SDK_INT < 31 && remote.frameRate == 60) {
                remote.frameRate = 50;
            }
            remote.config.capabilities = RemoteSession.computeCapabilities();
            // cfg, limitedConfig and finalConfig all alias the one config created above, so fields
            // set through any of them land in the object sent below.
            SessionConfig cfg = remote.config;
            // screenSize holds the device's display metrics, while resolution is the requested
            // stream size. Both are stored as shorts.
            cfg.screenSize[0] = (short) displayMetrics.widthPixels;
            cfg.screenSize[1] = (short) displayMetrics.heightPixels;
            cfg.resolution[0] = resolution[0];
            cfg.resolution[1] = resolution[1];
            cfg.bitrate = (byte) bitrate;
            cfg.maxBitrate = (short) bitrate;
            cfg.peakBitrate = 1600;
            cfg.frameRate = (short) remote.frameRate;
            // Each Off byte is 1 when its preference is false, so enabled features send 0.
            cfg.audioOff = (byte) (audioEnabled ? 0 : 1);
            cfg.clipboardOff = (byte) (clipboardEnabled ? 0 : 1);
            cfg.cursorOff = (byte) (cursorEnabled ? 0 : 1);
            String label = remote.label;
            // A null label is sent as "-".
            cfg.label = label == null ? "-" : label;
            cfg.flags = 0;
            cfg.extraFlags = 0;
            // extraFlags is rebuilt from zero on each run. It gets 1 when int preference 31 equals
            // 1, plus 4 when booleans 35 and 36 are both set, plus 8 for the direct flag or a
            // pending restart. With all three, the value is 13.
            if (prefs.getInt(31) == 1) {
                remote.config.extraFlags = 1;
                if (prefs.getBoolean(35) && prefs.getBoolean(36)) {
                    remote.config.extraFlags |= 4;
                }
            }
            if (directFlag != 0 || remote.activity.restartRequested) {
                remote.config.extraFlags |= 8;
            }
            // The restart request is consumed here, so it affects only this one configuration.
            remote.activity.restartRequested = false;
            remote.config.peerFlag = 0;
            DeviceInfo peer = remote.session.peer;
            if (peer != null && peer.directMode) {
                remote.config.peerFlag = 1;
            }
            // flags collects 0x80 for a non-P2P session, 1 when managed, 2 for a limited peer, and
            // always 0x20. A managed relay session to an unlimited peer therefore sends 0xA1.
            if (!remote.session.isP2pMode()) {
                remote.config.flags |= 0x80;
            }
            if (managed) {
                remote.config.flags |= 1;
            }
            DeviceInfo limitedPeer = remote.session.peer;
            // A limited peer forces audio, clipboard and cursor off regardless of the preferences
            // read above.
            if (limitedPeer != null && limitedPeer.limited) {
                SessionConfig limitedConfig = remote.config;
                limitedConfig.flags |= 2;
                limitedConfig.audioOff = 1;
                limitedConfig.clipboardOff = 1;
                limitedConfig.cursorOff = 1;
            }
            SessionConfig finalConfig = remote.config;
            finalConfig.flags |= 0x20;
            finalConfig.revision = 1;
            finalConfig.depth = 16;
            finalConfig.endpointAddress = (int) new Endpoint(remote.session.endpoint).address;
            // retry sending the configuration up to ten times
            if (remote.session.sendConfig(remote.config) != 0) {
                remote.config.state = -1;
                for (int attempt = 0; attempt < 10 && remote.session.sendConfig(remote.config) != 0; attempt++) {
                    try {
                        Thread.sleep(100L);
                    } catch (InterruptedException e) {}
                }
            }
        }

        // Posted to the main thread to show the syncing text and release any held stick.
        activity.runOnUiThread(new UiTask( this, 1));

        // The holder keeps null first and target second, and is handed to target before favorites
        // are filled from the peer.
        MultiTypeHolder targets = new MultiTypeHolder( 13, false);
        targets.first = null;
        targets.second = target;
        target.favoritesData = targets;

        RemoteSession sessionInstance = RemoteSession.instance;

        DeviceInfo device = sessionInstance.session.peer;
        if (device != null) {
            targets.loadIcons( device);
            ((FavoritesScreen) PageManager.findPage(ScreenType.FAVORITES)).loadFavorites();
        }
        // In P2P mode the tick period is 1e6 / refreshRate microseconds, truncated: 60 Hz gives
        // 16666 and 90 Hz gives 11111, and a reported 0 counts as 60. lastTickTime is set first,
        // so the keep-alive check measures from now.
        if ( sessionInstance.session.isP2pMode() ) {
            target.timerEnabled = true;
            UiTask uiTask = new UiTask( this, 2);
            Display defaultDisplay = activity.windowManager.getDefaultDisplay();
            float refreshRate = defaultDisplay.getRefreshRate();
            sessionInstance.lastTickTime = System.currentTimeMillis();

            long rate = (long)(1E6d / (double) (refreshRate != 0 ? refreshRate : 60));
            if (executor == null) {
                executor = new ScheduledThreadPoolExecutor(1);
            }
            executor.scheduleAtFixedRate(uiTask, 0, rate, TimeUnit.MICROSECONDS);
        }
        ControlLayout.controller.setAccelerometerListener(null);
        ControlLayout.controller.setMagnetometerListener(null);

        LayoutManager activeLayoutManager = ARC2.layoutManager;
        DeviceInfo current = sessionInstance.session.peer;
        if (current != null) {
            String id = current.id;
            // pendingLayouts serves as the template. layouts is emptied and refilled with copies,
            // each keeping its type and marked dirty, and the file id + "_layouts.xml" is then
            // loaded into that same list.
            ArrayList defaults = activeLayoutManager.pendingLayouts;
            ArrayList layouts = activeLayoutManager.layouts;
            if (activeLayoutManager.activity != null) {
                String fileName = id + "_layouts.xml";
                layouts.clear();
                for (int i = 0; i < defaults.size(); i++) {
                    ControlLayout layout = new ControlLayout((ControlLayout) defaults.get(i));
                    layout.type = ((ControlLayout) defaults.get(i)).type;
                    layout.dirty = true;
                    layouts.add(layout);
                }
                // A missing file falls back to the bundled layouts. Other read errors are only
                // printed, leaving the copied defaults plus whatever was loaded.
                try {
                    FileInputStream stream = activeLayoutManager.activity.getApplicationContext().openFileInput(fileName);
                    activeLayoutManager.loadLayouts(stream, layouts);
                    stream.close();
                } catch (FileNotFoundException e) {
                    // no saved layouts for this device, use the bundled ones
                    InputStream stream = activeLayoutManager.openDefaultLayouts();
                    activeLayoutManager.loadLayouts(stream, layouts);
                    try {
                        stream.close();
                    } catch (IOException e2) {
                        e2.printStackTrace();
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                }
                if (layouts.size() > 0) {
                    int lastId = ((ControlLayout) layouts.get(layouts.size() - 1)).type;
                }
                // recentLayouts is rebuilt from the peer's apps file. With clearAppCache set, the
                // file is deleted first, so the read finds no file and the list stays empty.
                ArrayList apps = activeLayoutManager.recentLayouts;
                if (activeLayoutManager.activity != null) {
                    apps.clear();
                    DeviceInfo appsPeer = RemoteSession.instance.session.peer;
                    if (appsPeer != null) {
                        StringBuilder builder = new StringBuilder();
                        String appsFile = UiHelpers.concat(appsPeer.id, "_apps", builder);
                        ARC2 owner = activeLayoutManager.activity;
                        if (owner.clearAppCache) {
                            owner.getApplicationContext().deleteFile(appsFile);
                        }
                        FileInputStream stream = null;
                        try {
                            stream = activeLayoutManager.activity.getApplicationContext().openFileInput(appsFile);
                            InputStreamReader reader = new InputStreamReader(stream);
                            BufferedReader lineReader = new BufferedReader(reader);
                            // each entry is a label line followed by an id line
                            while (true) {
                                // An entry is added only when findLayout resolves the parsed id,
                                // and unmatched ids are skipped. Reading stops at end of file or
                                // at a label with no id line after it, so a trailing lone label is
                                // dropped.
                                LayoutRequest entry = new LayoutRequest();
                                String labelLine = lineReader.readLine();
                                if (labelLine != null) {
                                    entry.label = new String(labelLine);
                                    String idLine = lineReader.readLine();
                                    if (idLine != null) {
                                        if ((entry.layout = activeLayoutManager.findLayout(entry.index = Integer.parseInt(idLine))) != null) {
                                            apps.add(entry);
                                        }
                                        continue;
                                    }
                                }
                                stream.close();
                                break;
                            }
                        } catch (FileNotFoundException e) {
                        } catch (NumberFormatException e) {
                            // A non-numeric id line deletes the whole file and empties the list,
                            // so one bad entry discards every recent entry.
                            activeLayoutManager.activity.getApplicationContext().deleteFile(appsFile);
                            apps.clear();
                        } catch (IOException e) {
                            e.printStackTrace();
                        } finally {
                            if (stream != null) {
                                try {
                                    stream.close();
                                } catch (IOException e2) {
                                    e2.printStackTrace();
                                }
                            }
                        }
                    }
                }
            }
        }

        activity.runOnUiThread(new UiActionRunnable(8));
        ControlLayout.editor.resetCounter();

        // detached is checked under syncLock. The hide and status runnables are posted 15 seconds
        // out only while the activity is still attached.
        synchronized (activity.syncLock) {
            if (!activity.detached) {
                activity.settings.needsRefresh = true;
                activity.handler.postDelayed( activity.hideRunnable, 15000L);
                activity.handler.postDelayed( activity.statusRunnable, 15000L);
            }
        }
        // Interactive mode is turned off on the main thread. legacyMode is reloaded 200 ms later
        // through delayHandler.
        activity.runOnUiThread(new UiTask( this, 3));

        activity.delayHandler.postDelayed(new UiTask( this, 4), 200);
    }
}
