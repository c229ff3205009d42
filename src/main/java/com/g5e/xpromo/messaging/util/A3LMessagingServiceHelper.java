/*
 * Builds explicit broadcast intents addressed to the component named by the "com.a3l.clsName"
 * manifest entry, one for incoming messages and one for new device ids. Each builder first makes
 * sure the shared static package and class names are loaded, because the ComponentName is made
 * from them.
 */
package com.g5e.xpromo.messaging.util;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;

import com.g5e.xpromo.messaging.ADM.ADMMessagingHelper;
import com.g5e.xpromo.messaging.FCM.FCMMessagingHelper;

public class A3LMessagingServiceHelper {

    /**
     * Process-wide values shared by every caller; A3LMessagingHelper fills them from the manifest,
     * and the intent builders read them.
     */
    private static String appPackageName;
    private static String a3LMessagingServiceClassName;

    public static Intent createMessageIntent(Context context, Intent intent) {
        initialize(context);
        // The caller's intent is modified in place and returned, so its existing extras are kept
        // and only the action, flags and component are set.
        intent.setAction("com.g5e.xpromo.messaging.intent.MESSAGE");
        // FLAG_INCLUDE_STOPPED_PACKAGES lets the broadcast reach the app even while it is in the
        // stopped state.
        intent.addFlags(Intent.FLAG_INCLUDE_STOPPED_PACKAGES);
        intent.setComponent(new ComponentName(appPackageName, a3LMessagingServiceClassName));
        return intent;
    }

    public static Intent getDeviceIdIntent(Context context, final String deviceId) {
        initialize(context);
        Intent intent = new Intent();
        intent.setAction("com.g5e.xpromo.messaging.intent.REGISTRATION");
        intent.putExtra("deviceId", deviceId);
        intent.addFlags(Intent.FLAG_INCLUDE_STOPPED_PACKAGES);
        intent.setComponent(new ComponentName(appPackageName, a3LMessagingServiceClassName));
        return intent;
    }

    private static void initialize(Context context) {
        // New helpers are built on every call, but the manifest is read only while a stored name
        // is missing; a missing entry throws here, before any intent is built.
        ADMMessagingHelper admMessagingHelper = new ADMMessagingHelper();
        FCMMessagingHelper fcmMessagingHelper = new FCMMessagingHelper();
        A3LMessagingHelper a3lMessagingHelper = new A3LMessagingHelper(admMessagingHelper, fcmMessagingHelper);
        a3lMessagingHelper.populateA3LMessagingServiceClassName(context);
    }

    public static String getAppPackageName() {
        return appPackageName;
    }

    public static void setAppPackageName(String appPackageName) {
        A3LMessagingServiceHelper.appPackageName = appPackageName;
    }

    public static String getA3LMessagingServiceClassName() {
        return a3LMessagingServiceClassName;
    }

    public static void setA3LMessagingServiceClassName(String a3LMessagingServiceClassName) {
        A3LMessagingServiceHelper.a3LMessagingServiceClassName = a3LMessagingServiceClassName;
    }
}
