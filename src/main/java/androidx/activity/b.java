package androidx.activity;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.hardware.input.InputManager;
import android.media.MediaCodec;
import android.os.SystemClock;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Xml;
import android.view.Choreographer;
import android.view.InputDevice;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.InputMethodManager;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.widget.ActionMenuView;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.UiHelpers;

import com.rennezo.nativeaudio.AudioTrack;
import com.rennezo.alrevel.ARC2;
import com.rennezo.alrevel.R;


import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Timer;
import java.util.WeakHashMap;
import java.util.concurrent.Semaphore;

import app.relay.DataPacket;
import relay.RelayService;

import app.touch.FadeOverlayView;
import app.touch.SpriteManager;
import app.touch.RendererHolder;
import app.touch.RenderView;
import app.touch.Texture;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import app.remote.UiActionTask;
import app.remote.AppHolder;
import app.remote.StartupTask;
import app.remote.CheckTask;
import com.rennezo.alrevel.ExceptionReportManager;
import app.remote.DelayedUiTask;
import app.remote.DisconnectPanel;
import app.remote.InputIdleThread;
import app.remote.KeyButtonTouchListener;
import app.remote.KeyButtonTouchListener;
import app.remote.KeyInputEditText;
import app.remote.TimedButtonController;
import app.remote.TogglePanel;
import app.remote.LayoutManager;
import app.remote.MotionHandler;
import app.remote.SettingEntry;
import app.remote.PrefsStore;
import app.remote.RemoteSession;
import app.remote.TouchState;
import app.remote.PeriodicUiTask;
import app.remote.PointerSurfaceView;
import app.remote.RenderLock;
import app.remote.CrashLogStore;
import remote.SystemUiController;
import app.remote.KeyMapper;
import app.remote.ErrorOverlay;

import app.dialog.LayoutRefresher;

import app.controls.MouseMoveControl;
import app.controls.DesktopControlPanel;
import app.controls.BaseControl;
import app.controls.ControlLayout;
import app.controls.InputHandler;
import app.controls.Property;
import app.controls.SensorRouter;
import app.controls.Sprite;
import app.controls.TextureCatalog;
import app.controls.TextureCatalogHolder;

import app.layouteditor.InfoMenu;
import app.layouteditor.PcListFragment;
import app.layouteditor.PageManager;
import app.layouteditor.ScreenType;

import remote.display.CanvasHolder;
import remote.display.DecoderGlobals;
import remote.display.StreamView;
import remote.display.ViewportState;

import video.VideoCodec;

public final class b implements Runnable {
    public final int b;
    public Object c;

    /**
     * Create task handler.
     */
    public b(int taskId, Object payload) {
        this.b = taskId;
        this.c = payload;
    }

    /**
     * Create task handler.
     */
    public b() {
        this.b = 18;
    }

    private final void a() {
        ARC2 activity = ((PeriodicUiTask) this.c).activity;
        activity.rotation = activity.windowManager.getDefaultDisplay().getRotation();
        if (PageManager.findPage(ScreenType.INFO) != null) {
            ((InfoMenu) PageManager.findPage(ScreenType.INFO)).updateTimers();
        }

        ARC2 activity1 = ((PeriodicUiTask) this.c).activity;
        activity1.frameCounter++;
        if (activity1.frameCounter >= 5) {
            activity1.frameCounter = 0;
        }

        activity1.tickCount++;
        if (activity1.tickCount % 5 == 0) {
            if (PageManager.findPage(ScreenType.PCLIST) != null) {
                PcListFragment dashboard = (PcListFragment) PageManager.findPage(ScreenType.PCLIST);
                Object obj = dashboard.lock;

                synchronized (obj) {
                    if (dashboard.visible && dashboard.pcListView != null && dashboard.pcListView.getAdapter() != null) {
                        BaseAdapter adapter = (BaseAdapter) dashboard.pcListView.getAdapter();
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }

        if (((PeriodicUiTask) this.c).activity.tickCount % 30 == 0) {
            if (PageManager.findPage(ScreenType.PCLIST) != null) {
                ((PcListFragment) PageManager.findPage(ScreenType.PCLIST)).refresh();
            }
        }

        ARC2 activity2 = ((PeriodicUiTask) this.c).activity;
        if (activity2.pendingReset) {
            activity2.pendingReset = false;
            ((PeriodicUiTask) this.c).counter = 3;
        }

        int counter = ((PeriodicUiTask) this.c).counter;
        if (counter > 0 && (((PeriodicUiTask) this.c).counter = counter - 1) == 0) {
            ((PeriodicUiTask) this.c).activity.resetSession();
        }

        activity2 = ((PeriodicUiTask) this.c).activity;
        if (activity2.needsRestart) {
            if (!DecoderGlobals.viewport.released) {
                activity2.needsRestart = false;
                StreamView streamView = CanvasHolder.streamView;
                streamView.stopDecoding();
                ((PeriodicUiTask) this.c).activity.reconnectDelay = 0;
                ((PeriodicUiTask) this.c).activity.restartStream(true);

                try {
                    Thread.sleep(1000L);
                } catch (InterruptedException e) {
                    throw new RuntimeException(e);
                }

                streamView.startDecoding();
            }
        }
    }

    private final void b() {
        int i;
        synchronized (((KeyButtonTouchListener) this.c).owner.itemList) {
            for (i = 0; i < ((KeyButtonTouchListener) this.c).owner.itemList.size(); i++) {
                for (int j = 0; j < ((KeyButtonTouchListener) ((KeyButtonTouchListener) this.c).owner.itemList.get(i)).position.length; j++) {
                    if (((KeyButtonTouchListener) ((KeyButtonTouchListener) this.c).owner.itemList.get(i)).position[j] == -1) {
                        break;
                    }

                    ControlLayout.frameLock.sendKey(((KeyButtonTouchListener) ((KeyButtonTouchListener) this.c).owner.itemList.get(i)).position[j], true);

                    try {
                        Thread.sleep(50L);
                    } catch (InterruptedException e) {
                        // Pass through silently.
                    }
                }
            }
        }

        new Timer().schedule(new CheckTask(2, this), 30L);
    }

    private final void c() {
        synchronized (((KeyButtonTouchListener) ((b) ((CheckTask) this.c).target).c).owner.itemList) {
            for (int i = 0; i < ((KeyButtonTouchListener) ((b) ((CheckTask) this.c).target).c).owner.itemList.size(); i++) {
                if (((KeyButtonTouchListener) ((KeyButtonTouchListener) ((b) ((CheckTask) this.c).target).c).owner.itemList.get(i)).button != null) {
                    ((KeyButtonTouchListener) ((KeyButtonTouchListener) ((b) ((CheckTask) this.c).target).c).owner.itemList.get(i)).button.setBackgroundResource(R.drawable.keyboard_rect);
                }
            }

            ((KeyButtonTouchListener) ((b) ((CheckTask) this.c).target).c).owner.itemList.clear();
        }
    }

    private final void d() {
        String text = ((CrashLogStore) this.c).details;
        if ("".equals(text)) {
            text = new String("REPORT NOT AVAILABLE");
        }

        CrashLogStore report = (CrashLogStore) this.c;
        RelayService.sendReport(report.context, report.title, report.device + " " + report.model, report.time, report.code, text);
    }

    private final void e() {
        for (int i = 0; i < 256; i++) {
            ControlLayout.frameLock.sendKey(i, false);
        }

        ((TimedButtonController) this.c).overlayView.setVisibility(View.GONE);
    }

    private final void f() {
        int i;
        synchronized (((KeyButtonTouchListener) this.c).owner.itemList) {
            for (i = 0; i < ((KeyButtonTouchListener) this.c).owner.itemList.size(); i++) {
                for (int j = 0; j < ((KeyButtonTouchListener) ((KeyButtonTouchListener) this.c).owner.itemList.get(i)).position.length; j++) {
                    if (((KeyButtonTouchListener) ((KeyButtonTouchListener) this.c).owner.itemList.get(i)).position[j] == -1) {
                        break;
                    }

                    ControlLayout.frameLock.sendKey(((KeyButtonTouchListener) ((KeyButtonTouchListener) this.c).owner.itemList.get(i)).position[j], true);

                    try {
                        Thread.sleep(50L);
                    } catch (InterruptedException e) {
                        // Pass through silently.
                    }
                }
            }
        }

        new Timer().schedule(new CheckTask(4, this), 30L);
    }

    private final void g() {
        synchronized (((KeyButtonTouchListener) ((b) ((CheckTask) this.c).target).c).owner.itemList) {
            for (int i = 0; i < ((KeyButtonTouchListener) ((b) ((CheckTask) this.c).target).c).owner.itemList.size(); i++) {
                if (((KeyButtonTouchListener) ((KeyButtonTouchListener) ((b) ((CheckTask) this.c).target).c).owner.itemList.get(i)).button != null) {
                    ((KeyButtonTouchListener) ((KeyButtonTouchListener) ((b) ((CheckTask) this.c).target).c).owner.itemList.get(i)).button.setBackgroundResource(R.drawable.keyboard_rect);
                }
            }

            ((KeyButtonTouchListener) ((b) ((CheckTask) this.c).target).c).owner.itemList.clear();
        }
    }

    @Override
    public final void run() {
        switch (this.b) {
            case 5: {
                View view = (View) this.c;
                InputMethodManager inputMethodManager = (InputMethodManager) view.getContext().getSystemService("input_method");
                inputMethodManager.showSoftInput(view, 0);
                break;
            }
            case 10: {
                // Output loop of the video decoder.
                VideoCodec codec = (VideoCodec) this.c;
                System.nanoTime();
                codec.lastFrameTime = 0L;
                Thread.currentThread().setPriority(10);

                while (codec.running) {
                    StreamView streamView = codec.playback;
                    MediaCodec.BufferInfo info = codec.bufferInfo;
                    int index = -1;

                    try {
                        index = codec.codec.dequeueOutputBuffer(info, 1000L);
                    } catch (IllegalStateException e) {
                        // Pass through silently.
                    }

                    if (index == -2) {
                        codec.outputFormat = codec.codec.getOutputFormat();
                        codec.width = codec.outputFormat.getInteger("width");
                        codec.height = codec.outputFormat.getInteger("height");
                        codec.formatReady = true;
                    } else if (index != -1 && index >= 0 && codec.formatReady) {
                        int flags = info.flags;

                        if (codec.lastFrameTime != 0L) {
                            long start = System.nanoTime();
                            streamView.setVideoSize(codec.width, codec.height, info.presentationTimeUs);
                            codec.codec.releaseOutputBuffer(index, codec.skipFrames == 0 && codec.outputSurface != null);
                            if (codec.skipFrames > 0) {
                                --codec.skipFrames;
                            }

                            long elapsed = System.nanoTime() - start;
                            if (elapsed > codec.maxRenderTime) {
                                codec.maxRenderTime = elapsed;
                            }
                        } else {
                            long start = System.nanoTime();
                            streamView.setVideoSize(codec.width, codec.height, info.presentationTimeUs);
                            codec.codec.releaseOutputBuffer(index, codec.skipFrames == 0 && codec.outputSurface != null);
                            if (codec.skipFrames > 0) {
                                --codec.skipFrames;
                            }

                            long elapsed = System.nanoTime() - start;
                            if (elapsed > codec.maxRenderTime) {
                                codec.maxRenderTime = elapsed;
                            }

                            System.nanoTime();
                        }

                        if (codec.firstFrame) {
                            System.nanoTime();
                            codec.firstFrame = false;
                        }

                        codec.lastFrameTime = System.nanoTime();
                        System.nanoTime();
                    }
                }
                break;
            }
            case 11:
                ((UiActionTask) this.c).activity.getClass();
                break;
            case 12:
                ((UiActionTask) this.c).activity.surfaceView.requestLayout();
                break;
            case 13:
                ((DelayedUiTask) this.c).activity.infoPopup.setVisibility(View.GONE);
                break;
            case 14: {
                // One-time setup of the activity's views, controls and input devices.
                ARC2 activity = ((StartupTask) this.c).activity;
                if (!activity.initialized) {
                    DisplayMetrics displayMetrics = activity.getResources().getDisplayMetrics();
                    int widthPixels = displayMetrics.widthPixels;
                    int heightPixels = displayMetrics.heightPixels;
                    if ((widthPixels > heightPixels ? heightPixels : widthPixels) < 480) {
                        PrefsStore.defaultHeight = 480;
                    }

                    if (activity.crashHandler == null) {
                        Thread.getDefaultUncaughtExceptionHandler();
                        ExceptionReportManager.CrashReportHandler crashReporter = new ExceptionReportManager.CrashReportHandler(activity);
                        activity.crashHandler = crashReporter;
                        Thread.setDefaultUncaughtExceptionHandler(crashReporter);
                    }

                    activity.stopped = false;
                    activity.spacer = new String("");

                    for (int i = 0; i < 10; ++i) {
                        activity.spacer = activity.spacer + "      " + activity.spacer;
                    }

                    activity.orientation = activity.getResources().getConfiguration().orientation;
                    activity.rootLayout = new RelativeLayout(activity);
                    // the video is fit into the root layout's size
                    activity.rootLayout.addOnLayoutChangeListener(CanvasHolder.streamView);
                    activity.surfaceView = new PointerSurfaceView(activity, activity);
                    activity.surfaceView.getHolder().addCallback(activity);
                    activity.surfaceView.setBackgroundColor(0);
                    StreamView streamView = CanvasHolder.streamView;
                    streamView.remoteActivity = activity;
                    streamView.surfaceView = activity.surfaceView;
                    ViewportState sizing = streamView.state;
                    sizing.aspectWidth = -1;
                    sizing.aspectHeight = -1;
                    sizing.panOffset[0] = 0;
                    sizing.panOffset[1] = 0;
                    sizing.videoScale = 1.0F;
                    sizing.scaleArea = 1.0F;
                    sizing.zoom = 1.0F;
                    sizing.baseZoom = 1.0F;
                    sizing.surfaceSize[0] = 0;
                    sizing.surfaceSize[1] = 0;
                    sizing.fixedSize = false;
                    sizing.sizeKnown = false;
                    sizing.centerOffset[0] = 0;
                    sizing.centerOffset[1] = 0;
                    sizing.lastPoint[0] = 0;
                    sizing.lastPoint[1] = 0;
                    sizing.paused = false;
                    ViewportState renderSizing = activity.viewport;
                    activity.cursorView = new TouchState(activity, renderSizing.centerOffset, renderSizing.position, renderSizing.padding);
                    activity.fullScreenParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
                    RelativeLayout rootLayout = activity.rootLayout;
                    ControlLayout.activity = activity;
                    ControlLayout.frameLock = RemoteSession.sharedState;
                    ControlLayout.overlayLayout = rootLayout;
                    ControlLayout.editMode = false;
                    ControlLayout.scale = 1.0F;
                    TextureCatalog catalog = TextureCatalogHolder.instance;
                    ControlLayout.dragSelection = catalog;
                    DisplayMetrics metrics = new DisplayMetrics();
                    ((WindowManager) activity.getSystemService("window")).getDefaultDisplay().getMetrics(metrics);
                    catalog.resourceDensity = activity.getResources().getDisplayMetrics().densityDpi;
                    catalog.screenDensity = metrics.densityDpi;

                    try {
                        InputStream textureStream = activity.getResources().openRawResource(R.raw.texture_properties);
                        try {
                            XmlPullParser parser = Xml.newPullParser();
                            parser.setFeature("http://xmlpull.org/v1/doc/features.html#process-namespaces", false);
                            parser.setInput(textureStream, null);
                            parser.nextTag();
                            parser.require(2, null, "texture-properties");
                            while (parser.next() != 3) {
                                if (parser.getEventType() != 2) {
                                    continue;
                                }

                                if (parser.getName().equals("bitmap")) {
                                    catalog.parseBitmap(activity, parser);
                                }

                                parser.nextTag();
                            }
                        } catch (XmlPullParserException e) {
                            e.printStackTrace();
                        } finally {
                            textureStream.close();
                        }
                    } catch (IOException e) {
                        e.printStackTrace();
                    }

                    PrefsStore prefs = AppHolder.settings;
                    SettingEntry scaleEntry = prefs.keyMap.get(20);
                    ControlLayout.scale = scaleEntry != null ? prefs.prefs.getFloat(prefs.buildKey(scaleEntry), scaleEntry.floatValue) : 0.0F;
                    SpriteManager overlay = RendererHolder.renderer;
                    ControlLayout.editor = overlay;
                    ARC2 owner = ControlLayout.activity;
                    ViewGroup container = ControlLayout.overlayLayout;
                    Resources resources = owner.getResources();
                    RelativeLayout.LayoutParams overlayParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
                    overlay.surface = new RenderView(owner, overlay.sprites, overlay);
                    container.addView(overlay.surface, overlayParams);
                    overlay.fadeView = new FadeOverlayView(owner);
                    container.addView(overlay.fadeView, overlayParams);
                    overlay.decodeOptions.inScaled = false;
                    overlay.resources = resources;
                    if (overlay.surface != null) {
                        overlay.surface.setOnTouchListener(overlay.slotTable);
                    }

                    overlay.thread = new Thread(overlay.slotTable);
                    overlay.thread.setName("GFXNotificationThread");
                    overlay.thread.start();
                    Choreographer.getInstance().postFrameCallback(overlay.slotTable);
                    ControlLayout.editor.setSurfaceVisibility(8);
                    ControlLayout.editor.setFadeVisible(8, false);

                    // Replace the previous sensor listener with a fresh one.
                    SensorRouter oldRouter = ControlLayout.controller;
                    if (oldRouter != null) {
                        SensorManager oldManager = oldRouter.sensorManager;
                        Sensor oldAccelerometer = oldRouter.accelerometer;
                        if (oldAccelerometer != null) {
                            oldManager.unregisterListener(oldRouter, oldAccelerometer);
                        }

                        Sensor oldMagnetometer = oldRouter.magnetometer;
                        if (oldMagnetometer != null) {
                            oldManager.unregisterListener(oldRouter, oldMagnetometer);
                        }
                    }

                    SensorRouter router = new SensorRouter();
                    router.sensorManager = null;
                    router.accelerometer = null;
                    router.magnetometer = null;
                    router.accelerometerListener = null;
                    router.magnetometerListener = null;
                    SensorManager sensorManager = (SensorManager) ControlLayout.activity.getSystemService("sensor");
                    router.sensorManager = sensorManager;
                    Sensor accelerometer = router.accelerometer = sensorManager.getDefaultSensor(1);
                    Sensor magnetometer = router.magnetometer = sensorManager.getDefaultSensor(2);
                    sensorManager.registerListener(router, accelerometer, 2);
                    sensorManager.registerListener(router, magnetometer, 2);
                    ControlLayout.controller = router;

                    // Load every sprite sheet as a power-of-two texture.
                    int size = ControlLayout.dragSelection.sprites.size();
                    int index = 0;
                    while (index < size) {
                        Sprite sprite = (Sprite) ControlLayout.dragSelection.sprites.valueAt(index);
                        if (sprite != null) {
                            SpriteManager gfx = ControlLayout.editor;
                            int resourceId = sprite.textureId;
                            int spacingX = sprite.offsetX;
                            int spacingY = sprite.offsetY;
                            int tileWidth = sprite.width;
                            int tileHeight = sprite.height;
                            Texture texture = new Texture();
                            Bitmap bitmap = BitmapFactory.decodeResource(gfx.resources, resourceId, gfx.decodeOptions);
                            if (bitmap != null) {
                                int width = bitmap.getWidth();
                                int height = bitmap.getHeight();
                                if (width <= 0 || height <= 0) {
                                    throw new RuntimeException("Decoded bitmap size is lower or equal zero.");
                                }

                                int potWidth;
                                for (potWidth = 1; potWidth < width; potWidth *= 2) {
                                }

                                int potHeight;
                                for (potHeight = 1; potHeight < height; potHeight *= 2) {
                                }

                                if (width - potWidth == 0 && height - potHeight == 0) {
                                    texture.bitmap = bitmap;
                                } else {
                                    texture.bitmap = Bitmap.createScaledBitmap(bitmap, potWidth, potHeight, true);
                                    bitmap.recycle();
                                }

                                texture.key = resourceId;
                                int[] textureSize = texture.texSize;
                                textureSize[0] = potWidth;
                                textureSize[1] = potHeight;
                                Semaphore lock = Texture.lock;
                                lock.acquireUninterruptibly();
                                if (gfx.surface != null) {
                                    gfx.surface.renderer.loadQueue.add(texture);
                                    gfx.surface.renderer.textureIds.put(resourceId, texture);
                                }

                                int[] tileCount = texture.gridSize;
                                tileCount[0] = (width + spacingX) / (tileWidth + spacingX);
                                tileCount[1] = (height + spacingY) / (tileHeight + spacingY);
                                float[] spacing = texture.uvScale;
                                float widthF = width;
                                spacing[0] = spacingX / widthF;
                                float heightF = height;
                                spacing[1] = spacingY / heightF;
                                float[] tileSize = texture.uvOffset;
                                tileSize[0] = tileWidth / widthF;
                                tileSize[1] = tileHeight / heightF;
                                lock.release();
                            }
                        }

                        index++;
                    }

                    ArrayList properties = ControlLayout.rootItems;
                    properties.add(new Property("size", "1.0"));
                    properties.add(new Property("opacity", Float.toString(0.55F)));
                    LayoutManager layoutManager = new LayoutManager();
                    layoutManager.recentLayouts = null;
                    layoutManager.layouts = null;
                    layoutManager.pendingLayouts = null;
                    layoutManager.currentLayout = null;
                    layoutManager.fallbackLayout = null;
                    layoutManager.linkedLayout = null;
                    layoutManager.previousLayout = null;
                    layoutManager.activity = null;
                    layoutManager.layoutShown = false;
                    layoutManager.showExtras = false;
                    layoutManager.suppressed = false;
                    layoutManager.primaryControls = null;
                    layoutManager.secondaryControls = null;
                    layoutManager.tertiaryControls = null;
                    layoutManager.inputHandler = null;
                    layoutManager.savedStick = new float[2];
                    layoutManager.alternateMode = false;
                    layoutManager.activity = activity;
                    layoutManager.layouts = new ArrayList<>();
                    ArrayList layoutFiles = layoutManager.pendingLayouts = new ArrayList<>();
                    layoutManager.recentLayouts = new ArrayList<>();
                    InputStream layoutStream = layoutManager.openDefaultLayouts();
                    layoutManager.loadLayouts(layoutStream, layoutFiles);
                    try {
                        layoutStream.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }

                    ARC2.layoutManager = layoutManager;
                    ControlLayout desktop = new ControlLayout("Desktop", "none");
                    layoutManager.fallbackLayout = desktop;
                    desktop.gridScale = 1.0F;
                    BaseControl menuItem = desktop.addControl(0.0F, 0.0F, 6, 1);
                    layoutManager.fallbackLayout.addControl(0.0F, 0.0F, 14, 1);
                    layoutManager.primaryControls = (DesktopControlPanel) layoutManager.fallbackLayout.addControl(0.0F, 0.0F, 8, 1);
                    layoutManager.primaryControls.registerItem(0);
                    if (layoutManager.activity.fpsMode) {
                        layoutManager.primaryControls.registerItem(1);
                        layoutManager.primaryControls.registerItem(2);
                        layoutManager.primaryControls.registerItem(4);
                        layoutManager.primaryControls.registerItem(9);
                        layoutManager.primaryControls.registerItem(7);
                        layoutManager.primaryControls.registerItem(8);
                    }

                    layoutManager.primaryControls.setVisible(true);
                    layoutManager.secondaryControls = (DesktopControlPanel) layoutManager.fallbackLayout.addControl(0.0F, 0.0F, 8, 1);
                    layoutManager.secondaryControls.registerItem(1);
                    layoutManager.secondaryControls.registerItem(2);
                    layoutManager.secondaryControls.registerItem(4);
                    layoutManager.secondaryControls.registerItem(7);
                    layoutManager.secondaryControls.registerItem(8);
                    layoutManager.secondaryControls.setVisible(false);
                    layoutManager.tertiaryControls = (DesktopControlPanel) layoutManager.fallbackLayout.addControl(0.0F, 0.0F, 8, 0);
                    layoutManager.tertiaryControls.registerItem(0);
                    layoutManager.tertiaryControls.registerItem(3);
                    layoutManager.tertiaryControls.registerItem(10);
                    layoutManager.tertiaryControls.setVisible(false);
                    layoutManager.inputHandler = (InputHandler) layoutManager.fallbackLayout.addControl(0.03F, 0.0F, 13, 6);
                    try {
                        ((MouseMoveControl) menuItem).holdToDrag = true;
                        ((MouseMoveControl) menuItem).zoomEnabled = true;
                    } catch (ClassCastException e) {
                        // Pass through silently.
                    }

                    layoutManager.inputHandler.setEnabled(false);
                    ARC2.layoutManager.onOrientationChanged(activity.orientation);
                    LayoutManager manager = ARC2.layoutManager;
                    manager.linkedLayout = new ControlLayout("MouseControl", "none");
                    manager.linkedLayout.addControl(0.0F, 0.0F, 6, 1);
                    BaseControl leftButton = manager.linkedLayout.addControl(0.0F, 0.0F, 4, 1);
                    leftButton.setScale(0.6F, true);
                    leftButton.setProperty("OnPress", "LButton");
                    leftButton.setProperty("icon", "" + KeyMapper.toKeyCode(1));
                    BaseControl rightButton = manager.linkedLayout.addControl(0.1F, 0.0F, 4, 1);
                    rightButton.setScale(0.6F, true);
                    rightButton.setProperty("OnPress", "RButton");
                    rightButton.setProperty("icon", "" + KeyMapper.toKeyCode(2));
                    BaseControl wheelDownButton = manager.linkedLayout.addControl(0.0F, 0.0F, 4, 2);
                    wheelDownButton.setScale(0.6F, true);
                    wheelDownButton.setProperty("OnPress", "WheelDown");
                    wheelDownButton.setProperty("icon", "" + KeyMapper.toKeyCode(125));
                    BaseControl middleButton = manager.linkedLayout.addControl(0.1F, 0.0F, 4, 2);
                    middleButton.setScale(0.6F, true);
                    middleButton.setProperty("OnPress", "MButton");
                    middleButton.setProperty("icon", "" + KeyMapper.toKeyCode(4));
                    BaseControl wheelUpButton = manager.linkedLayout.addControl(0.2F, 0.0F, 4, 2);
                    wheelUpButton.setScale(0.6F, true);
                    wheelUpButton.setProperty("OnPress", "WheelUp");
                    wheelUpButton.setProperty("icon", "" + KeyMapper.toKeyCode(124));
                    manager.linkedLayout.addControl(0.0F, 0.0F, 234, 3);
                    manager.linkedLayout.addControl(0.16F, 0.0F, 235, 3);
                    manager.linkedLayout.addControl(0.08F, 0.0F, 238, 3);
                    manager.linkedLayout.addControl(0.0F, 0.0F, 236, 0);
                    manager.linkedLayout.addControl(0.1F, 0.0F, 237, 0);
                    MotionHandler motionHandler = activity.motionHandler = new MotionHandler(activity);
                    SpriteManager gfxOverlay = ControlLayout.editor;
                    synchronized (SpriteManager.lock) {
                        gfxOverlay.helper = motionHandler;
                    }

                    activity.rootLayout.addView(activity.surfaceView, activity.fullScreenParams);
                    View view = new View(activity);
                    activity.rootLayout.addView(view, activity.fullScreenParams);
                    activity.rootLayout.addView(activity.cursorView);
                    float density = activity.density = ControlLayout.activity.getResources().getDisplayMetrics().density;
                    activity.cursorView.setCursorScale(density);
                    activity.cursorView.loadCursorBitmap();
                    activity.cursorView.shouldShow = false;
                    activity.cursorView.active = false;
                    activity.cursorView.applyVisibility();
                    int[] cursorSize = activity.cursorView.bitmapSize;
                    activity.cursorBuffer = new int[cursorSize[0] * cursorSize[1]];
                    activity.infoPopup = (RelativeLayout) activity.getLayoutInflater().inflate(R.layout.info_popup, null);
                    activity.rootLayout.addView(activity.infoPopup, new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT));
                    activity.infoPopup.setVisibility(View.GONE);
                    activity.lowSignalPopup = (RelativeLayout) activity.getLayoutInflater().inflate(R.layout.lowsignal_popup, null);
                    activity.rootLayout.addView(activity.lowSignalPopup, new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT));
                    activity.lowSignalPopup.setVisibility(View.GONE);
                    activity.lowSignalPipPopup = (RelativeLayout) activity.getLayoutInflater().inflate(R.layout.lowsignal_popup_pip, null);
                    activity.rootLayout.addView(activity.lowSignalPipPopup, new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT));
                    activity.lowSignalPipPopup.setVisibility(View.GONE);

                    // Hidden text field that receives soft keyboard input.
                    KeyInputEditText keyInput = new KeyInputEditText(activity);
                    activity.keyInput = keyInput;
                    keyInput.activity = activity;
                    keyInput.keyBytes = new byte[16];
                    keyInput.keyMessage = new DataPacket();
                    keyInput.setOnKeyListener(keyInput);
                    keyInput.lastText = "";

                    for (int i = 0; i < 1000; ++i) {
                        StringBuilder builder = new StringBuilder();
                        keyInput.lastText = UiHelpers.concat(keyInput.lastText, "\u0000", builder);
                    }

                    RelativeLayout.LayoutParams inputParams = new RelativeLayout.LayoutParams(-1, -2);
                    inputParams.leftMargin = -300;
                    inputParams.topMargin = -300;
                    activity.rootLayout.addView(activity.keyInput, inputParams);
                    activity.keyInput.setTextSize(0.0F);
                    activity.keyInput.setAlpha(0.0F);
                    activity.keyInput.setVisibility(View.GONE);
                    activity.keyInput.setWidth(0);
                    activity.keyInput.setHeight(0);
                    // The special keys over the stream: the desktop panel's slot shows and hides them (UiActionTask2 5)
                    TimedButtonController specialKeys = activity.inputTimer = new TimedButtonController();
                    specialKeys.activity = activity;
                    specialKeys.buttonList = new ArrayList();
                    specialKeys.itemList = new ArrayList();
                    specialKeys.overlayView = activity.getLayoutInflater().inflate(R.layout.special_keys, null);
                    RelativeLayout.LayoutParams keysParams = new RelativeLayout.LayoutParams(-1, -2);
                    keysParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
                    activity.rootLayout.addView(specialKeys.overlayView, keysParams);
                    specialKeys.overlayView.setVisibility(View.GONE);
                    int[] keyButtons = {R.id.button_special_keys_esc, R.id.button_special_keys_tab, R.id.button_special_keys_ctrl, R.id.button_special_keys_alt, R.id.button_special_keys_win, R.id.button_special_keys_del};
                    String[] keyNames = {"ESC", "TAB", "CTRL", "ALT", "WIN", "DEL"};
                    for (int i = 0; i < keyButtons.length; ++i) {
                        specialKeys.buttonList.add(new KeyButtonTouchListener(specialKeys, specialKeys.overlayView, keyButtons[i], keyNames[i]));
                    }
                    specialKeys.confirmButton = (Button) specialKeys.overlayView.findViewById(R.id.button_special_keys_keyboard);
                    specialKeys.cancelButton = (Button) specialKeys.overlayView.findViewById(R.id.button_special_keys_close);
                    specialKeys.confirmButton.setOnClickListener(specialKeys);
                    specialKeys.cancelButton.setOnClickListener(specialKeys);
                    (activity.primaryPanel = new TogglePanel()).panelView = specialKeys.overlayView;
                    (activity.secondaryPanel = new TogglePanel()).panelView = specialKeys.overlayView;
                    StreamView audioStream = CanvasHolder.streamView;
                    if (audioStream.audioTrack == null) {
                        try {
                            audioStream.audioTrack = new AudioTrack();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }

                        audioStream.audioOffset = 0;
                        audioStream.audioPos = 0;
                        if (audioStream.audioTrack != null) {
                            audioStream.audioTrack.setStereoVolume(0.0F, 0.0F);
                            audioStream.audioTrack.play();
                        }
                    }
                    // the sound is set up: the general settings show the microphone switch as saved
                    activity.audioReady = true;

                    activity.setContentView(activity.rootLayout, activity.fullScreenParams);
                    SystemUiController systemUi = activity.systemUi;
                    if (!systemUi.initialized) {
                        systemUi.initialize(false);
                    }

                    activity.systemUi.apply(false);
                    if (activity.tickTimer == null) {
                        activity.tickTimer = new Timer();
                        PeriodicUiTask tickTask = new PeriodicUiTask(activity);
                        activity.tickTimer.schedule(tickTask, 1000L, 1000L);
                    }

                    activity.resetSession();
                    InputManager inputManager = (InputManager) activity.getSystemService("input");
                    if (inputManager != null) {
                        int[] inputDeviceIds = inputManager.getInputDeviceIds();
                        inputManager.registerInputDeviceListener(activity, null);
                        activity.touchDevices.clear();
                        int length = inputDeviceIds.length;

                        for (int i = 0; i < inputDeviceIds.length; ++i) {
                            InputDevice inputDevice = inputManager.getInputDevice(inputDeviceIds[i]);
                            if (inputDevice != null) {
                                int sources = inputDevice.getSources();
                                inputDevice.getName();
                                if ((sources & 8194) == 8194) {
                                    if (!inputDevice.getName().matches(".*mhl.*") && !inputDevice.getName().matches("input_mt_wrapper")) {
                                        activity.touchDevices.append(inputDevice.getId(), inputDevice.getName());
                                    } else {
                                        activity.ignoredTouchDevices.append(inputDevice.getId(), inputDevice.getName());
                                    }
                                }

                                if ((sources & 257) == 257 && !inputDevice.isVirtual() && inputDevice.getKeyboardType() == 2) {
                                    activity.hasHardwareKeyboard = true;
                                }
                            }
                        }
                    }

                    activity.inputIdleThread = new InputIdleThread(activity);
                    activity.inputIdleThread.start();
                    PageManager screenManager = PageManager.getInstance();
                    screenManager.initPages(activity, activity.rootLayout);
                    activity.screens.clear();
                    activity.screens.add(PageManager.findPage(ScreenType.LOGIN));
                    activity.screens.add(PageManager.findPage(ScreenType.PCLIST));
                    activity.screens.add(PageManager.findPage(ScreenType.LAYOUT_SELECTION));
                    activity.screens.add(PageManager.findPage(ScreenType.LAYOUT_EDITOR));
                    activity.screens.add(PageManager.findPage(ScreenType.AVSETTINGS));
                    activity.screens.add(PageManager.findPage(ScreenType.GENERAL_SETTINGS));
                    activity.screens.add(PageManager.findPage(ScreenType.INFO));
                    activity.screens.add(PageManager.findPage(ScreenType.FAVORITES));
                    activity.screens.add(PageManager.findPage(ScreenType.WEB_BROWSER));
                    activity.screens.add(PageManager.findPage(ScreenType.RECONNECT));
                    LayoutRefresher refresher = LayoutRefresher.getInstance();
                    ViewGroup root = activity.rootLayout;
                    String clientId = PrefsStore.defaultLanguage;
                    String version = activity.getResources().getString(R.string.version);
                    refresher.activity = activity;
                    refresher.statusText = clientId;
                    refresher.infoText = version.replace(".", "");
                    root.addView(refresher.panel = KeyMapper.inflateLayout(refresher.activity, R.layout.message_popup), new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT));
                    TextView timeView = (TextView) refresher.panel.findViewById(R.id.textView_message_popup_time);
                    TextView messageView = (TextView) refresher.panel.findViewById(R.id.textView_message_popup);
                    refresher.closeButton = (ImageView) refresher.panel.findViewById(R.id.imageView_message_popup_close);
                    refresher.closeButton.setOnClickListener(refresher);
                    refresher.panel.setVisibility(View.GONE);
                    DisconnectPanel disconnectPanel = DisconnectPanel.getInstance();
                    disconnectPanel.activity = activity;
                    disconnectPanel.panel = activity.getLayoutInflater().inflate(R.layout.admin_no_control_popup, null);
                    RelativeLayout.LayoutParams panelParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
                    disconnectPanel.activity.rootLayout.addView(disconnectPanel.panel, panelParams);
                    disconnectPanel.disconnectButton = (Button) disconnectPanel.panel.findViewById(R.id.button_admin_no_control_disconnect);
                    disconnectPanel.panel.setVisibility(View.GONE);
                    disconnectPanel.visible = false;
                    ErrorOverlay videoErrorPanel = ErrorOverlay.getInstance();
                    videoErrorPanel.activity = activity;
                    videoErrorPanel.panelView = activity.getLayoutInflater().inflate(R.layout.video_error_popup, null);
                    RelativeLayout.LayoutParams errorParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
                    videoErrorPanel.activity.rootLayout.addView(videoErrorPanel.panelView, errorParams);
                    videoErrorPanel.escapeButton = (Button) videoErrorPanel.panelView.findViewById(R.id.button_video_error_escape);
                    videoErrorPanel.altF4Button = (Button) videoErrorPanel.panelView.findViewById(R.id.button_video_error_alt_f4);
                    videoErrorPanel.altTabButton = (Button) videoErrorPanel.panelView.findViewById(R.id.button_video_error_alt_tab);
                    videoErrorPanel.lockPcButton = (Button) videoErrorPanel.panelView.findViewById(R.id.button_video_error_lock_pc);
                    videoErrorPanel.disconnectButton = (Button) videoErrorPanel.panelView.findViewById(R.id.button_video_error_disconnect);
                    videoErrorPanel.tryCompatButton = (Button) videoErrorPanel.panelView.findViewById(R.id.button_video_error_try_compat_mode);
                    videoErrorPanel.keyBuffer = new int[]{-1, -1, -1};
                    videoErrorPanel.panelView.setVisibility(View.GONE);
                    videoErrorPanel.visible = false;
                    if (activity.showTutorial) {
                        AppHolder.settings.setInt(30, 1);
                        PageManager.pausePage(ScreenType.TUTORIAL);
                        activity.showTutorial = false;
                    }

                    if (activity.skipIntro) {
                        activity.showStartScreen();
                    } else {
                        PageManager.pausePage(ScreenType.INIT);
                        (new Timer()).schedule(new DelayedUiTask(activity, 1), 1500L);
                    }

                    activity.startTime = System.currentTimeMillis();
                    new RenderLock(activity, 1).start();
                    activity.initialized = true;
                }
                break;
            }
            case 15:
                ((UiActionTask) this.c).activity.refreshUi();
                break;
            case 16:
                ((UiActionTask) this.c).activity.updateOverlay();
                break;
            case 17:
                ((UiActionTask) this.c).activity.getClass();
                break;
            case 18:
                if (PageManager.findPage(ScreenType.PCLIST) != null) {
                    ((PcListFragment) PageManager.findPage(ScreenType.PCLIST)).updateDevices((ArrayList) this.c);
                }
                break;
            case 19: {
                ARC2 activity = ((MotionHandler) this.c).activity;
                activity.cursorView.updateCursorPosition(true);
                activity.cursorView.applyVisibility();
                break;
            }
            case 20:
                this.a();
                break;
            case 21: {
                ((RenderLock) this.c).activity.viewport.paused = false;
                StreamView streamView = CanvasHolder.streamView;
                streamView.dispatchUiState(0, false);
                streamView.resetZoomState(true);
                break;
            }
            case 22:
                for (int i = 0; i < 256; i++) {
                    ControlLayout.frameLock.sendKey(i, false);
                }

                ((TimedButtonController) this.c).overlayView.setVisibility(View.GONE);
                break;
            case 23:
                this.c();
                break;
            case 24:
                this.b();
                break;
            case 25:
                this.d();
                break;
            case 26:
                this.e();
                break;
            case 27:
                this.g();
                break;
            case 28:
                this.f();
                break;
            default: {
                // Press each key of the list until the -1 terminator.
                int[] keys = (int[]) this.c;
                for (int i = 0; i < keys.length; ++i) {
                    int key = keys[i];
                    if (key == -1) {
                        break;
                    }

                    ControlLayout.frameLock.sendKey(key, true);

                    try {
                        Thread.sleep(50L);
                    } catch (InterruptedException e) {
                        // Pass through silently.
                    }
                }

                new Timer().schedule(new CheckTask(6, this), 30L);
                break;
            }
        }
    }
}
