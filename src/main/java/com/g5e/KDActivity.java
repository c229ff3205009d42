/*
 * Base activity that keeps its window fullscreen on a black background, follows the system
 * auto-rotate setting, and shows a logo splash in a separate window until dismissSplash fades it
 * out. onCreate registers the settings observer and applies the current setting at once. The
 * fullscreen flags are applied again through KDUtils after each global layout, whenever focus
 * returns, and on the splash window itself. A splash is added in onAttachedToWindow only when a
 * drawable named logo exists and no dismissal has happened yet, and m_SplashDismissed remembers a
 * dismissal that arrives before attachment.
 */
package com.g5e;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ObjectAnimator;
import android.app.Activity;
import android.content.pm.ActivityInfo;
import android.database.ContentObserver;
import android.graphics.PixelFormat;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.AccelerateInterpolator;
import android.widget.ImageView;

public class KDActivity extends Activity
{
	/**
	 * Handler on the thread that creates the activity; the settings observer delivers its
	 * callbacks here, and subclasses post work through it.
	 */
	protected final Handler m_Handler = new Handler();
	/**
	 * Set by dismissSplash even when no splash exists yet, so a later onAttachedToWindow does not
	 * create one.
	 */
	private boolean m_SplashDismissed;
	/**
	 * Non-null only while the splash window is shown and not yet fading; dismissSplash clears it
	 * before the animation starts.
	 */
	private ImageView m_Splash;

	@Override protected void onCreate(Bundle savedInstanceState)
	{
		// Watches the auto-rotate setting, including descendant URIs.
		getContentResolver().registerContentObserver(Settings.System.getUriFor(Settings.System.ACCELEROMETER_ROTATION), true, m_SystemSettingsObserver);
		// The observer only fires on later changes, so the current auto-rotate state is applied
		// here once by hand.
		m_SystemSettingsObserver.onChange(true);

		// Window features must be requested before any content is set.
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);

		getWindow().addFlags(WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN);
		getWindow().setBackgroundDrawableResource(android.R.color.black);

		KDUtils.setFullscreenUiVisibility(getWindow(), getWindow().getDecorView(), getWindow().getAttributes());

		// Fullscreen flags are reapplied after every global layout. The work is posted so it runs
		// after the current layout pass, not inside it.
		getWindow().getDecorView().getViewTreeObserver().addOnGlobalLayoutListener(() -> {
			getWindow().getDecorView().post(() -> {
				KDUtils.setFullscreenUiVisibility(getWindow(), getWindow().getDecorView(), getWindow().getAttributes());
			});
		});

		super.onCreate(savedInstanceState);
	}

	@Override protected void onDestroy()
	{
		getContentResolver().unregisterContentObserver(m_SystemSettingsObserver);
		// A splash that was never dismissed still has its own window.
		if(m_Splash != null)
		{
			getWindowManager().removeViewImmediate(m_Splash);
			m_Splash = null;
		}
		super.onDestroy();
	}

	@Override public void onWindowFocusChanged(boolean hasFocus)
	{
		super.onWindowFocusChanged(hasFocus);

		// Losing focus needs no change; flags are reapplied only when focus comes back.
		if(!hasFocus)
			return;

		KDUtils.setFullscreenUiVisibility(getWindow(), getWindow().getDecorView(), getWindow().getAttributes());
	}

	private final ContentObserver m_SystemSettingsObserver = new ContentObserver(m_Handler) {
		// Also receive notifications that this observer itself triggers.
		@Override public boolean deliverSelfNotifications()
		{
			return true;
		}

		@Override public void onChange(boolean selfChange)
		{
			// Both overloads lead into the Uri version, which ignores the uri and rereads the
			// setting.
			onChange(selfChange, null);
		}

		@Override public void onChange(boolean selfChange, Uri uri)
		{
			// Auto-rotate on: each fixed orientation becomes its sensor variant, for example
			// LANDSCAPE becomes SENSOR_LANDSCAPE. Any other requested orientation is left alone.
			if(Settings.System.getInt(getContentResolver(), Settings.System.ACCELEROMETER_ROTATION, 0) != 0)
			{
				if(getRequestedOrientation() == ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE)
					setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
				else if(getRequestedOrientation() == ActivityInfo.SCREEN_ORIENTATION_PORTRAIT)
					setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT);
				else if(getRequestedOrientation() == ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED)
					setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
			}
			else
			{
				// Auto-rotate off: the reverse mapping, so for these three pairs, toggling the
				// setting twice restores the orientation that was requested before.
				if(getRequestedOrientation() == ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE)
					setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
				else if(getRequestedOrientation() == ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT)
					setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
				else if(getRequestedOrientation() == ActivityInfo.SCREEN_ORIENTATION_SENSOR)
					setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
			}
		}
	};

	public void dismissSplash()
	{
		m_SplashDismissed = true;

		if(m_Splash == null)
			return;

		// The local copy lets m_Splash be cleared now, so onDestroy does not remove a view that
		// the animation listener will remove.
		ImageView splash = m_Splash;
		m_Splash = null;

		// Fades alpha to 0 over 600 ms with accelerating speed; the view leaves the window manager
		// only when the fade ends.
		Animator animator = ObjectAnimator.ofFloat(splash, "alpha", 0.0f);
		animator.addListener(new AnimatorListenerAdapter() {
			@Override public void onAnimationEnd(Animator animation)
			{
				getWindowManager().removeView(splash);
				// Dropping the drawable releases the view's reference to the logo image once the
				// view is gone.
				splash.setImageDrawable(null);
			}
		});

		animator.setDuration(600).setInterpolator(new AccelerateInterpolator());
		animator.start();
	}

	@Override public void onAttachedToWindow()
	{
		// Allows only one splash, and none after an earlier dismissal.
		if(m_Splash == null && !m_SplashDismissed)
		{
			// Looks up the drawable by name at runtime. An id of 0 means the package has no such
			// drawable, so no splash is shown.
			int id = getResources().getIdentifier("drawable/logo", null, getPackageName());
			if(id != 0)
			{
				m_Splash = new ImageView(this);
				m_Splash.setImageResource(id);
				m_Splash.setScaleType(ImageView.ScaleType.CENTER_CROP);

				// Uses the highest application window type, so the splash does not take input
				// focus from the activity. It is translucent so the fade reveals what lies
				// beneath.
				final WindowManager.LayoutParams params = new WindowManager.LayoutParams(
					WindowManager.LayoutParams.LAST_APPLICATION_WINDOW,
					WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN
					| WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE,
					PixelFormat.TRANSLUCENT
				);

				KDUtils.setFullscreenUiVisibility(getWindow(), m_Splash, params);
				getWindowManager().addView(m_Splash, params);
			}
		}

		super.onAttachedToWindow();
	}
}
