/*
 * Turns an uncaught exception into a text report and hands it to a separate report screen.
 * CrashReportHandler gathers device, CPU, memory, connection, OpenGL, video and input-device
 * details plus the stack trace, starts ExceptionReportActivity with them as intent extras, then
 * ends the process. That activity copies the extras and its own device and version details into
 * the one shared ExceptionReportManager from InstanceHolder, then opens an ExceptionReportDialog.
 * The manager's activity field is set in onCreate and cleared in onPause.
 */
package com.rennezo.alrevel;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.net.TrafficStats;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.widget.RelativeLayout;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.util.Locale;

import app.relay.DeviceInfo;
import app.relay.RelayClient3;

import app.touch.RendererHolder;
import app.touch.SpriteManager;

import app.remote.RemoteSession;

import dialog.ExceptionReportDialog;

import remote.display.CanvasHolder;
import remote.display.StreamView;

public final class ExceptionReportManager 
{
	public static class ExceptionReportActivity extends Activity 
	{
		@Override
		public final void onCreate(Bundle savedInstanceState) 
		{
			super.onCreate(savedInstanceState);
			
			RelativeLayout rl = new RelativeLayout(this);
			
			View v = new View(this);
			v.setBackgroundColor(Color.WHITE);
			RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
			
			rl.addView(v, lp);
			
			rl.setBackgroundColor(Color.WHITE);
			setContentView(rl, lp);

			// Every field below is written into the shared holder instance rather than into a new
			// manager. Extras missing from the intent come back as null and replace the
			// empty-string defaults.
			ExceptionReportManager reportManager = InstanceHolder.manager;
			reportManager.activity = this;
			
			final Intent intent = getIntent();
			reportManager.userId = intent.getStringExtra("UserId");
			reportManager.pcId = intent.getStringExtra("PcId");
			reportManager.deviceName = Build.MANUFACTURER.toUpperCase(Locale.US) + " " + Build.MODEL.toUpperCase(Locale.US);
			try
			{
				// If the package lookup fails, the version string resource is used instead, so
				// appVersion is still set.
				reportManager.appVersion = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
			}
			catch(PackageManager.NameNotFoundException e)
			{
				reportManager.appVersion = getResources().getString(R.string.version);
			}
			reportManager.androidVersion = Build.VERSION.RELEASE;
			reportManager.report = intent.getStringExtra("Report");
			reportManager.userReport = intent.getStringExtra("UserReport");
			
			// The dialog is created only after all report fields are filled.
			new ExceptionReportDialog(this);
		}
		@Override
		public final void onPause() 
		{
			// Cleared before the superclass call so the shared manager stops pointing at an
			// activity that is no longer in front.
			InstanceHolder.manager.activity = null;
			super.onPause();
		}
	}
	
	public Activity activity;
	
	public String userId;
	public String pcId;
	public String deviceName;
	public String appVersion;
	public String androidVersion;
	public String report;
	public String userReport; 
	 
	public static final class InstanceHolder 
	{
		/**
		 * Built when InstanceHolder is first used, under JVM class initialisation. Both the
		 * activity and its onPause read this same object.
		 */
		public static final ExceptionReportManager manager = new ExceptionReportManager();
	}
	/**
	 * Fields start as empty strings, not null, until an ExceptionReportActivity fills them.
	 */
	public ExceptionReportManager()
	{
		activity = null;
		
		userId 		= "";
		pcId		= "";
		deviceName 	= "";
		appVersion  = "";
		androidVersion  = "";
		report		= "";
		userReport	= "";
	}
	
	public static final class CrashReportHandler implements Thread.UncaughtExceptionHandler
	{
		/**
		 * Wraps a title in brackets followed by a blank line, so "CPU INFO" becomes "[CPU
		 * INFO]\n\n". Titles longer than the dash line minus four characters are cut to that
		 * length first.
		 */
		public static String sectionHeader(String section)
		{	
			final String headerEnds = "-------------------------------------------------\n\n";
			
			String s = new String(section);
			int len = headerEnds.length();
			if(section.length() > len - 4)	
			{
				s = section.substring(0, len - 4);						
			}
			
			// the dash prefix is computed but left out of the returned header
			headerEnds.substring(0, (len-section.length()-4)/2);
			
			return "[" + s + "]\n\n";		
		}
		
		public final ARC2 context;
		
		public CrashReportHandler(ARC2 ctx) 
		{
			context = ctx;
		}
		
		/**
		 * Builds the description and the stack text in separate buffers, because the intent
		 * carries the description on its own as well as joined with the stack.
		 */
		@Override
		public final void uncaughtException(Thread thread, Throwable ex) 
		{
			StringBuffer descSb 	= new StringBuffer();
			StringBuffer stackSb	= new StringBuffer();
			
			//Device Info
			descSb.append(sectionHeader("DEVICE INFO"));
			descSb.append("application: Alrevel.and" + "\n");
			descSb.append("manufacturer: " + Build.MANUFACTURER ).append("\n");
			descSb.append("model: " + Build.MODEL ).append("\n");
			descSb.append("product: " + Build.PRODUCT ).append("\n\n");
			
			//Cpu Info
			descSb.append(sectionHeader("CPU INFO"));
			descSb.append("abi: "  + Build.CPU_ABI + " " +  Build.CPU_ABI2).append("\n");
			
			File f = new File("/proc/cpuinfo");
			// When the file can be read, every line is copied as is. An IOException is printed and
			// leaves this section partly filled, and the report continues.
			if(f.exists())
			{
				BufferedReader br;
				try 
				{
					br = new BufferedReader(new FileReader(f));

					String line;
					while((line = br.readLine()) != null) 
					{
					     descSb.append(line + "\n");
					}
					br.close();
				} 
				catch (IOException e) 
				{					
					e.printStackTrace();
				}

			}
			
			
			ActivityManager.MemoryInfo mi = new ActivityManager.MemoryInfo();
			ActivityManager activityManager = 
					(ActivityManager)context.getSystemService( Context.ACTIVITY_SERVICE );
			activityManager.getMemoryInfo(mi);
			// Fraction of memory still free. For example, 1.5 GB available of 4 GB gives 0.375,
			// which prints as "0.38".
			float ratio = ((float)mi.availMem)/mi.totalMem;
			//Memory Info 
			descSb.append(sectionHeader("MEM INFO"));
			descSb.append("avail memory: " + mi.availMem);
			descSb.append(" (").append(String.format("%.2f", ratio)).append(")").append("\n");
			descSb.append("total memory: " + mi.totalMem ).append("\n\n");
			
			//Connection Info
			
			descSb.append(sectionHeader("CONNECTION"));
			
			RemoteSession connectivity = RemoteSession.instance;
			
			if(!connectivity.initialized)
				descSb.append("connectivity has not been initialized").append("\n");

			// These write back into the shared session's fields. Subtracting the baselines gives
			// only the bytes moved since those baselines were taken.
			connectivity.receivedBytes = TrafficStats.getUidRxBytes(android.os.Process.myUid()) - connectivity.rxBytesAtStart;
			connectivity.transmittedBytes = TrafficStats.getUidTxBytes(android.os.Process.myUid()) - connectivity.txBytesAtStart;
			
			RelayClient3 tcp = connectivity.session;
			DeviceInfo pc = tcp.peer;
			long connectionDuration = 0;
			// With no transport the duration stays 0 and prints as "0:00:00".
			if(tcp.transport != null)
				connectionDuration = (System.currentTimeMillis() - tcp.timestamp) / 1000;
			// Splits seconds into h:mm:ss. For example, 3725 s gives 1 hour, (3725/60)%60 = 2
			// minutes and 5 seconds, which prints as "1:02:05".
			long hours = connectionDuration/3600;
			long minutes = (connectionDuration/60)%60;
			long seconds = connectionDuration%60;
		
			descSb.append("connected: " + (connectivity.isConnected() ? "true" : "false")).append("\n");
			descSb.append("network available: " + (connectivity.isNetworkAvailable() ? "true" : "false")).append("\n");
			descSb.append("network type: ");
			
			switch(connectivity.getNetworkType())
			{
			case 1:	//ConnectivityManager.TYPE_WIFI:
				descSb.append("wifi");
				break;
			case 0:	//ConnectivityManager.TYPE_MOBILE:
				descSb.append("mobile");
				break;
			default:
				descSb.append("invalid");
			}
			descSb.append("\n");
			descSb.append("device id: " + connectivity.getAndroidId()).append("\n");
			descSb.append("user client id: " + connectivity.session.getClientId()).append("\n");
			descSb.append("current fps: " + connectivity.frameRate).append("\n");
			descSb.append("received: " + connectivity.receivedBytes).append("\n");
			descSb.append("transmitted: " + connectivity.transmittedBytes).append("\n");
		
			// The PC block, including the duration, is written only when a peer is known.
			// Otherwise a single "no pc" line is written.
			if(pc != null)
			{
				descSb.append("pc name: " + pc.ssid).append("\n");
				descSb.append("pc id: " + pc.id).append("\n");
				descSb.append("alrevel server ver: " + (pc.appVersion == null ? "UNKNOWN" : pc.appVersion)).append("\n");
				descSb.append("min remote action ver: " + pc.minRemoteActionVersion).append("\n");
				descSb.append("subscription: " + pc.subscription).append("\n");
				descSb.append("duration: ").append(String.format("%d:%02d:%02d", hours, minutes, seconds));
			}
			else
				descSb.append("no pc");
			descSb.append("\n\n");
			
			//OpenGL Info
			descSb.append(sectionHeader("OPEN GL"));

			SpriteManager openGl = RendererHolder.renderer;
			// GL strings are only reported once the renderer has its surface created.
			if(openGl.surfaceCreated)
			{
				descSb.append("version: " + openGl.glVersion).append("\n");
				descSb.append("vendor: " + openGl.glVendor).append("\n");
				descSb.append("renderer: " + openGl.glRenderer).append("\n");
				descSb.append("glsl version: " + openGl.glslVersion).append("\n");
				descSb.append("extensions: " + openGl.glExtensions).append("\n\n");
			}
			else		
				descSb.append("no context").append("\n\n");			
			
			//VideoSurface info
			descSb.append(sectionHeader("VIDEO"));
			StreamView surface = CanvasHolder.streamView;
			descSb.append("display width: " + surface.videoWidth).append("\n");
			descSb.append("display height: " + surface.videoHeight).append("\n\n");

			descSb.append(sectionHeader("HW CONTROLLERS"));
			descSb.append("hw mouse mode enabled: " + context.mouseActive).append("\n");
			int mices = context.touchDevices.size();
			descSb.append("hw mouses count: " + mices).append("\n");
			// Entries are walked by index, pairing each key with its value.
			for(int i = 0; i < mices; i++)
				descSb.append("id: " + context.touchDevices.keyAt(i) + " name: " + context.touchDevices.valueAt(i)).append("\n");
			
			descSb.append("hw keyboard mode enabled: " + context.hasHardwareKeyboard).append("\n");
			int mhls = context.ignoredTouchDevices.size();
			// This section only appears when there is at least one entry, and its lines begin with
			// a newline instead of ending with one.
			if(mhls > 0)
			{
				descSb.append("\nmhl devices:");
				for(int i = 0; i < mhls; i++)
					descSb.append("\nid: " + context.ignoredTouchDevices.keyAt(i) + " name: " + context.ignoredTouchDevices.valueAt(i));
			}
			//Stack trace
			String deviceInfo = descSb.toString();
			// deviceInfo was taken just above, so it holds the description without any stack
			// lines.
			StackTraceElement[] arr = ex.getStackTrace();
			stackSb.append(sectionHeader("STACK TRACE"));
			stackSb.append(ex.toString() + ": " + ex.getMessage()).append("\n");
			for (int i = 0; i < arr.length; i++)
			{
				stackSb.append("\tat ").append(arr[i].toString()).append("\n");
			}
			stackSb.append("\n");
			
			//Cause 
			stackSb.append(sectionHeader("CAUSE"));
			// Only the direct cause is reported, one level deep, with its frames indented by four
			// spaces.
			Throwable thr = ex.getCause();
			if(thr != null)
			{
				stackSb.append(thr.toString() + " " + thr.getMessage()).append("\n");
				arr = thr.getStackTrace();
				for (int i = 0; i < arr.length; i++)
					stackSb.append("    " + arr[i].toString()).append("\n");
				
				stackSb.append("-------------------------------------------------\n\n");
			}
			// From here descSb holds the description followed by the stack text, and that is what
			// goes into "Report".
			descSb.append(stackSb);
			
			// "0" is used when no peer is attached.
			String pcId = "0";
			DeviceInfo currentPc = RemoteSession.instance.session.peer;
			if(currentPc != null)
				pcId = currentPc.id;
			
			Intent intent = new Intent(context, ExceptionReportActivity.class);
			intent.putExtra("PcId", pcId);
			intent.putExtra("UserId", "0");
			intent.putExtra("Report", descSb.toString());	
			intent.putExtra("UserReport", deviceInfo);
			// NEW_TASK together with CLEAR_TASK starts the report screen in a fresh task in place
			// of the app's existing one.
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
			context.startActivity(intent);
			// The process is ended right after the launch request, so code after a crash never
			// runs in this process.
			System.exit(0);
		}
		
	}
}
