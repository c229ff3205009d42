/*
 * Static helpers that read device identifiers and the default time zone. Each identifier getter
 * declares Exception, so callers must handle a failed lookup.
 */
package com.g5e.xpromo;

import android.content.Context;
import android.provider.Settings;

import com.google.android.gms.ads.identifier.AdvertisingIdClient;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.TimeZone;

class Platform {
	public static String getAndroidID(Context context) throws Exception {
		return Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
	}

	public static String getGoogleAdvertisingID(Context context) throws Exception {
		// A blocking call; the library rejects calls made on the main thread.
		return AdvertisingIdClient.getAdvertisingIdInfo(context).getId();
	}

	public static String getAmazonAdvertisingID(Context context) throws Exception {
		return Settings.Secure.getString(context.getContentResolver(), "advertising_id");
	}

	public static String getHuaweiAdvertisingID(Context context) throws Exception {
		return com.huawei.hms.ads.identifier.AdvertisingIdClient.getAdvertisingIdInfo(context).getId();
	}

	public static int getTimezoneOffset() {
		long now = System.currentTimeMillis();
		// Integer division truncates toward zero: +5:30 (19800000 ms) gives 5, and -3:30 gives -3.
		return TimeZone.getDefault().getOffset(now) / 1000 / 60 / 60;
	}

	public static String getTimezoneName() {
		return TimeZone.getDefault().getID();
	}

	public static String getG5TrackerID(Context context) {
		// Returns only the first line. A missing asset gives "", and an empty file gives null from
		// readLine.
		try (InputStream input = context.getAssets().open("g5tid.txt")) {
			try (BufferedReader reader = new BufferedReader(new InputStreamReader(input))) {
				return reader.readLine();
			}
		} catch (IOException x) {
			return "";
		}
	}
}
