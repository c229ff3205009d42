/*
 * A static facade that hides which push platform the device uses, Amazon Device Messaging or
 * Firebase. init stores the application context and the detected platform in static fields and
 * starts device registration. The no-argument getToken and both topic methods read those fields,
 * so init must run first. getCurrentPlatform detects and caches the platform on demand for callers
 * that pass their own context.
 */
package com.g5e.xpromo.messaging;

import android.content.Context;
import android.util.Log;

import com.amazon.device.messaging.ADM;
import com.g5e.xpromo.messaging.ADM.ADMMessagingHelper;
import com.g5e.xpromo.messaging.FCM.FCMMessagingHelper;
import com.g5e.xpromo.messaging.registration.DeviceRegistrar;
import com.g5e.xpromo.messaging.registration.OnInitCallback;
import com.g5e.xpromo.messaging.topicsubscription.TopicSubscriber;
import com.g5e.xpromo.messaging.util.A3LMessagingHelper;
import com.g5e.xpromo.tasks.Task;
import com.google.firebase.messaging.FirebaseMessaging;

public class A3LMessaging {
    private static Context appContext;
    private static final String TAG = "A3LMessaging";
    private static String currentPlatform;
    public A3LMessaging() {}

    /**
     * Each call overwrites the stored context and platform before registration starts with the
     * given callback.
     */
    public static void init(Context context, final OnInitCallback callback){
        appContext = context;
        ADMMessagingHelper admMessagingHelper = new ADMMessagingHelper();
        FCMMessagingHelper fcmMessagingHelper = new FCMMessagingHelper();
        A3LMessagingHelper a3lMessagingHelper =
                new A3LMessagingHelper(admMessagingHelper, fcmMessagingHelper);

        a3lMessagingHelper.populateA3LMessagingServiceClassName(appContext);

        currentPlatform = a3lMessagingHelper.getPlatform(appContext);

        Log.d(TAG, "Current platform: " + currentPlatform);

        DeviceRegistrar registrar = new DeviceRegistrar();

        registrar.startDeviceRegistration(appContext, callback, currentPlatform);
    }

    public static String getCurrentPlatform(Context context){
        ADMMessagingHelper admMessagingHelper = new ADMMessagingHelper();
        FCMMessagingHelper fcmMessagingHelper = new FCMMessagingHelper();
        A3LMessagingHelper a3lMessagingHelper =
                new A3LMessagingHelper(admMessagingHelper, fcmMessagingHelper);

        // The platform is detected once and then cached. init also writes this field, so whichever
        // of the two runs first sets the value that later calls see.
        if (currentPlatform == null) {
            currentPlatform = a3lMessagingHelper.getPlatform(context);
        }

        return currentPlatform;
    }

    public static void getToken(Context context, final OnInitCallback onInitCallback) {
        String platform = getCurrentPlatform(context);

        DeviceRegistrar deviceRegistrar = new DeviceRegistrar();
        deviceRegistrar.startDeviceRegistration(context, onInitCallback, platform);
    }

    /**
     * Uses the context and platform stored by init. Before init has run, both are null.
     */
    public static Task<String> getToken() {
        DeviceRegistrar deviceRegistrar = new DeviceRegistrar();
        return deviceRegistrar.getToken(appContext, currentPlatform);
    }

    /**
     * Like getToken(), this reads the context and platform saved by init.
     */
    public static Task<Void> subscribeToTopic(String topic){
        TopicSubscriber topicSubscriber = new TopicSubscriber();
        return topicSubscriber.subscribeToTopic(appContext, currentPlatform, topic);
    }

    public static Task<Void> unsubscribeFromTopic(String topic) {
        TopicSubscriber topicSubscriber = new TopicSubscriber();
        return topicSubscriber.unsubscribeFromTopic(appContext, currentPlatform, topic);
    }

    /**
     * Builds a new helper on each call to fetch the ADM instance for the given context.
     */
    public ADM getADMInstance(Context context) {
        return new ADMMessagingHelper().getADMInstance(context);
    }

    public FirebaseMessaging getFCMInstance() {
        return FirebaseMessaging.getInstance();
    }
}
