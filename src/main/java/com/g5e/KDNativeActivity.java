/*
 * Hosts a native library inside a KDActivity, forwarding lifecycle, configuration, intent,
 * activity-result and permission events to native methods or to KDNativeContext. onCreate loads
 * the library named in manifest meta-data, or main by default, starts the native context, and
 * passes the package name plus the space-split "args" intent extra to onCreateNative; any failure
 * finishes the activity. onDestroy stops native code and then exits the process. The static
 * helpers attach or detach overlay views, as separate windows on a NativeActivity and otherwise as
 * full-size children of the content view.
 */
package com.g5e;

import android.app.Activity;
import android.app.NativeActivity;
import android.app.backup.BackupManager;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.PixelFormat;
import android.os.Build;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.FrameLayout;

import androidx.core.app.ActivityCompat;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class KDNativeActivity extends KDActivity implements ActivityCompat.OnRequestPermissionsResultCallback
{
	private native void onCreateNative(String[] args);
	private native void onDestroyNative();
	private native void onStartNative();
	private native void onStopNative();
	private native void onResumeNative();
	private native void onPauseNative();

	private final KDNativeContext m_NativeContext = new KDNativeContext(this);
	private final BackupManager m_BackupManager = new BackupManager(this);
	/**
	 * False when loading failed; gates native teardown in onDestroy.
	 */
	private boolean m_IsLibraryLoaded;

	@Override protected void onCreate(Bundle savedInstanceState)
	{
		try
		{
			String libName = KDUtils.getMetaDataString(this, "android.app.lib_name");

			// The library name comes from the android.app.lib_name meta-data, falling back to
			// main.
			System.loadLibrary(libName == null? "main" : libName);
			m_IsLibraryLoaded = true;
			m_NativeContext.start();

			List<String> args = new ArrayList<>();
			args.add(getPackageName());

			String extraArgs = getIntent().getStringExtra("args");
			// Extra args are split on single spaces: "-a b" yields the package, "-a" and "b".
			// There is no quoting, and double spaces produce empty entries.
			if(extraArgs != null)
				args.addAll(Arrays.asList(extraArgs.split(" ")));

			onCreateNative(args.toArray(new String[0]));
		}
		catch(Throwable t)
		{
			// Any Throwable, including a link error from loadLibrary, finishes the activity, but
			// onCreate still runs to the end.
			t.printStackTrace();
			finish();
		}

		super.onCreate(savedInstanceState);

		// Inset changes reach the native context as a configuration change with a null
		// configuration, then get the default handling.
		getWindow().getDecorView().setOnApplyWindowInsetsListener((view, insets) -> {
			m_NativeContext.onConfigurationChanged(null);
			return view.onApplyWindowInsets(insets);
		});
	}

	@Override public void onBackPressed()
	{
		// Back press is intentionally ignored.
	}

	@Override protected void onDestroy()
	{
		// Without the library, as when onCreate failed to load it, there is no native side to stop.
		if(m_IsLibraryLoaded)
			onDestroyNative();
		super.onDestroy();
		if(m_IsLibraryLoaded)
			m_NativeContext.stop();
		// Ends the process once teardown is done, so a new launch starts with a fresh process and
		// loads the library again.
		System.runFinalizersOnExit(true);
		System.exit(0);
	}

	@Override protected void onNewIntent(Intent intent)
	{
		m_NativeContext.onNewIntent(this, intent);
		// The native context sees the new intent before it becomes what getIntent returns.
		setIntent(intent);
	}

	@Override protected void onStart()
	{
		super.onStart();
		onStartNative();
	}

	@Override protected void onStop()
	{
		// Stop and pause notify native code before super, while start and resume notify it after
		// super.
		onStopNative();
		super.onStop();

		// When finishing, onDestroy is posted to run right after this stop returns.
		if(isFinishing())
			m_Handler.post(this::onDestroy);

		// Asks the backup service to schedule a backup on every stop.
		m_BackupManager.dataChanged();
	}

	@Override protected void onResume()
	{
		super.onResume();
		onResumeNative();
	}

	@Override protected void onPause()
	{
		onPauseNative();
		super.onPause();
	}

	@Override public boolean onSearchRequested()
	{
		// Search requests use the default handling only on Amazon devices.
		if("Amazon".equals(Build.MANUFACTURER))
			return super.onSearchRequested();
		else
			return true;
	}

	@Override public void onConfigurationChanged(Configuration newConfig)
	{
		m_NativeContext.onConfigurationChanged(newConfig);
		super.onConfigurationChanged(newConfig);
	}

	@Override protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		// Results go only to the native context; super is not called.
		m_NativeContext.onActivityResult(requestCode, resultCode, data);
	}

	@Override public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
	{
		m_NativeContext.onRequestPermissionsResult(requestCode, permissions, grantResults);
	}

	@Override protected void attachBaseContext(Context base)
	{
		// Wraps the base context so resources use the stored language override.
		super.attachBaseContext(KDNativeApplication.applyLanguageOverride(base));
	}

	public static void addContentView(Activity activity, View view)
	{
		if(activity instanceof NativeActivity)
		{
			// On a NativeActivity the view gets its own transparent application window, laid out
			// in screen.
			final WindowManager.LayoutParams params = new WindowManager.LayoutParams(
				WindowManager.LayoutParams.TYPE_APPLICATION,
				WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN,
				PixelFormat.TRANSPARENT
			);

			KDUtils.setFullscreenUiVisibility(activity.getWindow(), view, params);
			activity.getWindowManager().addView(view, params);
		}
		else
		{
			// Other activities take the view as a full-screen child of the content frame.
			activity.addContentView(view, new FrameLayout.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.MATCH_PARENT,
				Gravity.FILL
			));
		}
	}

	public static void removeContentView(Activity activity, View view)
	{
		if(activity instanceof NativeActivity)
		{
			// A window token exists only while the view is attached, so a view already removed is
			// left alone.
			if(view.getWindowToken() != null)
				activity.getWindowManager().removeView(view);
		}
		else
		{
			ViewGroup viewParent = (ViewGroup)view.getParent();
			// A null parent means the view is already removed.
			if(viewParent != null)
				viewParent.removeView(view);
		}
	}
}
