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
import androidx.fragment.app.i0_2;
import androidx.fragment.app.o_2;
import androidx.fragment.app.u0_2;

import com.rennezo.nativeaudio.AudioTrack;
import com.rennezo.alrevel.ARC2;
import com.rennezo.alrevel.R;

import d.j_2;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Timer;
import java.util.WeakHashMap;
import java.util.concurrent.Semaphore;

import app.relay.DataPacket;
import relay.RelayService;

import touch.GfxHintView;
import touch.GfxOverlay;
import touch.GfxOverlayHolder;
import touch.GfxView;
import app.touch.Texture;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import remote.ActivityTask;
import app.remote.AppHolder;
import remote.BaseControlHolder;
import remote.ButtonPanel;
import app.remote.CheckTask;
import app.remote.CrashReporter;
import app.remote.DelayedUiTask;
import app.remote.DisconnectPanel;
import app.remote.InputIdleThread;
import app.remote.KeyButtonTouchListener;
import remote.KeyGroup;
import app.remote.KeyInputEditText;
import remote.KeyPanel;
import app.remote.LayoutManager;
import app.remote.MotionHandler;
import remote.PrefEntry;
import app.remote.PrefsStore;
import remote.RelayCanvas;
import remote.RelayListState;
import remote.RelayOption;
import remote.RelayOptionSurface;
import app.remote.RenderLock;
import remote.ReportData;
import remote.SystemUiController;
import remote.UiUtils;
import app.remote.VideoErrorPanel;

import app.dialog.LayoutRefresher;

import controls.ControlButton;
import controls.ControlGroup;
import controls.ControlItem;
import app.controls.ControlLayout;
import controls.ControlStrip;
import app.controls.Property;
import app.controls.SensorRouter;
import app.controls.Sprite;
import controls.TextureCatalog;
import controls.TextureCatalogHolder;

import layouteditor.LayoutInfo;
import app.layouteditor.PcListFragment;
import layouteditor.ScreenManager;
import layouteditor.ScreenType;

import remote.display.CanvasHolder;
import remote.display.DecoderGlobals;
import stream.RenderSizing;
import remote.display.StreamView;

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
        ARC2 activity = ((RelayListState) this.c).activity;
        activity.rotation = activity.windowManager.getDefaultDisplay().getRotation();
        if (ScreenManager.getScreen(ScreenType.INFO) != null) {
            ((LayoutInfo) ScreenManager.getScreen(ScreenType.INFO)).update();
        }

        ARC2 activity1 = ((RelayListState) this.c).activity;
        activity1.frameCounter++;
        if (activity1.frameCounter >= 5) {
            activity1.frameCounter = 0;
        }

        activity1.tickCount++;
        if (activity1.tickCount % 5 == 0) {
            if (ScreenManager.getScreen(ScreenType.PCLIST) != null) {
                PcListFragment dashboard = (PcListFragment) ScreenManager.getScreen(ScreenType.PCLIST);
                Object obj = dashboard.lock;

                synchronized (obj) {
                    if (dashboard.visible && dashboard.pcListView != null && dashboard.pcListView.getAdapter() != null) {
                        BaseAdapter adapter = (BaseAdapter) dashboard.pcListView.getAdapter();
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }

        if (((RelayListState) this.c).activity.tickCount % 30 == 0) {
            if (ScreenManager.getScreen(ScreenType.PCLIST) != null) {
                ((PcListFragment) ScreenManager.getScreen(ScreenType.PCLIST)).refresh();
            }
        }

        ARC2 activity2 = ((RelayListState) this.c).activity;
        if (activity2.pendingReset) {
            activity2.pendingReset = false;
            ((RelayListState) this.c).counter = 3;
        }

        int counter = ((RelayListState) this.c).counter;
        if (counter > 0 && (((RelayListState) this.c).counter = counter - 1) == 0) {
            ((RelayListState) this.c).activity.resetSession();
        }

        activity2 = ((RelayListState) this.c).activity;
        if (activity2.needsRestart) {
            if (!DecoderGlobals.instance.released) {
                activity2.needsRestart = false;
                StreamView streamView = CanvasHolder.instance;
                streamView.stopDecoding();
                ((RelayListState) this.c).activity.reconnectDelay = 0;
                ((RelayListState) this.c).activity.restartStream(true);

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
        synchronized (((KeyGroup) this.c).keyboard.pressedGroups) {
            for (i = 0; i < ((KeyGroup) this.c).keyboard.pressedGroups.size(); i++) {
                for (int j = 0; j < ((KeyGroup) ((KeyGroup) this.c).keyboard.pressedGroups.get(i)).keyCodes.length; j++) {
                    if (((KeyGroup) ((KeyGroup) this.c).keyboard.pressedGroups.get(i)).keyCodes[j] == -1) {
                        break;
                    }

                    ControlLayout.keySender.sendKey(((KeyGroup) ((KeyGroup) this.c).keyboard.pressedGroups.get(i)).keyCodes[j], true);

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
        synchronized (((KeyGroup) ((b) ((CheckTask) this.c).target).c).keyboard.pressedGroups) {
            for (int i = 0; i < ((KeyGroup) ((b) ((CheckTask) this.c).target).c).keyboard.pressedGroups.size(); i++) {
                if (((KeyGroup) ((KeyGroup) ((b) ((CheckTask) this.c).target).c).keyboard.pressedGroups.get(i)).view != null) {
                    ((KeyGroup) ((KeyGroup) ((b) ((CheckTask) this.c).target).c).keyboard.pressedGroups.get(i)).view.setBackgroundResource(R.drawable.keyboard_rect);
                }
            }

            ((KeyGroup) ((b) ((CheckTask) this.c).target).c).keyboard.pressedGroups.clear();
        }
    }

    private final void d() {
        String text = ((ReportData) this.c).report;
        if ("".equals(text)) {
            text = new String("REPORT NOT AVAILABLE");
        }

        ReportData report = (ReportData) this.c;
        RelayService.sendReport(report.context, report.address, report.subject, report.body, report.attachment, text);
    }

    private final void e() {
        for (int i = 0; i < 256; i++) {
            ControlLayout.keySender.sendKey(i, false);
        }

        ((ButtonPanel) this.c).panel.setVisibility(8);
    }

    private final void f() {
        int i;
        synchronized (((KeyButtonTouchListener) this.c).keyboard.pressedButtons) {
            for (i = 0; i < ((KeyButtonTouchListener) this.c).keyboard.pressedButtons.size(); i++) {
                for (int j = 0; j < ((KeyButtonTouchListener) ((KeyButtonTouchListener) this.c).keyboard.pressedButtons.get(i)).keyCodes.length; j++) {
                    if (((KeyButtonTouchListener) ((KeyButtonTouchListener) this.c).keyboard.pressedButtons.get(i)).keyCodes[j] == -1) {
                        break;
                    }

                    ControlLayout.keySender.sendKey(((KeyButtonTouchListener) ((KeyButtonTouchListener) this.c).keyboard.pressedButtons.get(i)).keyCodes[j], true);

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
        synchronized (((KeyButtonTouchListener) ((b) ((CheckTask) this.c).target).c).keyboard.pressedButtons) {
            for (int i = 0; i < ((KeyButtonTouchListener) ((b) ((CheckTask) this.c).target).c).keyboard.pressedButtons.size(); i++) {
                if (((KeyButtonTouchListener) ((KeyButtonTouchListener) ((b) ((CheckTask) this.c).target).c).keyboard.pressedButtons.get(i)).view != null) {
                    ((KeyButtonTouchListener) ((KeyButtonTouchListener) ((b) ((CheckTask) this.c).target).c).keyboard.pressedButtons.get(i)).view.setBackgroundResource(R.drawable.keyboard_rect);
                }
            }

            ((KeyButtonTouchListener) ((b) ((CheckTask) this.c).target).c).keyboard.pressedButtons.clear();
        }
    }

    @Override
    public final void run() {
        switch (this.b) {
            case 0:
                try {
                    f_2.c((j_2) this.c);
                } catch (IllegalStateException e) {
                    if (!TextUtils.equals(e.getMessage(), "Can not perform this action after onSaveInstanceState")) {
                        throw e;
                    }
                }
                break;
            case 1: {
                androidx.fragment.app.f_2 onStartTask = (androidx.fragment.app.f_2) this.c;
                onStartTask.a.endViewTransition(onStartTask.b);
                onStartTask.c.d();
                break;
            }
            case 2: {
                o_2 dismissDialogTask = (o_2) this.c;
                dismissDialogTask.T.onDismiss(dismissDialogTask.b0);
                break;
            }
            case 3: {
                i0_2 fragmentManager = (i0_2) this.c;
                fragmentManager.x(true);
                break;
            }
            case 4: {
                f.e_2 drawable = (f.e_2) this.c;
                drawable.a(true);
                drawable.invalidateSelf();
                break;
            }
            case 5: {
                View view = (View) this.c;
                InputMethodManager inputMethodManager = (InputMethodManager) view.getContext().getSystemService("input_method");
                inputMethodManager.showSoftInput(view, 0);
                break;
            }
            case 6: {
                j0.c_2 helper = (j0.c_2) this.c;
                k.c1_2 target = helper.d;
                j0.a_2 scroller = helper.b;
                if (helper.p) {
                    if (helper.n) {
                        helper.n = false;
                        helper.b.e = AnimationUtils.currentAnimationTimeMillis();
                        helper.b.g = -1L;
                        helper.b.f = helper.b.e;
                        scroller.h = 0.5F;
                    }

                    if ((scroller.g <= 0L || AnimationUtils.currentAnimationTimeMillis() <= scroller.g + scroller.i) && helper.e()) {
                        if (helper.o) {
                            helper.o = false;
                            long uptimeMillis = SystemClock.uptimeMillis();
                            MotionEvent cancelEvent = MotionEvent.obtain(uptimeMillis, uptimeMillis, 3, 0.0F, 0.0F, 0);
                            target.onTouchEvent(cancelEvent);
                            cancelEvent.recycle();
                        }

                        if (scroller.f == 0L) {
                            throw new RuntimeException("Cannot compute scroll delta before calling start()");
                        }

                        long now = AnimationUtils.currentAnimationTimeMillis();
                        float value = scroller.a(now);
                        float fourValue = 4.0F * value;
                        long elapsed = now - scroller.f;
                        scroller.f = now;
                        float delta = (float) elapsed * (-4.0F * value * value + fourValue);
                        int scrollBy = (int) (delta * scroller.d);
                        helper.r.scrollListBy(scrollBy);
                        WeakHashMap animatorMap = g0.s_2.a;
                        target.postOnAnimation(this);
                    } else {
                        helper.p = false;
                    }
                }
                break;
            }
            case 7: {
                k.c1_2 listView = (k.c1_2) this.c;
                listView.n = null;
                listView.drawableStateChanged();
                break;
            }
            case 8: {
                ActionMenuView menuView = ((Toolbar) this.c).b_2;
                if (menuView != null) {
                    k.j_2 presenter = menuView.u;
                    if (presenter != null) {
                        presenter.l();
                    }
                }
                break;
            }
            case 9:
                ((m0.e_2) this.c).n(0);
                break;
            case 10: {
                // Output loop of the video decoder.
                VideoCodec codec = (VideoCodec) this.c;
                System.nanoTime();
                codec.lastFrameTime = 0L;
                Thread.currentThread().setPriority(10);

                while (codec.running) {
                    StreamView streamView = codec.streamView;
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
                            streamView.renderFrame(codec.width, codec.height, info.presentationTimeUs);
                            codec.codec.releaseOutputBuffer(index, codec.skipFrames == 0 && codec.surface != null);
                            if (codec.skipFrames > 0) {
                                --codec.skipFrames;
                            }

                            long elapsed = System.nanoTime() - start;
                            if (elapsed > codec.maxRenderTime) {
                                codec.maxRenderTime = elapsed;
                            }
                        } else {
                            long start = System.nanoTime();
                            streamView.renderFrame(codec.width, codec.height, info.presentationTimeUs);
                            codec.codec.releaseOutputBuffer(index, codec.skipFrames == 0 && codec.surface != null);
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
                ((ActivityTask) this.c).activity.getClass();
                break;
            case 12:
                ((ActivityTask) this.c).activity.surfaceView.requestLayout();
                break;
            case 13:
                ((DelayedUiTask) this.c).activity.infoPopup.setVisibility(8);
                break;
            case 14: {
                // One-time setup of the activity's views, controls and input devices.
                ARC2 activity = ((BaseControlHolder) this.c).activity;
                if (!activity.initialized) {
                    DisplayMetrics displayMetrics = activity.getResources().getDisplayMetrics();
                    int widthPixels = displayMetrics.widthPixels;
                    int heightPixels = displayMetrics.heightPixels;
                    if ((widthPixels > heightPixels ? heightPixels : widthPixels) < 480) {
                        PrefsStore.screenSize = 480;
                    }

                    if (activity.crashHandler == null) {
                        Thread.getDefaultUncaughtExceptionHandler();
                        CrashReporter crashReporter = new CrashReporter(activity);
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
                    activity.surfaceView = new RelayOptionSurface(activity, activity);
                    activity.surfaceView.getHolder().addCallback(activity);
                    activity.surfaceView.setBackgroundColor(0);
                    StreamView streamView = CanvasHolder.instance;
                    streamView.activity = activity;
                    streamView.remoteSurface = activity.surfaceView;
                    RenderSizing sizing = streamView.sizing;
                    sizing.frameWidth = -1;
                    sizing.frameHeight = -1;
                    sizing.offsetX = 0;
                    sizing.offsetY = 0;
                    sizing.scaleX = 1.0F;
                    sizing.scaleY = 1.0F;
                    sizing.zoomX = 1.0F;
                    sizing.zoomY = 1.0F;
                    sizing.viewSize[0] = 0;
                    sizing.viewSize[1] = 0;
                    sizing.stretched = false;
                    sizing.centered = false;
                    sizing.hotspot[0] = 0;
                    sizing.hotspot[1] = 0;
                    sizing.cursorChanged = false;

                    for (int i = 0; i < sizing.cursorPixels.length; ++i) {
                        sizing.cursorPixels[i] = 0;
                    }

                    for (int i = 0; i < sizing.cursorMask.length; ++i) {
                        sizing.cursorMask[i] = 0;
                    }

                    for (int i = 0; i < sizing.cursorColors.length; ++i) {
                        sizing.cursorColors[i] = 0;
                    }

                    sizing.cursorScale = 1.0F;
                    sizing.cursorVisible = false;
                    sizing.cursorX = -1;
                    sizing.cursorY = -1;
                    sizing.orientation = 0;
                    sizing.lastPosition[0] = 0;
                    sizing.lastPosition[1] = 0;
                    sizing.suspended = false;
                    sizing.rotated = false;
                    sizing.mirrored = false;
                    sizing.flipped = false;
                    streamView.sizing.orientation = activity.getResources().getConfiguration().orientation;
                    RenderSizing renderSizing = activity.renderSizing;
                    activity.canvas = new RelayCanvas(activity, renderSizing.cursorWidth, renderSizing.cursorHeight, renderSizing.cursorPixels);
                    activity.fullScreenParams = new RelativeLayout.LayoutParams(-1, -1);
                    RelativeLayout rootLayout = activity.rootLayout;
                    ControlLayout.activity = activity;
                    ControlLayout.keySender = RelayOption.instance;
                    ControlLayout.container = rootLayout;
                    ControlLayout.editMode = false;
                    ControlLayout.globalScale = 1.0F;
                    TextureCatalog catalog = TextureCatalogHolder.instance;
                    ControlLayout.textureCatalog = catalog;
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

                    PrefsStore prefs = AppHolder.prefs;
                    PrefEntry scaleEntry = (PrefEntry) prefs.entries.get(20);
                    ControlLayout.globalScale = scaleEntry != null ? prefs.preferences.getFloat(prefs.keyOf(scaleEntry), scaleEntry.defaultValue) : 0.0F;
                    GfxOverlay overlay = GfxOverlayHolder.instance;
                    ControlLayout.overlay = overlay;
                    ARC2 owner = ControlLayout.activity;
                    ViewGroup container = ControlLayout.container;
                    Resources resources = owner.getResources();
                    RelativeLayout.LayoutParams overlayParams = new RelativeLayout.LayoutParams(-1, -1);
                    overlay.gfxView = new GfxView(owner, overlay.textureStore, overlay);
                    container.addView(overlay.gfxView, overlayParams);
                    overlay.hintView = new GfxHintView(owner);
                    container.addView(overlay.hintView, overlayParams);
                    overlay.bitmapOptions.inScaled = false;
                    overlay.resources = resources;
                    if (overlay.gfxView != null) {
                        overlay.gfxView.setOnTouchListener(overlay.eventHandler);
                    }

                    overlay.notificationThread = new Thread(overlay.eventHandler);
                    overlay.notificationThread.setName("GFXNotificationThread");
                    overlay.notificationThread.start();
                    Choreographer.getInstance().postFrameCallback(overlay.eventHandler);
                    ControlLayout.overlay.setOverlayVisibility(8);
                    ControlLayout.overlay.setLayerVisible(8, false);

                    // Replace the previous sensor listener with a fresh one.
                    SensorRouter oldRouter = ControlLayout.sensorRouter;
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
                    router.accelValues = null;
                    router.magneticValues = null;
                    SensorManager sensorManager = (SensorManager) ControlLayout.activity.getSystemService("sensor");
                    router.sensorManager = sensorManager;
                    Sensor accelerometer = router.accelerometer = sensorManager.getDefaultSensor(1);
                    Sensor magnetometer = router.magnetometer = sensorManager.getDefaultSensor(2);
                    sensorManager.registerListener(router, accelerometer, 2);
                    sensorManager.registerListener(router, magnetometer, 2);
                    ControlLayout.sensorRouter = router;

                    // Load every sprite sheet as a power-of-two texture.
                    int size = ControlLayout.textureCatalog.sprites.size();
                    int index = 0;
                    while (index < size) {
                        Sprite sprite = (Sprite) ControlLayout.textureCatalog.sprites.valueAt(index);
                        if (sprite != null) {
                            GfxOverlay gfx = ControlLayout.overlay;
                            int resourceId = sprite.resourceId;
                            int spacingX = sprite.spacingX;
                            int spacingY = sprite.spacingY;
                            int tileWidth = sprite.tileWidth;
                            int tileHeight = sprite.tileHeight;
                            Texture texture = new Texture();
                            Bitmap bitmap = BitmapFactory.decodeResource(gfx.resources, resourceId, gfx.bitmapOptions);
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

                                texture.resourceId = resourceId;
                                int[] textureSize = texture.size;
                                textureSize[0] = potWidth;
                                textureSize[1] = potHeight;
                                Semaphore lock = Texture.lock;
                                lock.acquireUninterruptibly();
                                if (gfx.gfxView != null) {
                                    gfx.gfxView.textureStore.textures.add(texture);
                                    gfx.gfxView.textureStore.texturesById.put(resourceId, texture);
                                }

                                int[] tileCount = texture.tileCount;
                                tileCount[0] = (width + spacingX) / (tileWidth + spacingX);
                                tileCount[1] = (height + spacingY) / (tileHeight + spacingY);
                                float[] spacing = texture.spacing;
                                float widthF = width;
                                spacing[0] = spacingX / widthF;
                                float heightF = height;
                                spacing[1] = spacingY / heightF;
                                float[] tileSize = texture.tileSize;
                                tileSize[0] = tileWidth / widthF;
                                tileSize[1] = tileHeight / heightF;
                                lock.release();
                            }
                        }

                        index++;
                    }

                    ArrayList properties = ControlLayout.properties;
                    properties.add(new Property("size", "1.0"));
                    properties.add(new Property("opacity", Float.toString(0.55F)));
                    LayoutManager layoutManager = new LayoutManager();
                    layoutManager.layouts = null;
                    layoutManager.layoutFiles = null;
                    layoutManager.customLayouts = null;
                    layoutManager.activeLayout = null;
                    layoutManager.desktopLayout = null;
                    layoutManager.mouseLayout = null;
                    layoutManager.editedLayout = null;
                    layoutManager.activity = null;
                    layoutManager.loaded = false;
                    layoutManager.modified = false;
                    layoutManager.editing = false;
                    layoutManager.primaryGroup = null;
                    layoutManager.secondaryGroup = null;
                    layoutManager.tertiaryGroup = null;
                    layoutManager.controlStrip = null;
                    layoutManager.touchPoint = new float[2];
                    layoutManager.dragging = false;
                    layoutManager.activity = activity;
                    layoutManager.layouts = new ArrayList<>();
                    ArrayList layoutFiles = layoutManager.layoutFiles = new ArrayList<>();
                    layoutManager.customLayouts = new ArrayList<>();
                    InputStream layoutStream = layoutManager.openLayoutStream();
                    layoutManager.parseLayouts(layoutStream, layoutFiles);
                    try {
                        layoutStream.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }

                    ARC2.layoutManager = layoutManager;
                    ControlLayout desktop = new ControlLayout("Desktop", "none");
                    layoutManager.desktopLayout = desktop;
                    desktop.scale = 1.0F;
                    ControlItem menuItem = desktop.addControl(0.0F, 0.0F, 6, 1);
                    layoutManager.desktopLayout.addControl(0.0F, 0.0F, 14, 1);
                    layoutManager.primaryGroup = (ControlGroup) layoutManager.desktopLayout.addControl(0.0F, 0.0F, 8, 1);
                    layoutManager.primaryGroup.addButton(0);
                    if (layoutManager.activity.extendedKeys) {
                        layoutManager.primaryGroup.addButton(1);
                        layoutManager.primaryGroup.addButton(2);
                        layoutManager.primaryGroup.addButton(4);
                        layoutManager.primaryGroup.addButton(9);
                        layoutManager.primaryGroup.addButton(7);
                        layoutManager.primaryGroup.addButton(8);
                    }

                    layoutManager.primaryGroup.setGroupVisible(true);
                    layoutManager.secondaryGroup = (ControlGroup) layoutManager.desktopLayout.addControl(0.0F, 0.0F, 8, 1);
                    layoutManager.secondaryGroup.addButton(1);
                    layoutManager.secondaryGroup.addButton(2);
                    layoutManager.secondaryGroup.addButton(4);
                    layoutManager.secondaryGroup.addButton(7);
                    layoutManager.secondaryGroup.addButton(8);
                    layoutManager.secondaryGroup.setGroupVisible(false);
                    layoutManager.tertiaryGroup = (ControlGroup) layoutManager.desktopLayout.addControl(0.0F, 0.0F, 8, 0);
                    layoutManager.tertiaryGroup.addButton(0);
                    layoutManager.tertiaryGroup.addButton(3);
                    layoutManager.tertiaryGroup.addButton(10);
                    layoutManager.tertiaryGroup.setGroupVisible(false);
                    layoutManager.controlStrip = (ControlStrip) layoutManager.desktopLayout.addControl(0.03F, 0.0F, 13, 6);
                    try {
                        ((ControlButton) menuItem).alwaysVisible = true;
                        ((ControlButton) menuItem).fixedPosition = true;
                    } catch (ClassCastException e) {
                        // Pass through silently.
                    }

                    layoutManager.controlStrip.setStripVisible(false);
                    ARC2.layoutManager.setOrientation(activity.orientation);
                    LayoutManager manager = ARC2.layoutManager;
                    manager.mouseLayout = new ControlLayout("MouseControl", "none");
                    manager.mouseLayout.addControl(0.0F, 0.0F, 6, 1);
                    ControlItem leftButton = manager.mouseLayout.addControl(0.0F, 0.0F, 4, 1);
                    leftButton.setScale(0.6F, true);
                    leftButton.setProperty("OnPress", "LButton");
                    leftButton.setProperty("icon", "" + UiUtils.iconFor(1));
                    ControlItem rightButton = manager.mouseLayout.addControl(0.1F, 0.0F, 4, 1);
                    rightButton.setScale(0.6F, true);
                    rightButton.setProperty("OnPress", "RButton");
                    rightButton.setProperty("icon", "" + UiUtils.iconFor(2));
                    ControlItem wheelDownButton = manager.mouseLayout.addControl(0.0F, 0.0F, 4, 2);
                    wheelDownButton.setScale(0.6F, true);
                    wheelDownButton.setProperty("OnPress", "WheelDown");
                    wheelDownButton.setProperty("icon", "" + UiUtils.iconFor(125));
                    ControlItem middleButton = manager.mouseLayout.addControl(0.1F, 0.0F, 4, 2);
                    middleButton.setScale(0.6F, true);
                    middleButton.setProperty("OnPress", "MButton");
                    middleButton.setProperty("icon", "" + UiUtils.iconFor(4));
                    ControlItem wheelUpButton = manager.mouseLayout.addControl(0.2F, 0.0F, 4, 2);
                    wheelUpButton.setScale(0.6F, true);
                    wheelUpButton.setProperty("OnPress", "WheelUp");
                    wheelUpButton.setProperty("icon", "" + UiUtils.iconFor(124));
                    manager.mouseLayout.addControl(0.0F, 0.0F, 234, 3);
                    manager.mouseLayout.addControl(0.16F, 0.0F, 235, 3);
                    manager.mouseLayout.addControl(0.08F, 0.0F, 238, 3);
                    manager.mouseLayout.addControl(0.0F, 0.0F, 236, 0);
                    manager.mouseLayout.addControl(0.1F, 0.0F, 237, 0);
                    MotionHandler motionHandler = activity.motionHandler = new MotionHandler(activity);
                    GfxOverlay gfxOverlay = ControlLayout.overlay;
                    synchronized (GfxOverlay.lock) {
                        gfxOverlay.motionListener = motionHandler;
                    }

                    activity.rootLayout.addView(activity.surfaceView, activity.fullScreenParams);
                    View view = new View(activity);
                    activity.rootLayout.addView(view, activity.fullScreenParams);
                    activity.rootLayout.addView(activity.canvas);
                    float density = activity.density = ControlLayout.activity.getResources().getDisplayMetrics().density;
                    activity.canvas.setCursorScale(density);
                    activity.canvas.reset();
                    activity.canvas.cursorVisible = false;
                    activity.canvas.pressed = false;
                    activity.canvas.redraw();
                    int[] cursorSize = activity.canvas.cursorSize;
                    activity.cursorBuffer = new int[cursorSize[0] * cursorSize[1]];
                    activity.infoPopup = (RelativeLayout) activity.getLayoutInflater().inflate(R.layout.info_popup, null);
                    activity.rootLayout.addView(activity.infoPopup, new RelativeLayout.LayoutParams(-1, -1));
                    activity.infoPopup.setVisibility(8);
                    activity.lowSignalPopup = (RelativeLayout) activity.getLayoutInflater().inflate(R.layout.lowsignal_popup, null);
                    activity.rootLayout.addView(activity.lowSignalPopup, new RelativeLayout.LayoutParams(-1, -1));
                    activity.lowSignalPopup.setVisibility(8);
                    activity.lowSignalPipPopup = (RelativeLayout) activity.getLayoutInflater().inflate(R.layout.lowsignal_popup_pip, null);
                    activity.rootLayout.addView(activity.lowSignalPipPopup, new RelativeLayout.LayoutParams(-1, -1));
                    activity.lowSignalPipPopup.setVisibility(8);

                    // Hidden text field that receives soft keyboard input.
                    KeyInputEditText keyInput = new KeyInputEditText(activity);
                    activity.keyInput = keyInput;
                    keyInput.activity = activity;
                    keyInput.buffer = new byte[16];
                    keyInput.packet = new DataPacket();
                    keyInput.setOnKeyListener(keyInput);
                    keyInput.filler = "";

                    for (int i = 0; i < 1000; ++i) {
                        StringBuilder builder = new StringBuilder();
                        keyInput.filler = u0_2.j(keyInput.filler, "\u0000", builder);
                    }

                    RelativeLayout.LayoutParams inputParams = new RelativeLayout.LayoutParams(-1, -2);
                    inputParams.leftMargin = -300;
                    inputParams.topMargin = -300;
                    activity.rootLayout.addView(activity.keyInput, inputParams);
                    activity.keyInput.setTextSize(0.0F);
                    activity.keyInput.setAlpha(0.0F);
                    activity.keyInput.setVisibility(8);
                    activity.keyInput.setWidth(0);
                    activity.keyInput.setHeight(0);
                    StreamView audioStream = CanvasHolder.instance;
                    if (audioStream.audioTrack == null) {
                        try {
                            audioStream.audioTrack = new AudioTrack();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }

                        audioStream.audioOffset = 0;
                        audioStream.audioLength = 0;
                        audioStream.audioTrack.setStereoVolume(0.0F, 0.0F);
                        audioStream.audioTrack.play();
                    }

                    activity.setContentView(activity.rootLayout, activity.fullScreenParams);
                    SystemUiController systemUi = activity.systemUi;
                    if (!systemUi.initialized) {
                        systemUi.initialize(false);
                    }

                    activity.systemUi.apply(false);
                    if (activity.tickTimer == null) {
                        activity.tickTimer = new Timer();
                        RelayListState tickTask = new RelayListState(activity);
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
                    ScreenManager screenManager = ScreenManager.getInstance();
                    screenManager.init(activity, activity.rootLayout);
                    activity.screens.clear();
                    activity.screens.add(ScreenManager.getScreen(ScreenType.LOGIN));
                    activity.screens.add(ScreenManager.getScreen(ScreenType.PCLIST));
                    activity.screens.add(ScreenManager.getScreen(ScreenType.LAYOUT_SELECTION));
                    activity.screens.add(ScreenManager.getScreen(ScreenType.LAYOUT_EDITOR));
                    activity.screens.add(ScreenManager.getScreen(ScreenType.AVSETTINGS));
                    activity.screens.add(ScreenManager.getScreen(ScreenType.GENERAL_SETTINGS));
                    activity.screens.add(ScreenManager.getScreen(ScreenType.INFO));
                    activity.screens.add(ScreenManager.getScreen(ScreenType.FAVORITES));
                    activity.screens.add(ScreenManager.getScreen(ScreenType.WEB_BROWSER));
                    activity.screens.add(ScreenManager.getScreen(ScreenType.RECONNECT));
                    LayoutRefresher refresher = LayoutRefresher.getInstance();
                    ViewGroup root = activity.rootLayout;
                    String clientId = PrefsStore.clientId;
                    String version = activity.getResources().getString(R.string.version);
                    refresher.activity = activity;
                    refresher.clientId = clientId;
                    refresher.version = version.replace(".", "");
                    root.addView(refresher.popupView = UiUtils.inflate(refresher.activity, R.layout.message_popup), new RelativeLayout.LayoutParams(-1, -1));
                    TextView timeView = (TextView) refresher.popupView.findViewById(R.id.textView_message_popup_time);
                    TextView messageView = (TextView) refresher.popupView.findViewById(R.id.textView_message_popup);
                    refresher.closeButton = (ImageView) refresher.popupView.findViewById(R.id.imageView_message_popup_close);
                    refresher.closeButton.setOnClickListener(refresher);
                    refresher.popupView.setVisibility(8);
                    DisconnectPanel disconnectPanel = DisconnectPanel.getInstance();
                    disconnectPanel.activity = activity;
                    disconnectPanel.view = activity.getLayoutInflater().inflate(R.layout.admin_no_control_popup, null);
                    RelativeLayout.LayoutParams panelParams = new RelativeLayout.LayoutParams(-1, -1);
                    disconnectPanel.activity.rootLayout.addView(disconnectPanel.view, panelParams);
                    disconnectPanel.disconnectButton = (Button) disconnectPanel.view.findViewById(R.id.button_admin_no_control_disconnect);
                    disconnectPanel.view.setVisibility(8);
                    disconnectPanel.shown = false;
                    VideoErrorPanel videoErrorPanel = VideoErrorPanel.getInstance();
                    videoErrorPanel.activity = activity;
                    videoErrorPanel.view = activity.getLayoutInflater().inflate(R.layout.video_error_popup, null);
                    RelativeLayout.LayoutParams errorParams = new RelativeLayout.LayoutParams(-1, -1);
                    videoErrorPanel.activity.rootLayout.addView(videoErrorPanel.view, errorParams);
                    videoErrorPanel.escapeButton = (Button) videoErrorPanel.view.findViewById(R.id.button_video_error_escape);
                    videoErrorPanel.altF4Button = (Button) videoErrorPanel.view.findViewById(R.id.button_video_error_alt_f4);
                    videoErrorPanel.altTabButton = (Button) videoErrorPanel.view.findViewById(R.id.button_video_error_alt_tab);
                    videoErrorPanel.lockPcButton = (Button) videoErrorPanel.view.findViewById(R.id.button_video_error_lock_pc);
                    videoErrorPanel.disconnectButton = (Button) videoErrorPanel.view.findViewById(R.id.button_video_error_disconnect);
                    videoErrorPanel.compatModeButton = (Button) videoErrorPanel.view.findViewById(R.id.button_video_error_try_compat_mode);
                    videoErrorPanel.pendingKeys = new int[]{-1, -1, -1};
                    videoErrorPanel.view.setVisibility(8);
                    videoErrorPanel.shown = false;
                    if (activity.showTutorial) {
                        AppHolder.prefs.putInt(30, 1);
                        ScreenManager.show(ScreenType.TUTORIAL);
                        activity.showTutorial = false;
                    }

                    if (activity.skipIntro) {
                        activity.showStartScreen();
                    } else {
                        ScreenManager.show(ScreenType.INIT);
                        (new Timer()).schedule(new DelayedUiTask(activity, 1), 1500L);
                    }

                    activity.startTime = System.currentTimeMillis();
                    new RenderLock(activity, 1).start();
                    activity.initialized = true;
                }
                break;
            }
            case 15:
                ((ActivityTask) this.c).activity.refreshUi();
                break;
            case 16:
                ((ActivityTask) this.c).activity.updateOverlay();
                break;
            case 17:
                ((ActivityTask) this.c).activity.getClass();
                break;
            case 18:
                if (ScreenManager.getScreen(ScreenType.PCLIST) != null) {
                    ((PcListFragment) ScreenManager.getScreen(ScreenType.PCLIST)).setPcList((ArrayList) this.c);
                }
                break;
            case 19: {
                ARC2 activity = ((MotionHandler) this.c).activity;
                activity.canvas.update();
                activity.canvas.redraw();
                break;
            }
            case 20:
                this.a();
                break;
            case 21: {
                ((RenderLock) this.c).activity.renderSizing.suspended = false;
                StreamView streamView = CanvasHolder.instance;
                streamView.setStreamMode(0, false);
                streamView.refresh(true);
                break;
            }
            case 22:
                for (int i = 0; i < 256; i++) {
                    ControlLayout.keySender.sendKey(i, false);
                }

                ((KeyPanel) this.c).panel.setVisibility(8);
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

                    RelayOption.instance.sendKey(key, true);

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
