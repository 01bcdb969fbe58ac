package com.rennezo.alrevel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;

import java.security.Permission;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import stand.AndroidKeyStoreProvider;

/**
 * An uncaught exception gives the report activity with the report; Send hands the report on to
 * a send chooser; a crash log left by the last run is sent at start. System.exit of the handler
 * is stopped by a security manager, so the test JVM goes on.
 */
@RunWith(RobolectricTestRunner.class)
public class CrashReportTest {

	/** Turns System.exit into a SecurityException; everything else is allowed. */
	private static final class NoExit extends SecurityManager {
		@Override
		public void checkPermission(Permission perm) {
		}

		@Override
		public void checkExit(int status) {
			throw new SecurityException("exit " + status);
		}
	}

	@After
	public void allowExit() {
		System.setSecurityManager(null);
		// a later uncaught exception in the test JVM must not reach the app's handler (it exits)
		Thread.setDefaultUncaughtExceptionHandler(null);
	}

	/** The report dialog among the dialogs shown (a thread of an earlier start may show another one later). */
	static android.app.Dialog reportDialog() {
		for (android.app.Dialog d : ShadowDialog.getShownDialogs()) {
			if (d.findViewById(R.id.textView_exception_report_close) != null) return d;
		}
		return null;
	}

	@Test
	public void reportsACrashAndSendsTheReport() throws Exception {
		AndroidKeyStoreProvider.install();
		org.robolectric.shadows.ShadowChoreographer.setPaused(true);
		ARC2 activity = Robolectric.buildActivity(ARC2.class).setup().get();
		// the start-up (b.java kind 14) installs the crash handler as the default handler
		Thread.UncaughtExceptionHandler handler = Thread.getDefaultUncaughtExceptionHandler();
		assertTrue(handler instanceof ExceptionReportManager.CrashReportHandler);

		System.setSecurityManager(new NoExit());
		try {
			handler.uncaughtException(Looper.getMainLooper().getThread(), new IllegalStateException("boom", new ArithmeticException("zero")));
		} catch (SecurityException expected) {
		} finally {
			System.setSecurityManager(null);
		}

		Intent started = shadowOf(activity).getNextStartedActivity();
		assertEquals(ExceptionReportManager.ExceptionReportActivity.class.getName(), started.getComponent().getClassName());
		String report = started.getStringExtra("Report");
		assertTrue(report.contains("[DEVICE INFO]"));
		assertTrue(report.contains("java.lang.IllegalStateException: boom"));
		assertTrue(report.contains("java.lang.ArithmeticException: zero"));
		assertFalse(started.getStringExtra("UserReport").contains("boom"));

		ExceptionReportManager.ExceptionReportActivity reportActivity =
				Robolectric.buildActivity(ExceptionReportManager.ExceptionReportActivity.class, started).setup().get();
		AlertDialog dialog = (AlertDialog) reportDialog();
		assertTrue(dialog.isShowing());
		((EditText) dialog.findViewById(R.id.editText_exception_report_note)).setText("opened the settings");
		dialog.findViewById(R.id.textView_exception_report_send).performClick();

		Intent chooser = null;
		for (int i = 0; i < 100 && (chooser == null || !reportActivity.isFinishing()); i++) {
			Thread.sleep(20);
			shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(50));
			if (chooser == null) chooser = shadowOf(reportActivity).getNextStartedActivity();
		}
		assertNotNull(chooser);
		Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, send.getAction());
		String text = send.getStringExtra(Intent.EXTRA_TEXT);
		assertTrue(text.contains("note: opened the settings"));
		assertTrue(text.contains("java.lang.IllegalStateException: boom"));
		assertTrue(reportActivity.isFinishing());
	}

	@Test
	public void closeLeavesWithoutSending() {
		Intent intent = new Intent();
		intent.putExtra("Report", "[STACK TRACE]\n\njava.lang.RuntimeException");
		ExceptionReportManager.ExceptionReportActivity reportActivity =
				Robolectric.buildActivity(ExceptionReportManager.ExceptionReportActivity.class, intent).setup().get();
		reportDialog().findViewById(R.id.textView_exception_report_close).performClick();
		assertTrue(reportActivity.isFinishing());
		assertEquals(null, shadowOf(reportActivity).getNextStartedActivity());
	}

	@Test
	public void sendsTheCrashLogOfTheLastRunAtStartAndRemovesIt() throws Exception {
		AndroidKeyStoreProvider.install();
		android.content.Context app = org.robolectric.RuntimeEnvironment.getApplication();
		java.io.FileOutputStream out = app.openFileOutput("crash_log", 0);
		out.write("Alrevel crash\nGOOGLE\nPIXEL 7\n2026-12-18 10:00\n1200\njava.lang.RuntimeException: old\n\tat a.b.C.d(C.java:1)\n".getBytes("UTF-8"));
		out.close();

		org.robolectric.shadows.ShadowChoreographer.setPaused(true);
		ARC2 activity = Robolectric.buildActivity(ARC2.class).setup().get();
		Intent chooser = null;
		for (int i = 0; i < 100 && chooser == null; i++) {
			Thread.sleep(20);
			shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(50));
			chooser = shadowOf(activity).getNextStartedActivity();
			while (chooser != null && !Intent.ACTION_CHOOSER.equals(chooser.getAction())) {
				chooser = shadowOf(activity).getNextStartedActivity();
			}
		}
		assertNotNull(chooser);
		Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals("Alrevel crash", send.getStringExtra(Intent.EXTRA_SUBJECT));
		assertTrue(send.getStringExtra(Intent.EXTRA_TEXT).contains("at a.b.C.d(C.java:1)"));
		assertFalse(new java.io.File(app.getFilesDir(), "crash_log").exists());
	}
}
