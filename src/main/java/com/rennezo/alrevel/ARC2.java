package com.rennezo.alrevel;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.SparseArray;
import android.view.View;
import android.view.WindowManager;
import android.widget.RelativeLayout;

import java.util.Timer;

/**
 * The launcher Activity. It holds the program's state and starts the tasks that do the work
 * (StartupTask, androidx.activity.b and the Ui* runnables).
 */
public class ARC2 extends Activity {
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
	public boolean[] flags;
	public RelativeLayout.LayoutParams fullScreenParams;
	public SparseArray<String> ignoredTouchDevices, touchDevices;
	public RelativeLayout infoPopup, lowSignalPipPopup, lowSignalPopup, rootLayout;
	public CharSequence inputText;
	public byte[] overlayBuf, statusBytes;
	public Object pendingReconnect, syncLock;
	public Timer tickTimer;
	public WindowManager windowManager;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		windowManager = getWindowManager();
		handler = new Handler(Looper.getMainLooper());
		delayHandler = new Handler(Looper.getMainLooper());
		skipIntro = getIntent().getBooleanExtra("skipIntro", false);
		touchDevices = new SparseArray<String>();
		ignoredTouchDevices = new SparseArray<String>();
		syncLock = new Object();
	}
}
