/*
 * Bridges Firebase Cloud Messaging into this library's own types. It checks whether Google Play
 * services is usable, wraps an incoming RemoteMessage in an Intent tagged with its platform type,
 * and copies a RemoteMessage.Notification into the library's Notification through its builder.
 */
package com.g5e.xpromo.messaging.FCM;

import android.content.Context;
import android.content.Intent;

import com.g5e.xpromo.messaging.Notification;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailabilityLight;
import com.google.firebase.messaging.RemoteMessage;

public class FCMMessagingHelper {

    /**
     * Intent extra keys: MESSAGE_PLATFORM_TYPE carries the FCM_REMOTE_MESSAGE marker, and
     * ORIGINAL_FCM_REMOTE_MESSAGE carries the message itself, which RemoteMessage can hold because
     * it is Parcelable.
     */
    private static final String MESSAGE_PLATFORM_TYPE = "MESSAGE_PLATFORM_TYPE";
    private static final String FCM_REMOTE_MESSAGE = "FCM_REMOTE_MESSAGE";
    private static final String ORIGINAL_FCM_REMOTE_MESSAGE = "ORIGINAL_FCM_REMOTE_MESSAGE";

    /**
     * Returns true when Google Play services is available on the device; any failure
     * while checking is treated as unavailable.
     */
    public boolean isFCMAvailable(Context context) {
        boolean available = false;
        try {
            int result = GoogleApiAvailabilityLight.getInstance()
                    .isGooglePlayServicesAvailable(context);
            if (result == ConnectionResult.SUCCESS) {
                available = true;
            }
        } catch (Throwable ignored) {
        }
        return available;
    }

    public Intent transformFCMMessageIntoIntent(RemoteMessage fcmRemoteMessage) {
        // The Intent has no action or component, only the two extras, so it identifies its source
        // by the platform-type marker alone.
        Intent intent = new Intent();
        intent.putExtra(MESSAGE_PLATFORM_TYPE, FCM_REMOTE_MESSAGE);
        intent.putExtra(ORIGINAL_FCM_REMOTE_MESSAGE, fcmRemoteMessage);
        return intent;
    }

    /**
     * Static, unlike the other methods; a null notification gives null, otherwise each getter's
     * value goes to the builder unchanged, including nulls for fields the message lacks.
     */
    public static Notification transformFCMNotificationToA3LNotification(RemoteMessage.Notification fcmNotification) {
        if (null == fcmNotification) {
            return null;
        }
        return new Notification.NotificationBuilder()
                .setTitle(fcmNotification.getTitle())
                .setBody(fcmNotification.getBody())
                .setIcon(fcmNotification.getIcon())
                .setSound(fcmNotification.getSound())
                .setVisibility(fcmNotification.getVisibility())
                .setTitleLocKey(fcmNotification.getTitleLocalizationKey())
                .setTitleLocArgs(fcmNotification.getTitleLocalizationArgs())
                .setBodyLocKey(fcmNotification.getBodyLocalizationKey())
                .setBodyLocArgs(fcmNotification.getBodyLocalizationArgs())
                .setTag(fcmNotification.getTag())
                .setSticky(fcmNotification.getSticky())
                .setImage(fcmNotification.getImageUrl())
                .setColor(fcmNotification.getColor())
                .setChannelId(fcmNotification.getChannelId())
                .setClickAction(fcmNotification.getClickAction())
                .setDefaultSound(fcmNotification.getDefaultSound())
                .setEventTime(fcmNotification.getEventTime())
                .setNotificationCount(fcmNotification.getNotificationCount())
                .setNotificationPriority(fcmNotification.getNotificationPriority())
                .setLocalOnly(fcmNotification.getLocalOnly())
                .createNotification();
    }
}
