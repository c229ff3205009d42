/*
 * A background job service backed by native code. onCreate loads a native library through a chain
 * of fallbacks, then starts the native context and the native side; onDestroy undoes this in
 * reverse and ends the process. For each package-fully-removed work item, it builds an uninstall
 * telemetry line and sends it through the native sendReport. The line includes the id from the
 * native playground JSON. The same native binder is returned to clients that bind with the
 * interface's class name as the action.
 */
package com.g5e.xpromo;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.IBinder;
import android.os.RemoteException;
import android.util.Log;

import androidx.core.app.JobIntentService;

import com.g5e.KDNativeContext;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

import org.json.JSONObject;

public class IsolatedHelperService extends JobIntentService {
	/**
	 * JobIntentService needs the same job id for all work enqueued for this class.
	 */
	public static final int JOB_ID = 1000;
	
	private native void nativeCreate();
	private native void nativeDestroy();
	
	public static void enqueueWork(Context context, Intent work) {
		enqueueWork(context, IsolatedHelperService.class, JOB_ID, work);
    }
	
	 @Override
	public void onCreate() {
		// Tries xpromo, then xpromo_unity, then the manifest's android.app.lib_name meta-data,
		// then main. If the last load fails, the error propagates and onCreate fails.
		try {
			System.loadLibrary("xpromo");
		} catch (Throwable x) {
			try {
				System.loadLibrary("xpromo_unity");
			} catch (Throwable x2) {
				try { // Try to load the main app library:
					PackageManager pm = getPackageManager();
					Object libName = pm.getApplicationInfo(getPackageName(), PackageManager.GET_META_DATA).metaData.get("android.app.lib_name");
					System.loadLibrary(libName.toString());
				} catch (Throwable x3) {
					System.loadLibrary("main");
				}
			}
		}
		// The native context is started before nativeCreate runs; onDestroy tears them down in the
		// opposite order.
		m_NativeContext = new KDNativeContext(this);
		m_NativeContext.start();
		nativeCreate();
		super.onCreate();
    }
	 
	@Override
	public void onDestroy() {
		nativeDestroy();
		m_NativeContext.stop();
		m_NativeContext = null;
		super.onDestroy();
		// Force exit to clear the background service process.
		System.runFinalizersOnExit(true);
		System.exit(0);	
	}
	
	@Override
	public IBinder onBind(Intent intent) {
		// Only an action equal to "com.g5e.xpromo.IHelperService" gets this binder; anything else
		// gets JobIntentService's binder.
		if (IHelperService.class.getName().equals(intent.getAction())) {
			return m_Binder;
		}
		return super.onBind(intent);
	}
	
	private KDNativeContext m_NativeContext;
	
	@Override
	protected void onHandleWork(Intent intent) {
		Log.d("xpromo.helper", intent.toString());
		if (Intent.ACTION_PACKAGE_FULLY_REMOVED.equals(intent.getAction())) {
			onHandleUninstall(intent);
		}
	}

	private void onHandleUninstall(Intent intent) {
		// Stays empty if the JSON call or the parse fails; the report is still sent.
		String playground = "";
		try {
			String playgroundJSON = m_Binder.getPlaygroundJson();
			playground = new JSONObject(playgroundJSON).getString("id");
		} catch (Throwable x) {
			x.printStackTrace();
		}
		try {
			Uri uri = intent.getData();
			// The data has the form "package:<name>", so "package:com.example.game" becomes
			// "com.example.game".
			String appPackage = uri.toString().substring("package:".length());
			SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
            // The timestamp uses GMT whatever the device zone is, in the form yyyy-MM-dd HH:mm:ss.
            dateFormat.setTimeZone(TimeZone.getTimeZone("GMT"));
			// The line lists the removed package, this app's package and the playground id, each
			// in single quotes, and ends with a newline.
			String telemetry = "[" + dateFormat.format(new Date()) + " GMT] uninstall_android('" + appPackage+"', '" + getPackageName() + "', '"+playground+"')\n";
			Log.d("xpromo.helper", telemetry);
			m_Binder.sendReport("com.g5e.uninstalltracker", telemetry);
		} catch (Throwable x) {
			x.printStackTrace();
		}
	}
	
	private final Impl m_Binder = new Impl();
	
	/**
	 * Both methods are native; one instance serves the in-process calls from onHandleUninstall and
	 * also remote clients.
	 */
	private class Impl extends IHelperService.Stub {
		public native boolean sendReport(String cmd, String data) throws RemoteException;
		public native String getPlaygroundJson() throws RemoteException;
	}
}
