/*
 * Stores and applies a per-app language override. On Android 13 and later the override lives in
 * LocaleManager's application locales, and a value left in the KD_LOCALE preference moves there on
 * the first read. On earlier versions the preference holds it. applyLanguageOverride turns the
 * stored tag into the default Locale and into a context configured for it; the application and
 * KDNativeActivity use that context when attaching their base contexts.
 */
package com.g5e;

import android.app.Application;
import android.app.LocaleManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Build;
import android.os.LocaleList;
import android.preference.PreferenceManager;

import java.util.Locale;

public class KDNativeApplication extends Application
{
	public static String getLanguageOverride(Context context)
	{
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		String language = prefs.getString("KD_LOCALE", null);

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU)
		{
			// Migrate the value from the preferences to the configuration if it exists (Android 13+ only)
			LocaleManager localeManager = (LocaleManager)context.getSystemService(Context.LOCALE_SERVICE);

			if (language != null)
			{
				localeManager.setApplicationLocales(LocaleList.forLanguageTags(language));
				// Removing the preference after migration means later reads use only the system
				// value.
				prefs.edit().remove("KD_LOCALE").commit();
			}

			LocaleList locales = localeManager.getApplicationLocales();

			// Only the first application locale is returned; an empty list means no override.
			return locales.isEmpty() ? null : locales.get(0).toLanguageTag();
		}

		return language;
	}

	public static void setLanguageOverride(Context context, String language)
	{
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU)
		{
			// Null clears the override. On older versions a null string removes KD_LOCALE, which
			// reads back as no override.
			LocaleList localeList = language == null ? LocaleList.getEmptyLocaleList() : LocaleList.forLanguageTags(language);
			LocaleManager localeManager = (LocaleManager)context.getSystemService(Context.LOCALE_SERVICE);

			localeManager.setApplicationLocales(localeList);
		}
		else
		{
			SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
			prefs.edit().putString("KD_LOCALE", language).commit();
		}
	}

	public static Context applyLanguageOverride(Context context)
	{
		String language = getLanguageOverride(context);

		// With no override, the context is returned unchanged and the default Locale is untouched.
		if (language == null)
			return context;

		Locale locale = Locale.forLanguageTag(language);
		// This changes the process-wide default Locale, which affects formatting everywhere, not
		// only resources.
		Locale.setDefault(locale);

		Resources resources = context.getResources();
		Configuration configuration = new Configuration(resources.getConfiguration());
		configuration.setLocale(locale);

		return context.createConfigurationContext(configuration);
	}

	@Override protected void attachBaseContext(Context base)
	{
		super.attachBaseContext(applyLanguageOverride(base));
	}

	@Override public void onConfigurationChanged(Configuration newConfig)
	{
		super.onConfigurationChanged(newConfig);
		// Reapplies the default Locale after a system configuration change; the returned context
		// is discarded.
		applyLanguageOverride(this);
	}
}
