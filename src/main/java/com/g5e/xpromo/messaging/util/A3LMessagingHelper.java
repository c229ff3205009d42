/*
 * Loads the app's configured service class name from manifest meta-data into
 * A3LMessagingServiceHelper's static fields, and detects which push platform the device supports.
 * Both failures surface as unchecked exceptions: InvalidConfigException for missing configuration
 * and PlatformNotSupportedException when no platform is available.
 */
package com.g5e.xpromo.messaging.util;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;

import com.g5e.xpromo.messaging.ADM.ADMMessagingHelper;
import com.g5e.xpromo.messaging.FCM.FCMMessagingHelper;
import com.g5e.xpromo.messaging.exception.InvalidConfigException;
import com.g5e.xpromo.messaging.exception.PlatformNotSupportedException;

public class A3LMessagingHelper {

    private final ADMMessagingHelper admMessagingHelper;

    private final FCMMessagingHelper fcmMessagingHelper;

    public A3LMessagingHelper(final ADMMessagingHelper admMessagingHelper, final FCMMessagingHelper fcmMessagingHelper) {
        this.admMessagingHelper = admMessagingHelper;
        this.fcmMessagingHelper = fcmMessagingHelper;
    }

    public void populateA3LMessagingServiceClassName(Context context) {
        try {
            // The manifest lookup runs only while either static field is still null; once both are
            // set, later calls return without touching the PackageManager.
            if (A3LMessagingServiceHelper.getAppPackageName() == null
                    || A3LMessagingServiceHelper.getA3LMessagingServiceClassName() == null) {
                ApplicationInfo ai = context.getPackageManager().getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
                Bundle bundle = ai.metaData;

                // The package name is stored only together with a non-null "com.a3l.clsName"
                // value, so a missing bundle or key leaves both fields unset and throws.
                if (bundle != null && bundle.getString("com.a3l.clsName") != null) {
                    A3LMessagingServiceHelper.setAppPackageName(context.getPackageName());
                    A3LMessagingServiceHelper.setA3LMessagingServiceClassName(bundle.getString("com.a3l.clsName"));
                } else {
                    throw new InvalidConfigException("A3L class  not found.");
                }
            }

        } catch (PackageManager.NameNotFoundException exception) {
            // A lookup failure for the app's own package is rethrown as InvalidConfigException
            // carrying the original message.
            throw new InvalidConfigException(exception.getMessage());
        }
    }

    public String getPlatform(Context context) {
        // FCM availability is queried even when ADM wins: with both available the result is
        // "ADM_PLATFORM", and with neither available the method throws.
        boolean fcmAvailable = fcmMessagingHelper.isFCMAvailable(context);

        // ADM takes precedence over FCM
        if (admMessagingHelper.isADMAvailable(context)) {
            return "ADM_PLATFORM";
        } else if (fcmAvailable) {
            return "FCM_PLATFORM";
        } else {
            throw new PlatformNotSupportedException("None of the valid platforms available.");
        }
    }
}
