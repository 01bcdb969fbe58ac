package com.rennezo.alrevel;

import android.app.Activity;
import android.app.PictureInPictureParams;
import android.app.Dialog;
import android.content.pm.PackageManager;
import android.content.Context;
import android.content.res.Configuration;
import android.hardware.input.InputManager;
import android.graphics.Point;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.SparseArray;
import android.view.InputDevice;
import android.view.SurfaceHolder;
import android.view.View;
import android.view.WindowManager;
import android.widget.RelativeLayout;

import java.util.ArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import app.remote.InputSettings;
import app.remote.ShortcutPanel;
import app.remote.TogglePanel;
import app.sheet.MenuDialog;
import java.util.Locale;
import java.util.Timer;

import app.dialog.ViewDismissListener;
import app.layouteditor.PageManager;
import app.layouteditor.Screen;
import app.layouteditor.ScreenType;
import app.remote.StartupTask;
import app.remote.AppHolder;
import app.remote.PrefsStore;
import remote.SystemUiController;
import remote.display.DecoderGlobals;
import remote.display.ViewportState;

/**
 * The launcher Activity. It holds the program's state and starts the tasks that do the work
 * (StartupTask, androidx.activity.b and the Ui* runnables).
 */
public class ARC2 extends Activity implements InputManager.InputDeviceListener, app.remote.SessionCallback, app.remote.SlideMenuCallbacks, video.StreamListener, SurfaceHolder.Callback {
	public String activeConnectionId, language, layoutKey, macOverride, password, pcName, pendingConnectionId, prefillConnectionId, selectedDeviceName, selectedDeviceRegion, sessionId, spacer, username;
	public int activeKeys, activeSwitches, currentFrame, displayCount, frameCount, frameCounter, gamepadCount, imeHeight, lastFrameNo, lastSentFrame, layoutMode, maxFrameRate, navSide, orientation, orientationOffset, pageIndex, panelMode, pendingDisplay, reconnectDelay, refreshRate, rotation, tickCount, touchMode;
	public boolean audioReady, busy, clearAppCache, clientModeEnabled, clientModeFallback, connectCancelled, connected, connecting, cursorCaptured, cursorHidden, decoderFailed, destroyed, detached, dragDisabled, editing, editorActive, extendedKeys, finishing, followCursorMode, forceLandscape, fpsMode, fullVersion, fullscreenLost, fullscreenMode, gameMode, hasFocus, hasHardwareKeyboard, ignoreBack, ignoreTouch, inBackground, inLayoutSelection, inMenu, inSettings, informationEnabled, initialized, inputEnabled, inputLocked, insufficientData, interactive, isTablet, joyconMultiplayer, keepLayoutActive, keysEnabled, launchingApp, legacyInput, legacyMode, loginCancelled, loginPending, mobileAllowed, mouseActive, navBottom, navLeft, navRight, navbarHidden, needsRedraw, needsRestart, newerHost, noCredentials, noRestartDialog, optionEnabled, orientationLocked, overlayAttached, overlayVisible, pcListPending, pendingExit, pendingOrientationChange, pendingRefresh, pendingReset, pendingRestore, pipAllowed, pipEnabled, pipSupported, pointerActive, remoteCursorForced, resetPending, restartDialogDisabled, restartPending, restartRequested, resumed, retrying, revisionChanged, rootReady, screenActive, scrolling, sensorInputEnabled, sessionActive, showControlPanel, showCursor, showKeyboard, showMic, showTutorial, skipIntro, skipLogin, stopped, streamActive, streamStarted, subscriptionExpired, suppressUi, suspended, timerEnabled, tryCompatMode, useMenuController, videoStarted, wasScrolling, wifiAllowed;
	public View contentView, createAccountLayout, editorView, eulaLayout, favoritesLayout, generalSettingsView, layoutView, leftBar, narrowLayout, pcListLayout, reconnectView, rightBar, rootView, selectionView, splashLayout, uiHandler, wideLayout;
	public Context context;
	public long currentTime, lastResizeMs, lastVideoActivityMs, scrollStart, startTime, usedBytes;
	public float cursorBaseScale, density;
	public int[] cursorBuffer, cursorPixels;
	public Runnable cursorUpdater, hideRunnable, pendingRunnable, statusRunnable;
	public Handler delayHandler, handler;
	/** Flags the general settings screen clears when it is shown ([0]). */
	public boolean[] flags = new boolean[1];
	public RelativeLayout.LayoutParams fullScreenParams;
	public SparseArray<String> ignoredTouchDevices, touchDevices;
	public RelativeLayout infoPopup, lowSignalPipPopup, lowSignalPopup, rootLayout;
	public CharSequence inputText;
	public byte[] overlayBuf, statusBytes;
	public Object pendingReconnect, syncLock;
	/** The PC chosen in the PC list (the one to connect and reconnect to). */
	public app.relay.DeviceInfo selectedDevice;
	public Timer tickTimer;
	/** The control layouts (built in the start-up, b.java kind 14). */
	public static app.remote.LayoutManager layoutManager;
	/** Turns touches on the control overlay into the input state and sends it each frame. */
	public app.remote.MotionHandler motionHandler;
	/** The remote cursor drawn over the video. */
	public app.remote.TouchState cursorView;
	/** The video surface; it also takes a captured mouse. */
	public app.remote.PointerSurfaceView surfaceView;
	/** The key panel shown over the stream (special keys). */
	public app.remote.TimedButtonController inputTimer;
	/** The mouse button held by a touch on the stream (not by a control). */
	public app.remote.TouchController touchController = new app.remote.TouchController();
	/** The in-game editing toolbar, while it is shown. */
	public android.app.Dialog editorToolbar;
	/** The hidden field that takes the soft keyboard's input. */
	public app.remote.KeyInputEditText keyInput;
	public app.remote.InputIdleThread inputIdleThread;
	/** The input state last sent and the gamepads' last sent states (MotionHandler compares). */
	public app.relay.FrameEncoder lastFrame = new app.relay.FrameEncoder();
	public app.relay.FrameEncoder[] channelStates = {new app.relay.FrameEncoder(), new app.relay.FrameEncoder(), new app.relay.FrameEncoder(), new app.relay.FrameEncoder()};
	/** Dialogs and sheets open on this activity (showDialog adds, removeDialog drops). */
	public ArrayList<Dialog> openDialogs = new ArrayList<Dialog>();
	/** Touch input state shown by the slide menu; null until a session sets it. */
	public static InputSettings inputSettings = new InputSettings();
	/** Runs the settings screens' sends to the host (UiActionRunnable 28, SendCommandTask) off the UI thread, in order. */
	public static final ExecutorService executor = Executors.newSingleThreadExecutor();
	/** In-session panels toggled by UiActionTask2 kinds 4 and 5; null while none is built. */
	public ShortcutPanel shortcutPanel;
	public TogglePanel primaryPanel, secondaryPanel;
	/** The in-session slide menu (StartupTask kind 0 builds it). */
	public app.remote.SlideMenu slideMenu;
	/** The microphone uplink while voice chat is on (UiActionTask 5 toggles it). */
	public app.remote.AudioEncoderThread voiceChat;
	/** The PC's games and apps for FavoritesScreen (StreamStarter fills it, MultiTypeHolder kind 13). */
	public app.alrevel.support.MultiTypeHolder favoritesData;
	public WindowManager windowManager;
	/** Immersive mode of the window (b.java start-up applies it). */
	public SystemUiController systemUi;
	/** The crash handler installed by the start-up (b.java kind 14). */
	public Thread.UncaughtExceptionHandler crashHandler;
	/** The stream's view state (position, offsets, zoom), shared with remote.display. */
	public ViewportState viewport;
	/** The RSA key progress dialog (StartupTask kind 1; UiActionTask 26 closes it). */
	public ViewDismissListener rsaDialog;
	/** Follows the device's rotation (StartupTask kind 0; null when the sensor can't tell). */
	public app.remote.OrientationController orientationController;
	/** The authorization dialog of StartupTask kind 2. */
	public app.dialog.ProgressDialogHelper progressDialog;
	/** The one status packet, reused for every send (UiActionTask 2). */
	public app.relay.CommandPacket packet = new app.relay.CommandPacket();
	/** Picture-in-picture params, built in StartupTask kind 0. */
	public PictureInPictureParams.Builder pipParams;
	/** The main screens, filled by the start-up (b.java kind 14). */
	public ArrayList<Screen> screens = new ArrayList<Screen>();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		windowManager = getWindowManager();
		handler = new Handler(Looper.getMainLooper());
		delayHandler = new Handler(Looper.getMainLooper());
		skipIntro = getIntent().getBooleanExtra("skipIntro", false);
		// the slide menu lists its Information item (SlideMenu reads this)
		informationEnabled = true;
		touchDevices = new SparseArray<String>();
		ignoredTouchDevices = new SparseArray<String>();
		syncLock = new Object();
		context = this;
		app.core.AppHolder.context = getApplicationContext();
		viewport = DecoderGlobals.viewport;
		systemUi = new SystemUiController(this);
		// the PC list connects as a client: it queues the direct connection and shows the connection dialog
		clientModeEnabled = true;
		// the game controls are on: the full desktop panel, FPS as the default layout, game mode builds its layout (LayoutManager)
		fpsMode = true;
		// reads the settings, builds the screens and posts the rest of the start-up (b kind 14)
		new StartupTask(this, this, 0).run();
	}

	/** SplashScreen.hide() calls this when the INIT splash goes away: the start screen follows. */
	public void onSplashHidden() {
		showStartScreen();
	}

	/**
	 * Resets the session's input state (control layouts and touch controller) on the UI thread;
	 * resetPending stays set until UiActionTask 25 has run.
	 */
	public void resetSession() {
		resetPending = true;
		runOnUiThread(new app.remote.UiActionTask(this, 25));
	}

	/** The one-second tick's restart (b.java 20): StreamStarter sends the session config again and decodes anew. */
	public void restartStream(boolean quiet) {
		new app.remote.StreamStarter(this, this, quiet).start();
	}

	/** The menu button of a control layout (UiActionRunnable 21, 23; b.java 15): the slide menu opens. */
	public void refreshUi() {
		showMenu(true);
	}

	/** After a disconnect (UiActionTask 20 -> b.java 16): the slide menu and the session's popups go away. */
	public void updateOverlay() {
		setMenuVisible(false);
		if (infoPopup != null)
			infoPopup.setVisibility(View.GONE);
		if (lowSignalPopup != null)
			lowSignalPopup.setVisibility(View.GONE);
	}

	/** The video surface exists again (back from the background): a started stream decodes again. */
	@Override
	public void surfaceCreated(SurfaceHolder holder) {
		if (streamStarted)
			remote.display.CanvasHolder.streamView.startDecoding();
	}

	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
	}

	/** Without a surface the decoder has nowhere to draw: it stops until the surface returns. */
	@Override
	public void surfaceDestroyed(SurfaceHolder holder) {
		remote.display.CanvasHolder.streamView.stopDecoding();
	}

	/** WebBrowserScreen's, AvSettingsScreen's and GeneralSettingsMenu's name for showMenu. */
	public void setMenuOpen(boolean animated) {
		showMenu(animated);
	}

	/** Full screen for the stream: the system bars go away (see SystemUiController). */
	public void hideBars() {
		systemUi.apply(false);
	}

	/**
	 * Voice chat and the microphone switch (UiActionTask 5 and 12, GeneralSettingsMenu) rebuild the
	 * picture-in-picture params before they apply them: auto-enter stays off, so only leaving the
	 * app enters picture-in-picture (onUserLeaveHint), and resizing seamless, as StartupTask set them.
	 */
	public void enterPipMode() {
		if (android.os.Build.VERSION.SDK_INT >= 31) {
			app.remote.PipCompat.disableAutoEnter(pipParams);
			app.remote.PipCompat.enableSeamlessResize(pipParams);
		}
	}

	/** Leaving the app while the video runs (StreamView sets pipAllowed) enters picture-in-picture. */
	@Override
	protected void onUserLeaveHint() {
		super.onUserLeaveHint();
		if (pipAllowed)
			enterPictureInPictureMode(pipParams.build());
	}

	/** Debug output of the activity's main state flags (UiActionTask 8 and 14). */
	public void dumpState() {
		android.util.Log.d("ARC2", "initialized=" + initialized + " connected=" + connected + " sessionActive=" + sessionActive
				+ " streamStarted=" + streamStarted + " resumed=" + resumed + " inBackground=" + inBackground
				+ " pipEnabled=" + pipEnabled + " orientation=" + orientation + " rotation=" + rotation);
	}

	/** The first screen after the splash: the login screen. */
	public void showStartScreen() {
		PageManager.pausePage(ScreenType.LOGIN);
	}

	/**
	 * Makes lang ("pt" or the resource form "pt-rBR") the language of the texts: context becomes a
	 * Context whose resources use that locale, and PrefsStore.defaultLanguage holds the tag.
	 */
	public void applyLanguage(String lang) {
		Locale locale;
		if (lang.contains("-r")) {
			String[] parts = lang.split("-r");
			locale = new Locale(parts[0], parts[1]);
		} else {
			locale = new Locale(lang);
		}
		PrefsStore.defaultLanguage = lang;
		language = lang;
		Configuration config = new Configuration(getResources().getConfiguration());
		config.setLocale(locale);
		context = createConfigurationContext(config);
	}

	/** The language picked in the general settings: saved (setting 11) and made the texts' language. */
	public void setLanguage(String lang) {
		AppHolder.settings.setString(lang, 11);
		applyLanguage(lang);
	}

	/**
	 * A touch screen joins touchDevices (or ignoredTouchDevices for MHL and wrapper devices), as
	 * the start-up does for the devices present then.
	 */
	@Override
	public void onInputDeviceAdded(int deviceId) {
		InputManager inputManager = (InputManager) getSystemService("input");
		InputDevice device = inputManager != null ? inputManager.getInputDevice(deviceId) : null;
		if (device == null)
			return;
		if ((device.getSources() & InputDevice.SOURCE_TOUCHSCREEN) == InputDevice.SOURCE_TOUCHSCREEN) {
			if (!device.getName().matches(".*mhl.*") && !device.getName().matches("input_mt_wrapper"))
				touchDevices.append(deviceId, device.getName());
			else
				ignoredTouchDevices.append(deviceId, device.getName());
		}
		if ((device.getSources() & InputDevice.SOURCE_KEYBOARD) == InputDevice.SOURCE_KEYBOARD && !device.isVirtual()
				&& device.getKeyboardType() == InputDevice.KEYBOARD_TYPE_ALPHABETIC)
			hasHardwareKeyboard = true;
	}

	@Override
	public void onInputDeviceRemoved(int deviceId) {
		touchDevices.remove(deviceId);
		ignoredTouchDevices.remove(deviceId);
	}

	@Override
	public void onInputDeviceChanged(int deviceId) {
		onInputDeviceRemoved(deviceId);
		onInputDeviceAdded(deviceId);
	}

	@Override
	protected void onResume() {
		super.onResume();
		resumed = true;
		inBackground = false;
	}

	@Override
	protected void onPause() {
		super.onPause();
		resumed = false;
		inBackground = true;
	}

	@Override
	protected void onStop() {
		super.onStop();
		stopped = true;
	}

	@Override
	protected void onDestroy() {
		synchronized (syncLock) {
			destroyed = true;
			detached = true;
		}
		if (tickTimer != null) {
			tickTimer.cancel();
			tickTimer = null;
		}
		super.onDestroy();
	}

	@Override
	public void onWindowFocusChanged(boolean focus) {
		super.onWindowFocusChanged(focus);
		hasFocus = focus;
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		orientation = newConfig.orientation;
		rotation = windowManager.getDefaultDisplay().getRotation();
	}

	/** Back is swallowed while a control layout is shown (ignoreBack). */
	@Override
	public void onBackPressed() {
		if (ignoreBack)
			return;
		super.onBackPressed();
	}

	/** Registers a dialog or sheet the code is about to show. */
	public void showDialog(Dialog dialog) {
		synchronized (openDialogs) {
			if (!openDialogs.contains(dialog))
				openDialogs.add(dialog);
		}
	}

	/** Drops a dialog from the register when it is dismissed. */
	public void removeDialog(Dialog dialog) {
		synchronized (openDialogs) {
			openDialogs.remove(dialog);
		}
	}

	/** A bottom sheet or dialog of the in-session menus: registered like the others. */
	public void prepareDialog(Dialog dialog) {
		showDialog(dialog);
	}

	/** The in-session user menu sheet closed. */
	public void onMenuDismissed(MenuDialog dialog) {
		removeDialog(dialog);
	}

	/** Closes the soft keyboard opened for the hidden key field. */
	public void hideKeyboardOverlay() {
		showKeyboard = false;
		if (keyInput != null) {
			android.view.inputmethod.InputMethodManager manager = (android.view.inputmethod.InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
			if (manager != null) {
				manager.hideSoftInputFromWindow(keyInput.getWindowToken(), 0);
			}
			keyInput.setVisibility(View.GONE);
		}
	}

	/** The real size of the display in pixels (with the system bars), in the current orientation. */
	public void getDisplaySize(Point out) {
		windowManager.getDefaultDisplay().getRealSize(out);
	}

	/** Sends the input state now (layout changes), when a session exists. */
	public void sendInputState() {
		if (app.remote.RemoteSession.instance != null) {
			app.remote.RemoteSession.instance.sendInputState();
		}
	}

	/** Input from a hardware mouse or touch on the stream is ignored in the background and while a layout is edited. */
	public boolean isInputBlocked() {
		return inBackground || editing || ignoreTouch;
	}

	/** Shows the remote cursor again for relative mouse input, on the UI thread (touches come on the overlay's thread). */
	public void updateCursorMode() {
		if (cursorView != null) {
			runOnUiThread(new app.remote.UiActionTask2(this, 2));
		}
	}

	/** The panel follows the pin option (setting 57); the cursor and overlay are redrawn. */
	public void refreshControls() {
		showControlPanel = optionEnabled;
		if (cursorView != null && layoutManager != null) {
			cursorView.applyVisibility();
		}
		if (app.controls.ControlLayout.editor != null) {
			app.controls.ControlLayout.editor.requestRedraw();
		}
	}

	/** A touch at view pixel (x, y) moves the PC's pointer there (absolute move, type -124). */
	public void sendTouch(int x, int y, boolean press) {
		if (cursorView == null || app.controls.ControlLayout.frameLock == null) {
			return;
		}
		cursorView.screenPosition[0] = x;
		cursorView.screenPosition[1] = y;
		cursorView.computeNormalizedPosition(0);
		app.relay.FrameEncoder frame = app.controls.ControlLayout.frameLock;
		frame.writes++;
		frame.fastChannels[0].type = press ? (byte) -127 : (byte) -124;
		frame.fastChannels[0].sequence = (short) cursorView.cursorPosition[0];
		frame.fastChannels[0].length = (short) cursorView.cursorPosition[1];
		cursorView.updateCursorPosition(true);
	}

	/** A hardware mouse at view pixel (x, y): the pointer moves there and its buttons follow the event's. */
	public void sendMouse(int x, int y, android.view.MotionEvent event, boolean absolute) {
		sendTouch(x, y, false);
		if (app.controls.ControlLayout.frameLock == null) {
			return;
		}
		int buttons = event.getButtonState();
		app.controls.ControlLayout.frameLock.setButton(1, (buttons & android.view.MotionEvent.BUTTON_PRIMARY) != 0);
		app.controls.ControlLayout.frameLock.setButton(2, (buttons & android.view.MotionEvent.BUTTON_SECONDARY) != 0);
		app.controls.ControlLayout.frameLock.setButton(4, (buttons & android.view.MotionEvent.BUTTON_TERTIARY) != 0);
	}

	/**
	 * Moves the PC's pointer for a captured mouse: direct sends (x, y) as a relative move, otherwise
	 * (x, y) is the pointer's new position on the PC screen.
	 */
	public void moveCursor(int x, int y, boolean direct) {
		app.relay.FrameEncoder frame = app.controls.ControlLayout.frameLock;
		if (frame == null) {
			return;
		}
		frame.writes++;
		if (direct) {
			frame.fastChannels[0].type = 4;
			frame.fastChannels[0].sequence = (short) x;
			frame.fastChannels[0].length = (short) y;
			return;
		}
		if (cursorView != null) {
			cursorView.cursorPosition[0] = x;
			cursorView.cursorPosition[1] = y;
			cursorView.updateCursorPosition(true);
			x = (int) cursorView.cursorPosition[0];
			y = (int) cursorView.cursorPosition[1];
		}
		frame.fastChannels[0].type = -124;
		frame.fastChannels[0].sequence = (short) x;
		frame.fastChannels[0].length = (short) y;
	}

	/** A hardware key goes to the PC as its virtual key while the session takes keys. */
	@Override
	public boolean onKeyDown(int keyCode, android.view.KeyEvent event) {
		return sendHardwareKey(keyCode, true) || super.onKeyDown(keyCode, event);
	}

	@Override
	public boolean onKeyUp(int keyCode, android.view.KeyEvent event) {
		return sendHardwareKey(keyCode, false) || super.onKeyUp(keyCode, event);
	}

	/** Gamepad buttons stand for the keyboard keys LayoutManager.mapKeyCode gives them. */
	boolean sendHardwareKey(int keyCode, boolean down) {
		if (!keysEnabled || app.controls.ControlLayout.frameLock == null) {
			return false;
		}
		int mapped = app.remote.LayoutManager.mapKeyCode(keyCode);
		int key = app.remote.KeyMapper.toVirtualKey(mapped != 0 ? mapped : keyCode);
		if (key <= 0) {
			return false;
		}
		app.controls.ControlLayout.frameLock.setKey(key, down);
		return true;
	}

	/** True when every permission named is granted. */
	public boolean hasPermissions(String[] permissions) {
		for (String permission : permissions) {
			if (checkSelfPermission(permission) != PackageManager.PERMISSION_GRANTED)
				return false;
		}
		return true;
	}

	/** True when the permissions are granted; otherwise asks the user for them and returns false. */
	public boolean ensureRecordPermissions(String[] permissions) {
		if (hasPermissions(permissions))
			return true;
		requestPermissions(permissions, 1);
		return false;
	}

	/** The slide menu's check of the microphone permissions: granted or not, nothing is asked. */
	public boolean checkPermissions(String[] permissions) {
		return hasPermissions(permissions);
	}

	/** Sets currentTime to the wall clock in seconds (subscription and session-limit checks). */
	public void updateCurrentTime() {
		currentTime = System.currentTimeMillis() / 1000;
	}

	/**
	 * LoginScreen's listener (TaskRunner 23, on the login thread): signs in to the account, then
	 * shows the PC list, or LoginFailDialog with the result code.
	 */
	public void onLogin(String user, String pass) {
		java.util.ArrayList devices = new java.util.ArrayList();
		final int result = app.remote.RemoteSession.instance.login(user, pass, devices);
		if (loginCancelled) {
			loginPending = false;
			return;
		}
		if (result == 0) {
			username = user;
			password = pass;
			loginPending = false;
			runOnUiThread(new app.remote.PcListRunnable(devices, null, false, null, 0));
		} else {
			runOnUiThread(new Runnable() {
				public void run() {
					new app.dialog.LoginFailDialog(ARC2.this, result);
				}
			});
		}
	}

	/**
	 * Logs out (the user menu's "Logout"): ends any stream, closes the account session and
	 * starts a new one, forgets the remembered login and shows LOGIN again.
	 */
	public void openSettings() {
		app.remote.RemoteSession remote = app.remote.RemoteSession.instance;
		remote.disconnect();
		app.relay.RelayClient3 previous = remote.session;
		previous.session.disconnect();
		remote.session = new app.relay.RelayClient3();
		app.remote.AppHolder.settings.setBoolean(13, false);
		username = null;
		password = null;
		app.layouteditor.PageManager.disposePage(app.layouteditor.ScreenType.PCLIST);
		app.layouteditor.PageManager.pausePage(app.layouteditor.ScreenType.LOGIN);
	}

	/** The connection-failed dialog closed: the failed attempt is over. */
	public void finishCleanup() {
		connecting = false;
		pcListPending = false;
	}

	/** Flags of the running stream (cursor drawn here, refresh and reset requests). */
	public static app.remote.StreamSettings settings = new app.remote.StreamSettings();
	/** The restart/connection-lost dialog while ConnectLoop tries again; null when none is shown. */
	public app.dialog.RestartConnectionDialog restartDialog;
	/** "p2p" or "relay": how the current PC was reached; reconnecting uses it again. */
	public String sessionMode = "relay";

	/**
	 * SessionAction 1 and 2. Up: the stream with the PC is connected, and StreamStarter starts the
	 * decoders and sends the session config (quiet skips its first UI step). Down: decoding stops
	 * and, unless quiet, the session's screens are torn down back to the PC list.
	 */
	public void setSessionState(boolean up, boolean quiet) {
		remote.display.StreamView view = remote.display.CanvasHolder.streamView;
		if (up) {
			app.relay.RelayClient3 session = app.remote.RemoteSession.instance.session;
			sessionMode = session != null && session.isP2pMode() ? "p2p" : "relay";
			// The recent-layout key (saveRecentLayout) is the session's app label, "-" without one, as in the session config
			layoutKey = app.remote.RemoteSession.instance.label == null ? "-" : app.remote.RemoteSession.instance.label;
			connected = true;
			connecting = false;
			sessionActive = true;
			streamActive = true;
			lastVideoActivityMs = System.currentTimeMillis();
			view.remoteActivity = this;
			new app.remote.StreamStarter(this, this, quiet).start();
		} else {
			connected = false;
			sessionActive = false;
			streamActive = false;
			streamStarted = false;
			view.stopDecoding();
			if (!quiet)
				runOnUiThread(new app.remote.UiActionTask(this, 21));
		}
	}

	/** SessionAction 0: the host went away; ConnectLoop connects to the same PC again. */
	public void reconnectSession() {
		if (connecting)
			return;
		connecting = true;
		connected = false;
		connectCancelled = false;
		new Thread(new app.remote.ConnectLoop(this, this, false)).start();
	}

	/**
	 * ClientTask 1 and 2 (off the UI thread): a connect failed while streaming or while RECONNECT
	 * was up, so ConnectLoop tries the same PC again on this thread, unless one already runs.
	 */
	public void resumeAfterRestart() {
		if (connecting)
			return;
		connecting = true;
		connected = false;
		connectCancelled = false;
		new app.remote.ConnectLoop(this, this, false).run();
	}

	/**
	 * DelayedTask 1 (off the UI thread, after the connection dialog went away): signs in to the
	 * account now if its session is gone, and shows the account's PCs again (which re-enables the
	 * PC list).
	 */
	public void connectNow() {
		app.remote.RemoteSession remote = app.remote.RemoteSession.instance;
		ArrayList devices = new ArrayList();
		if (remote.isReady())
			remote.collectEntries(devices);
		else if (username == null || remote.login(username, password, devices) != 0)
			return;
		runOnUiThread(new app.remote.PcListRunnable(devices, null, false, null, 0));
	}

	/**
	 * DelayedTask 0 and 2 (off the UI thread): the PC list came back empty without the account's
	 * details, so LOGIN is shown again. closeList hides the PC list first; manual keeps LOGIN from
	 * signing in by itself (remembered password or skipLogin).
	 */
	public void openLogin(final boolean closeList, final boolean manual) {
		runOnUiThread(new Runnable() {
			public void run() {
				if (closeList)
					PageManager.disposePage(ScreenType.PCLIST);
				app.layouteditor.LoginScreen login = (app.layouteditor.LoginScreen) PageManager.findPage(ScreenType.LOGIN);
				if (login == null)
					return;
				login.autoLoginPending = manual;
				login.release();
				login.autoLoginPending = false;
			}
		});
	}

	/**
	 * A setting the server pushed (KeyValueRunnable): key is the setting's name in PrefsStore
	 * (AppHolder's table); "true"/"false" are stored as a flag, whole numbers as a number, anything
	 * else as text. Unknown keys are ignored.
	 */
	public void applyKeyValue(String key, String value) {
		PrefsStore store = AppHolder.settings;
		for (java.util.Map.Entry<Integer, app.remote.SettingEntry> entry : store.keyMap.entrySet()) {
			if (!key.equals(entry.getValue().key))
				continue;
			int id = entry.getKey();
			if (value.equals("true") || value.equals("false")) {
				store.setBoolean(id, Boolean.parseBoolean(value));
			} else {
				try {
					store.setInt(id, Integer.parseInt(value));
				} catch (NumberFormatException e) {
					store.setString(value, id);
				}
			}
			return;
		}
	}

	/**
	 * One attempt of ConnectLoop: signs in again when the account session is gone, then, when the
	 * PC is online (login), connects to the selected PC the way it was reached before. mac is the
	 * PC's id; the device-manager path passes null and only signs in.
	 */
	public void connect(String user, String pass, String mac, boolean login, String ssid) {
		app.remote.RemoteSession remote = app.remote.RemoteSession.instance;
		if (!remote.isReady() && remote.login(user, pass, new ArrayList()) != 0)
			return;
		if (mac == null || !login || selectedDevice == null)
			return;
		remote.connect(selectedDevice, sessionMode, false);
	}

	/**
	 * ConnectLoop gave up: the session ends and the connection-lost message is shown. After a
	 * Disconnect (connectCancelled) the session has ended already.
	 */
	public void onConnectFailed() {
		connecting = false;
		if (connectCancelled)
			return;
		setSessionState(false, false);
		showError(getString(R.string.ConnectionLost));
	}

	/** Disconnect (slide menu, ErrorOverlay, DisconnectPanel): the stream ends and the PC list comes back. */
	public void leaveSession() {
		connectCancelled = true;
		setSessionState(false, false);
		new Thread(new app.remote.UiActionTask(this, 20)).start();
	}

	/**
	 * DecoderThread's stream events: 0 and 4 a key frame arrived (the video is live again), 1
	 * frames were lost (the host is asked for a key frame with the channel's reset message), 2 the
	 * stream stalls (the low-signal popup shows), 3 it recovered (the popup hides).
	 */
	@Override
	public void onStreamEvent(int event) {
		switch (event) {
		case 0:
		case 4:
			lastVideoActivityMs = System.currentTimeMillis();
			streamActive = true;
			break;
		case 1: {
			app.relay.RelayClient3 session = app.remote.RemoteSession.instance.session;
			app.relay.RelayClient2 transport = session != null ? session.transport : null;
			app.relay.SecureTransport channel = transport != null ? transport.channel : null;
			if (channel != null) {
				channel.resetFrame.priority = 8;
				channel.resetFrame.offset = 0;
				channel.resetFrame.recvBuffer = null;
				channel.sendFrame(channel.resetFrame);
			}
			break;
		}
		case 2:
		case 3: {
			final boolean stalled = event == 2;
			runOnUiThread(new Runnable() {
				public void run() {
					if (lowSignalPopup != null)
						lowSignalPopup.setVisibility(stalled ? View.VISIBLE : View.GONE);
				}
			});
			break;
		}
		}
	}

	/** StreamView laid the video out again: the remote cursor is redrawn over it. */
	public void onVideoLayoutChanged(RelativeLayout.LayoutParams params) {
		if (cursorView != null)
			cursorView.invalidate();
	}

	/** Whether touches on the stream go to the PC. */
	public void setInteractive(boolean on) {
		interactive = on;
	}

	/**
	 * Video mode: the stream has the screen and takes the touches. The desktop panel's favourites
	 * and game-mode items leave it (UiActionTask2 8, 9) before a page or another layout comes up.
	 */
	public void setVideoMode(boolean on) {
		inMenu = !on;
		setInteractive(on);
	}

	/** The control layout changed (StateTask 0): the video and the controls over it are laid out again. */
	public void refreshLayout() {
		remote.display.CanvasHolder.streamView.updateLayout(0, 0);
		refreshControls();
	}

	/**
	 * The connection-lost dialog's Disconnect (and the connection dialog's cancel): connecting
	 * stops, the stream ends and the PC list comes back.
	 */
	public void reconnect() {
		if (restartDialog != null) {
			restartDialog.dismissDialog();
			restartDialog = null;
		}
		leaveSession();
	}

	/** The exit dialogs' Exit: the app closes; withTask also removes it from the recent tasks. */
	public void exit(boolean withTask) {
		finishing = true;
		if (withTask)
			finishAndRemoveTask();
		else
			finish();
	}

	/** A progress dialog closed: the long operation is over. */
	public void update() {
		setLoading(false);
	}

	/** UiActionTask 16 and 24: connects to the same PC again. */
	public static void reconnect(ARC2 activity) {
		activity.reconnectSession();
	}

	/** UiActionTask 17: the start-up is over, the start screen shows. */
	public void onStartup() {
		showStartScreen();
	}

	/** UiActionTask 19: the app shuts down; the activity finishes. */
	public void onShutdown() {
		finishing = true;
		finish();
	}

	/** Whether a long operation (listing, progress dialog) is under way; the desktop panel ignores toggles meanwhile. */
	public void setLoading(boolean on) {
		busy = on;
	}

	/** DialogTask: a progress dialog closed (or opened); the second flag is the dialog's own. */
	public void setLoading(boolean on, boolean dialog) {
		setLoading(on);
	}

	/** Any other UiActionTask kind: the controls are brought up to date. */
	public void onDefaultAction() {
		refreshControls();
	}

	/** Shows a short status line, e.g. "Running X" after a favourite was launched. */
	public void showStatus(final String message) {
		runOnUiThread(new Runnable() {
			public void run() {
				android.widget.Toast.makeText(ARC2.this, message, android.widget.Toast.LENGTH_SHORT).show();
			}
		});
	}

	/** Shows an error message briefly (may be called from a worker thread). */
	public void showError(final String message) {
		runOnUiThread(new Runnable() {
			public void run() {
				android.widget.Toast.makeText(ARC2.this, message, android.widget.Toast.LENGTH_LONG).show();
			}
		});
	}

	/**
	 * A slide-menu item was tapped. Returns true when the menu should close; the Ui tasks for
	 * multitouch, switch mode and voice chat close it themselves.
	 */
	public boolean onMenuItemSelected(int id) {
		if (id == R.id.menu_item_information) {
			app.layouteditor.PageManager.pausePage(app.layouteditor.ScreenType.INFO);
			return true;
		}
		if (id == R.id.menu_item_layouts) {
			app.layouteditor.PageManager.pausePage(app.layouteditor.ScreenType.LAYOUT_SELECTION);
			return true;
		}
		if (id == R.id.menu_item_multitouch_mode) {
			runOnUiThread(new app.remote.UiActionTask(this, 10));
			return false;
		}
		if (id == R.id.menu_item_switch_mode) {
			runOnUiThread(new app.remote.UiActionTask(this, 9));
			return false;
		}
		if (id == R.id.menu_item_voice_chat) {
			String[] mic = new String[] { "android.permission.RECORD_AUDIO", "android.permission.MODIFY_AUDIO_SETTINGS" };
			if (!hasPermissions(mic)) {
				requestPermissions(mic, 1);
				return true;
			}
			runOnUiThread(new app.remote.UiActionTask(this, 5));
			return false;
		}
		if (id == R.id.menu_item_disconnect) {
			leaveSession();
			return true;
		}
		return true;
	}

	/** The exit item: the exit dialog asks before the app ends. */
	public void onMenuItemSelectedForced(int id) {
		if (id == R.id.menu_item_exit)
			new app.dialog.ExitAndErrorDialog(this);
	}

	/** Opens the slide menu (FavoritesScreen's back button). */
	public void showMenu(boolean animated) {
		if (slideMenu != null && !slideMenu.menuShown)
			slideMenu.showMenu(animated);
	}

	/** Shows or hides the slide menu (back from the layout selection and information screens). */
	public void setMenuVisible(boolean visible) {
		if (slideMenu == null)
			return;
		if (visible && !slideMenu.menuShown)
			slideMenu.showMenu(true);
		else if (!visible && slideMenu.menuShown)
			slideMenu.hideMenu(false);
	}

	/**
	 * Brings usedBytes up to date with the account's transfer counters (connect-by-ID quota check),
	 * and the networks a direct connection may use: any but mobile data, and mobile data once its
	 * warning (setting 12) is turned off.
	 */
	public void syncState() {
		app.relay.AccountInfo stats = app.remote.RemoteSession.instance.getNetworkStats();
		if (stats != null)
			usedBytes = stats.rxBytes + stats.txBytes;
		int network = app.remote.RemoteSession.instance.getNetworkType();
		wifiAllowed = network >= 0 && network != android.net.ConnectivityManager.TYPE_MOBILE;
		mobileAllowed = network == android.net.ConnectivityManager.TYPE_MOBILE && !app.remote.AppHolder.settings.getBoolean(12);
	}
}
