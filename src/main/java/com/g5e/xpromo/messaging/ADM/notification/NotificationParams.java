/*
 * Reads notification fields out of a message Bundle through getString, so every value is expected
 * as text, and converts them on demand into localized strings, JSON arrays, numbers and booleans.
 * Keys with the a3l.notification. prefix mark notification data: isNotification tests a Bundle for
 * any such key, and bundleWithNotificationParametersRemoved returns a copy without them. Localized
 * text comes from a companion key ending in _loc_key that names a string resource, plus optional
 * format arguments from a companion _loc_args JSON array. Parse and format failures are logged and
 * turned into null rather than thrown, so callers treat null as absent or invalid.
 */
package com.g5e.xpromo.messaging.ADM.notification;

import android.content.res.Resources;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;

import androidx.core.app.NotificationCompat;

import java.util.Arrays;
import java.util.MissingFormatArgumentException;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * Helper to obtain notification-related message params
 */
public class NotificationParams {

    private static final String TAG = "ADM";
    private static final String A3L_NOTIFICATION_PREFIX = "a3l.notification.";
    private static final String LOC_RESOURCE_KEY = "_loc_key";
    private static final String LOC_ARGS_KEY = "_loc_args";
    private static final String NOTIFICATION_PRIORITY = "notification_priority";
    private static final String VISIBILITY = "visibility";
    private static final String NOTIFICATION_COUNT = "notification_count";

    /**
     * Held by reference, not copied, so later changes to the caller's Bundle show through every
     * getter.
     */
    private final Bundle mData;

    public NotificationParams(Bundle data) {
        mData = data;
    }

    /**
     * Returns true at the first prefixed key; an empty Bundle yields false.
     */
    public static boolean isNotification(Bundle data) {
        for (String key : data.keySet()) {
            if (key.startsWith(A3L_NOTIFICATION_PREFIX)) {
                return true;
            }
        }
        return false;
    }

    public String getString(String key) {
        return mData.getString(key);
    }

    /**
     * Gets the value of the given key or the localized string with that key stem (if available)
     */
    public String getPossibleLocalizedString(Resources resources, String packageName, String key) {
        String value = getString(key);
        // An empty string counts as missing just like null, so key "a3l.notification.title" with
        // value "" falls back to the resource named by "a3l.notification.title_loc_key".
        if (TextUtils.isEmpty(value)) {
            value = getLocalizedString(resources, packageName, key);
        }
        return value;
    }

    /**
     * Gets the localized string for the given key (if available)
     */
    public String getLocalizedString(Resources resources, String packageName, String key) {
        // Returns null when no resource name is supplied, when packageName has no string resource
        // of that name (getIdentifier returns 0), or when formatting runs short of arguments.
        String locKey = getLocalizationResourceForKey(key);
        if (TextUtils.isEmpty(locKey)) {
            return null;
        }

        int id = resources.getIdentifier(locKey, "string", packageName);
        if (id == 0) {
            return null;
        }
        // With no usable _loc_args entry the resource is returned unformatted; otherwise the
        // arguments go through String formatting, and a MissingFormatArgumentException is logged
        // and yields null.
        Object[] locArgs = getLocalizationArgsForKey(key);
        if (locArgs == null) {
            return resources.getString(id);
        } else {
            try {
                return resources.getString(id, locArgs);
            } catch (MissingFormatArgumentException e) {
                Log.w(TAG, "Missing format argument for " + getUserFriendlyKey(key) +
                        ":" + Arrays.toString(locArgs) + ". Default value will be used");
            }
        }
        return null;
    }

    /**
     * Gets the string to be found in the localized resources file according to the key stem
     */
    public String getLocalizationResourceForKey(String key) {
        // Key stem plus "_loc_key", e.g. "a3l.notification.body" reads
        // "a3l.notification.body_loc_key".
        return getString(key + LOC_RESOURCE_KEY);
    }

    /**
     * Gets formatter arguments for the given key
     */
    public Object[] getLocalizationArgsForKey(String key) {
        // Each element is read as text with optString, so the result always holds Strings; a
        // missing or malformed _loc_args entry gives null, while "[]" gives an empty array.
        JSONArray array = getJSONArray(key + LOC_ARGS_KEY);
        if (array == null) {
            return null;
        }
        int count = array.length();
        String[] locArgs = new String[count];
        for (int i = 0; i < count; i++) {
            locArgs[i] = array.optString(i);
        }
        return locArgs;
    }

    /**
     * Gets the key without the A3L message prefix if any
     */
    private static String getUserFriendlyKey(String key) {
        // Used only in log messages, e.g. "a3l.notification.title" is logged as "title"; other
        // keys are logged as they are.
        return isNotificationKey(key) ?
                key.substring(A3L_NOTIFICATION_PREFIX.length()) :
                key;
    }

    private static boolean isNotificationKey(String key) {
        return key.startsWith(A3L_NOTIFICATION_PREFIX);
    }


    /**
     * Return the JSONArray field with the given key
     */
    public JSONArray getJSONArray(String key) {
        JSONArray array = null;

        String arrayData = getString(key);
        // Null and empty text skip parsing; malformed JSON is logged and also returns null, so
        // callers cannot tell an absent array from an invalid one.
        if (!TextUtils.isEmpty(arrayData)) {
            try {
                array = new JSONArray(arrayData);
            } catch (JSONException e) {
                Log.w(TAG, "Malformed json for key " + getUserFriendlyKey(key) + ':' +
                        arrayData + ", falling back to default");
            }
        }
        return array;
    }

    public Bundle bundleWithNotificationParametersRemoved() {
        // Copies first so mData stays intact, and iterates mData's keys while removing from the
        // copy so the set being iterated is never changed.
        Bundle bundle = new Bundle(mData);
        for (String key : mData.keySet()) {
            if (isNotificationKey(key)) {
                bundle.remove(key);
            }
        }
        return bundle;
    }

    public Long getLong(String key) {
        String stringValue = getString(key);
        Long longValue = null;
        // Returns null for missing, empty or non-numeric text, and for values beyond the long
        // range, which Long.parseLong also rejects.
        if (!TextUtils.isEmpty(stringValue)) {
            try {
                longValue = Long.parseLong(stringValue);
            } catch (NumberFormatException e) {
                Log.w(TAG, "Could not parse value of " + getUserFriendlyKey(key) + " into a long");
            }
        }
        return longValue;
    }

    public boolean getBoolean(String key) {
        String stringValue = getString(key);
        // Boolean.parseBoolean is true only for "true" in any letter case; null, "1" or "yes" all
        // give false, so absent and false look the same.
        return Boolean.parseBoolean(stringValue);
    }

    public Integer getNotificationPriority() {
        // An unparsable value and an out-of-range one both give null, e.g. "3" parses but exceeds
        // PRIORITY_MAX.
        Integer notificationPriority = getInteger(A3L_NOTIFICATION_PREFIX + NOTIFICATION_PRIORITY);
        if (notificationPriority == null) {
            return null;
        }

        // Priority can range from -2 to 2
        if ((notificationPriority < NotificationCompat.PRIORITY_MIN) || (notificationPriority > NotificationCompat.PRIORITY_MAX)) {
            Log.w(TAG, "notificationPriority is invalid" + notificationPriority +
                    ". Skipping setting notificationPriority.");
            return null;
        }
        return notificationPriority;
    }

    /**
     * Same rules as getLong but parsed as int, so "3000000000" overflows, is logged and gives
     * null.
     */
    public Integer getInteger(String key) {
        String stringValue = getString(key);
        Integer intValue = null;
        if (!TextUtils.isEmpty(stringValue)) {
            try {
                intValue = Integer.parseInt(stringValue);
            } catch (NumberFormatException e) {
                Log.w(TAG, "Could not parse value of " + getUserFriendlyKey(key) + " into an int");
            }
        }
        return intValue;
    }

    public Integer getVisibility() {
        // Only VISIBILITY_SECRET through VISIBILITY_PUBLIC pass, so "-2" is logged and gives null.
        Integer visibility = getInteger(A3L_NOTIFICATION_PREFIX + VISIBILITY);
        if (visibility == null) {
            return null;
        }

        // Visibility can range from -1 to 1
        if ((visibility < NotificationCompat.VISIBILITY_SECRET) || (visibility > NotificationCompat.VISIBILITY_PUBLIC)) {
            Log.w(TAG, "visibility is invalid" + visibility + ". Skipping setting visibility.");
            return null;
        }
        return visibility;
    }

    public Integer getNotificationCount() {
        Integer notificationCount =
                getInteger(A3L_NOTIFICATION_PREFIX + NOTIFICATION_COUNT);
        if (notificationCount == null) {
            return null;
        }

        // Zero is accepted; only negative counts are rejected.
        if (notificationCount < 0) {
            Log.w(TAG, "notificationCount is invalid" + notificationCount +
                    ". Skipping setting notificationCount.");
            return null;
        }

        return notificationCount;
    }

    /**
     * Same arguments as getLocalizationArgsForKey but typed as String[]; null when there is no
     * valid _loc_args array.
     */
    public String[] getLocalizationArgs(String key) {
        Object[] locArgs = getLocalizationArgsForKey(key);
        if (locArgs == null) {
            return null;
        }
        String[] result = new String[locArgs.length];
        for (int i = 0; i < locArgs.length; i++) {
            result[i] = String.valueOf(locArgs[i]);
        }
        return result;
    }
}
