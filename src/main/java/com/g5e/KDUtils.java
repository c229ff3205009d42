package com.g5e;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.net.Uri;
import android.net.UrlQuerySanitizer;
import android.os.Build;
import android.os.Environment;
import android.os.Parcel;
import android.os.Parcelable;
import android.provider.Settings;
import android.text.Html;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

import androidx.core.text.ICUCompat;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowCompat;
import androidx.core.view.WindowInsetsCompat;
import androidx.core.view.WindowInsetsControllerCompat;

import java.io.InputStream;
import java.util.Locale;
import java.util.Scanner;

/**
 * Global helper class.
 * 
 */
public class KDUtils {

	// NDK methods
	static native String getEnvironment( String key );
	static native String getLocalized( String text );
	
	// Local data shared between methods
	private static DisplayMetrics m_DisplayMetrics = null;

	/**
	 * Return path used for internal, uninstall-removed storage.
	 */
	public static String getInternalDataPath(Context context) {
        // getFilesDir is tried first. If it throws, the path is built from the data directory
        // instead, and that fallback ends in '/' while the normal path does not.
        try {
            return context.getFilesDir().getAbsolutePath();
        } catch (Throwable ex) {
            return Environment.getDataDirectory().getAbsolutePath() + "/data/"
                + context.getPackageName() + "/files/";
        }
	}
	
	/**
	 * Return path used for internal cache storage.
	 */
	public static String getInternalCachePath(Context context) {
        try {
            return context.getCacheDir().getAbsolutePath();
        } catch (Throwable ex) {
            return Environment.getDataDirectory().getAbsolutePath() + "/data/"
                + context.getPackageName() + "/cache/";
        }
	}
	
	/**
	 * Return path used for external, uninstall-removed storage.
	 */
	public static String getExternalDataPath(Context context) {
        // getExternalFilesDir returns null when shared storage is unavailable. The resulting
        // NullPointerException is caught here and the conventional external path is built instead.
        try {
            return context.getExternalFilesDir(null).getAbsolutePath();
        } catch (Throwable ex) {
            return Environment.getExternalStorageDirectory().getAbsolutePath()
                + "/Android/data/" + context.getPackageName() + "/files/";
        }
	}

	/**
	 * Return path used for external cache storage.
	 */
	public static String getExternalCachePath(Context context) {
        // If there is no external cache, the internal cache path is used, so callers may get
        // internal storage.
        try {
            return context.getExternalCacheDir().getAbsolutePath();
        } catch (Throwable ex) {
            return getInternalCachePath(context);
        }
	}
	
	/**
	 * Return the device's UDID.
	 */
	public static String getUDID(Context context) {
		return Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
	}
	
	// Must be called to invalidate the metrics whenever the device changes orientation in the middle of execution
	public static synchronized void invalidateDisplayMetrics( Context context )
	{
		m_DisplayMetrics = null;
	}
	
	// Returns the real metrics of the default display, oriented as the activity requests
	public static synchronized DisplayMetrics getDisplayMetrics( Context context )
	{	
		// The cache is filled only below, for an Activity whose reported orientation already
		// matched. Non-activity contexts and swapped results are measured again on every call.
		if (m_DisplayMetrics != null) return m_DisplayMetrics;
		DisplayMetrics metrics = new DisplayMetrics();
		((android.view.WindowManager)context.getSystemService( Context.WINDOW_SERVICE )).getDefaultDisplay().getRealMetrics( metrics );
		if (context instanceof Activity)
		{
			// getRealMetrics may report the dimensions in the other orientation than the one the activity requests,
			// so swap them here when they do not match.
			Activity activity = (Activity)context;
			int requestedOrientation = activity.getRequestedOrientation();
			// Only these four requested orientations can trigger a swap. Any other value, such as
			// unspecified or sensor, keeps the reported size and gets cached.
			boolean desiredPortrait  = requestedOrientation == ActivityInfo.SCREEN_ORIENTATION_PORTRAIT             || requestedOrientation == ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT;
			boolean desiredLandscape = requestedOrientation == ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE             || requestedOrientation == ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE;
			if ((desiredLandscape && metrics.widthPixels < metrics.heightPixels) ||
				(desiredPortrait  && metrics.widthPixels > metrics.heightPixels))
			{
				// Reported screen dimensions were in the opposite orientation than the one executing, swap them
				int tmp = metrics.widthPixels;
				metrics.widthPixels = metrics.heightPixels;
				metrics.heightPixels = tmp;
			} else {
				// Reported screen dimensions were in the correct orientation, save them for the next query
				m_DisplayMetrics = metrics;
			}
		}
		return metrics;
	}

	// Returns true if currently running on a Chromebook
	public static boolean isRunningOnChromebook(Context context) {
		PackageManager packageManager = context.getPackageManager();
		if (packageManager.hasSystemFeature("org.chromium.arc.device_management") ||
			packageManager.hasSystemFeature("org.chromium.arc")) {
			return true;
		}
		return false;
	}
	
	// Returns true if currently running on Google Play Games on PC
	public static boolean isGooglePlayGamesOnPC(Context context) {
		PackageManager packageManager = context.getPackageManager();
		if (packageManager.hasSystemFeature("com.google.android.play.feature.HPE_EXPERIENCE")) {
			return true;
		}
		return false;
	}

	// Returns true if the device being run on is a tablet
	public static boolean isTabletDisplay(Context context) {
		// Diagonal in inches is sqrt((w*w + h*h) / (xdpi*ydpi)). Example: 1200x1920 at 240 dpi
		// gives sqrt(5126400 / 57600) = sqrt(89), about 9.43, so it counts as a tablet. The cutoff
		// of 7.0 is inclusive.
		DisplayMetrics metrics = getDisplayMetrics(context);
		// Calculate screen physical size, in inches
		double inches = Math.sqrt(
			(metrics.widthPixels*metrics.widthPixels + metrics.heightPixels*metrics.heightPixels) /
			(metrics.xdpi*metrics.ydpi));
		if( inches >= 7.0 )
		{
			return true;
		}
		return false;
	}

	// Returns true if the device is currently running in dark mode or not
	public static boolean isDarkMode(Context context) {
		boolean isDarkMode = false;
		
		// Check to see if we're using a dark-mode theme.
		final Configuration	config	= context.getResources().getConfiguration();
		// Only UI_MODE_NIGHT_YES yields true. Undefined or any other value counts as light mode.
		final int			uiModes	= config.uiMode & Configuration.UI_MODE_NIGHT_MASK;
		if ( uiModes == Configuration.UI_MODE_NIGHT_YES ) {
			isDarkMode = true;
		} else if ( uiModes == Configuration.UI_MODE_NIGHT_NO ) {
			isDarkMode = false;
		} else if ( uiModes == Configuration.UI_MODE_NIGHT_UNDEFINED ) {
			isDarkMode = false;
		}
		
		return isDarkMode;
	}
	
	// Returns the meta-data value with the given name from the activity or else the application, or null if not found
	public static String getMetaDataString( Context context, String name ) {

		// Attempt to retrieve a meta-data reference string
		Object referenceId = null;
		// Activity meta-data wins over application meta-data. Any failure, including a null
		// metaData bundle, is treated as "not found" so the next source is tried.
		if ( context instanceof Activity ) {
			try {
				referenceId = context.getPackageManager().getActivityInfo(((Activity)context).getIntent().getComponent(), PackageManager.GET_META_DATA).metaData.get(name);
			} catch (Throwable t) {
				referenceId = null;
			}
		}
		if ( referenceId == null ) {
			try {
				referenceId = context.getPackageManager().getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA).metaData.get(name);
			} catch (Throwable t) {
				referenceId = null;
			}
		}

		// If the meta-data reference was not found, then return null
		if ( referenceId == null ) {
			return null;
		}
		
		// If this meta-data value is a resource ID, then load the raw resource it references
		if ( referenceId instanceof Integer ) {
			// Fetch and return the whole text of the referenced raw resource.
			InputStream ins = context.getResources().openRawResource((Integer)referenceId);
			// The "\A" delimiter makes the whole stream a single token. An empty resource has no
			// token and yields "".
			try (Scanner s = new Scanner(ins).useDelimiter("\\A")) {
				return s.hasNext() ? s.next() : "";
			}
		}

		// This meta-data value is not an ID.
		return referenceId.toString();
	}
	
	// Convert the given URL into an Intent.
	public static Intent intentForURL(Context context, String url) {
		
		// Construct a base intent for either a VIEW or SEND action depending on the given URL.
		Intent urlIntent = new Intent(Intent.ACTION_VIEW);
		
		// If the given URL is being opened from a non-activity context (such as a Service or BroadcastReceiver), then we must
		// add an extra argument to this intent so that Android knows that it needs to *create* a new task to open with.
		urlIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		
		// Check to see if the URL contains an "intent" parameter and set it as the new intent action if it exists.
		UrlQuerySanitizer sanitizer = new UrlQuerySanitizer(url);
		// The sanitizer returns the cleaned value. The removals below only match when the raw text
		// in the URL is identical to it.
		String intentParam = sanitizer.getValue("intent");
		if (intentParam != null) {
			
			// Remove the reference to the "intent" parameter from the URL.
			url = url.replace("?intent=" + intentParam + "&", "?");
			url = url.replace("?intent=" + intentParam, "");
			url = url.replace("&intent=" + intentParam, "");
			
			// Add the given intent to the base VIEW intent.
			urlIntent.setAction(intentParam);
		}
		
		// Parse given URL string to a URI object.
		Uri uri = Uri.parse(url);
		// An empty URL string parses to a URI equal to Uri.EMPTY. The caller then gets a VIEW, or
		// overridden, action with no data.
		if (Uri.EMPTY.equals(uri)) {
			return urlIntent;
		}
		
		// Add the given URI to the intent.
		urlIntent.setData(uri);

		// If the given URI is a "mailto" URI, then apply this data to the intent header fields.
		// EXAMPLE: "mailto:EMAIL1@DOMAIN1+EMAIL2@DOMAIN2?cc=EMAIL3@DOMAIN3&bcc=EMAIL4&subject=TITLE+TEXT&body=MESSAGE+TEXT"
		if (MailTo.isMailTo(url)) {
			MailTo mailTo = MailTo.parse(url);

			// Fetch the body text field from the parsed data.
			String bodyText = mailTo.getBody();
			// Without a body the intent stays a VIEW of the mailto URI, with no extras added.
			if (bodyText == null) {
				// No body text. Nothing further to do.
				// - The parsed "mailto" already provides the IMPLICIT email data.
				return urlIntent;
			}
			
			// Strip out all HTML markup from the body text if running on Google Play Games on PC.
			if (isGooglePlayGamesOnPC(context)) {
				// On this platform the intent stays a VIEW. Its data is the rebuilt mailto, which
				// carries every header, "to" included, in the query, and no extras are added.
				mailTo.putBody(Html.fromHtml(bodyText).toString());
				urlIntent.setData(Uri.parse(mailTo.toString()));
				return urlIntent;
			}

			// Determine if the body text field is HTML or plain text.
			boolean isBodyHTML = bodyText.startsWith("<html>");

			// Check to see if we are running on an Amazon Fire device.
			boolean isAmazonFire = false;
			if (android.os.Build.MANUFACTURER.equalsIgnoreCase("amazon")) {
				isAmazonFire = true;
			}

			// Apply the parsed "mailto" data to the intent fields.
			String headerValue = mailTo.getTo();
			if (headerValue != null && !headerValue.isEmpty()) {
				// The whole "to" string, possibly several addresses joined by ", ", becomes a
				// single array element.
				urlIntent.putExtra(Intent.EXTRA_EMAIL, new String[] { headerValue });
			}
			headerValue = mailTo.getCc();
			if (headerValue != null && !headerValue.isEmpty()) {
				urlIntent.putExtra(Intent.EXTRA_CC, new String[] { headerValue });
			}
			headerValue = mailTo.getSubject();
			if (headerValue != null && !headerValue.isEmpty()) {
				urlIntent.putExtra(Intent.EXTRA_SUBJECT, headerValue);
			}
			// Amazon devices get only the raw body, even when it is HTML.
			if (isBodyHTML && (isAmazonFire == false)) {
				// HTML body text is passed both rendered and raw, except on Amazon devices
				urlIntent.putExtra(Intent.EXTRA_TEXT, Html.fromHtml(bodyText));
				urlIntent.putExtra(Intent.EXTRA_HTML_TEXT, bodyText);
			} else {
				urlIntent.putExtra(Intent.EXTRA_TEXT, bodyText);
			}

			// Override the base intent with the implicit send intent.
			urlIntent.setAction(Intent.ACTION_SEND);

			// Set the data type within the intent.
			if (isBodyHTML) {
				urlIntent.setType("text/html");
			} else {
				urlIntent.setType("text/plain");
			}
		}
		
		// Return the final built intent.
		return urlIntent;
	}
	
	/**
	 * Hide the system bars to implement a fullscreen effect.
	 * <p>
	 * While the IME is visible, the navigation bar is kept showing.
	 */
	public static void setFullscreenUiVisibility(Window window, View decorView, WindowManager.LayoutParams layoutParams) {
		// The cutout mode is applied only when layoutParams is given.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P && layoutParams != null) {
			//	Allow drawing into the display-cutout.
			layoutParams.layoutInDisplayCutoutMode = WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES;
		}

		// Ensure window decor-fits does not override desired fullscreen hiding / showing when swiping-in system-bars.
		WindowCompat.setDecorFitsSystemWindows(window, false);

		// Below API 30 the window flag is still added alongside the insets controller.
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.R) {
			window.addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
		}

		final WindowInsetsControllerCompat windowInsetsController = WindowCompat.getInsetsController(window, decorView);

		// Root insets are null until the view is attached. In that case the IME counts as hidden
		// and all bars are hidden.
		WindowInsetsCompat rootWindowInsets = ViewCompat.getRootWindowInsets(decorView);
		if (rootWindowInsets != null && rootWindowInsets.isVisible(WindowInsetsCompat.Type.ime())) {
			// If we're typing, leave the navigation bar showing.
			windowInsetsController.hide(WindowInsetsCompat.Type.systemBars() & ~WindowInsetsCompat.Type.navigationBars());
			windowInsetsController.show(WindowInsetsCompat.Type.navigationBars());
			windowInsetsController.setSystemBarsBehavior(WindowInsetsControllerCompat.BEHAVIOR_SHOW_BARS_BY_SWIPE);
		} else {
			windowInsetsController.hide(WindowInsetsCompat.Type.systemBars());
			windowInsetsController.setSystemBarsBehavior(WindowInsetsControllerCompat.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE);
		}
	}

	/* Try to verify each of the given permissions were granted by the user. */
	public static boolean verifyPermissions(int[] grantResults) {
		/* At least one result must be checked. */
		if (grantResults.length < 1) {
			return false;
		}

		/* Verify that each required permission has been granted, otherwise return false. */
		for (int result:grantResults) {
			if (result != PackageManager.PERMISSION_GRANTED) {
				return false;
			}
		}
		return true;
	}

	// Returns true if the locale matches by language, and by script and country where the first locale specifies them
	public static boolean Locale_match( Locale match, Locale locale ) {
		// If the locales are exactly the same, then return true now.
		if ( match.equals(locale) ) {
			return true;
		}

		// Compare the locale's known / base language codes to make sure that they are the same.
		if ( !match.getLanguage().equals(locale.getLanguage()) ) {
			return false;
		}
		
		// Language codes are equal. Check to see if the given script is empty or contains the same script as the other.
		String firstScript = ICUCompat.maximizeAndGetScript(match);
		if ( (firstScript != null) && !firstScript.isEmpty() ) {
			if ( !firstScript.equals(ICUCompat.maximizeAndGetScript(locale)) ) {
				return false;
			}
		}
		
		// Compare the country codes.
		String countryCode = match.getCountry();
		if ( !((countryCode == null) || countryCode.isEmpty()) ) {
			if ( !countryCode.equals(locale.getCountry()) ) {
				return false;
			}
		}
		return true;
	}
	
	/**
	 * The bytes follow the object's own write order, so they can only be read back with the
	 * creator of the same type. The parcel is recycled even if writing throws.
	 */
	public static byte[] marshall(Parcelable parcelable) {
		Parcel parcel = Parcel.obtain();
		try {
			parcelable.writeToParcel(parcel, 0);
			return parcel.marshall();
		} finally {
			parcel.recycle();
		}
	}
	
	public static <T extends Parcelable> T unmarshall(byte[] bytes, Parcelable.Creator<T> creator) {
		Parcel parcel = Parcel.obtain();
        try {
        	parcel.unmarshall(bytes, 0, bytes.length);
        	// unmarshall leaves the read position at the end, so it must be rewound before the
        	// creator reads.
        	parcel.setDataPosition(0);
        	return creator.createFromParcel(parcel);
        } finally {
        	parcel.recycle();    	
        }    
	}
}
