/*
 * Gives push messages one shape whatever their platform. createRemoteMessage inspects the incoming
 * intent: an FCM message is unwrapped from its parcelable extra, while an ADM intent is split by
 * NotificationParams into notification fields and plain string data. The result holds an intent, a
 * data map and an optional Notification, and afterwards is only read through getData,
 * getNotification and toIntent.
 */
package com.g5e.xpromo.messaging;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;

import com.g5e.xpromo.messaging.ADM.notification.NotificationParams;
import com.g5e.xpromo.messaging.FCM.FCMMessagingHelper;

import java.util.HashMap;
import java.util.Map;

/**
 * A push message as handed to A3LMessagingService. From FCM the whole Firebase message travels in
 * the intent (see FCMMessagingHelper); from ADM the intent's extras are the message itself, with
 * the notification in the "a3l.notification.*" keys and the data in all others.
 */
public class RemoteMessage {
    /**
     * The extra whose value names the platform that built the intent.
     */
    private static final String MESSAGE_PLATFORM_TYPE = "MESSAGE_PLATFORM_TYPE";
    private static final String FCM_REMOTE_MESSAGE = "FCM_REMOTE_MESSAGE";
    /**
     * The extra holding the Firebase RemoteMessage parcelable itself.
     */
    private static final String ORIGINAL_FCM_REMOTE_MESSAGE = "ORIGINAL_FCM_REMOTE_MESSAGE";
    /**
     * The rest of each key names the notification field, as in "a3l.notification.title".
     */
    private static final String PREFIX = "a3l.notification.";

    private final Intent intent;
    private final Map<String, String> data;
    private final Notification notification;

    /**
     * Private, so instances come only from createRemoteMessage.
     */
    private RemoteMessage(Intent intent, Map<String, String> data, Notification notification) {
        this.intent = intent;
        this.data = data;
        this.notification = notification;
    }

    public static RemoteMessage createRemoteMessage(Intent intent) {
        // Only an intent marked as FCM takes this path; any other intent, including one with no
        // marker, is read as ADM.
        if (FCM_REMOTE_MESSAGE.equals(intent.getStringExtra(MESSAGE_PLATFORM_TYPE))) {
            com.google.firebase.messaging.RemoteMessage fcmMessage =
                    intent.getParcelableExtra(ORIGINAL_FCM_REMOTE_MESSAGE);
            // The stored intent is the one the Firebase message builds itself, not the incoming
            // wrapper, so toIntent holds the platform's own keys for FCM too.
            return new RemoteMessage(fcmMessage.toIntent(), fcmMessage.getData(),
                    FCMMessagingHelper.transformFCMNotificationToA3LNotification(
                            fcmMessage.getNotification()));
        }
        // A missing extras bundle is read as an empty message: no data and no notification.
        Bundle extras = intent.getExtras() != null ? intent.getExtras() : new Bundle();
        NotificationParams params = new NotificationParams(extras);
        // The data map is built from what remains once the notification keys are stripped.
        Bundle dataBundle = params.bundleWithNotificationParametersRemoved();
        Map<String, String> data = new HashMap<>();
        for (String key : dataBundle.keySet()) {
            Object value = dataBundle.get(key);
            // Non-string values such as an int extra are skipped, so only strings reach the data
            // map.
            if (value instanceof String) {
                data.put(key, (String) value);
            }
        }
        Notification notification =
                NotificationParams.isNotification(extras) ? createNotification(params) : null;
        return new RemoteMessage(intent, data, notification);
    }

    private static Notification createNotification(NotificationParams params) {
        // An empty or absent image string gives no URI instead of an empty one.
        String image = params.getString(PREFIX + "image");
        // Plain fields come from the prefixed keys; priority, visibility, count and the title and
        // body localisation keys and arguments go through dedicated NotificationParams getters.
        return new Notification.NotificationBuilder()
                .setTitle(params.getString(PREFIX + "title"))
                .setBody(params.getString(PREFIX + "body"))
                .setIcon(params.getString(PREFIX + "icon"))
                .setColor(params.getString(PREFIX + "color"))
                .setSound(params.getString(PREFIX + "sound"))
                .setTag(params.getString(PREFIX + "tag"))
                .setClickAction(params.getString(PREFIX + "click_action"))
                .setChannelId(params.getString(PREFIX + "channel_id"))
                .setSticky(params.getBoolean(PREFIX + "sticky"))
                .setEventTime(params.getLong(PREFIX + "event_time"))
                .setLocalOnly(params.getBoolean(PREFIX + "local_only"))
                .setNotificationPriority(params.getNotificationPriority())
                .setDefaultSound(params.getBoolean(PREFIX + "default_sound"))
                .setVisibility(params.getVisibility())
                .setNotificationCount(params.getNotificationCount())
                .setImage(TextUtils.isEmpty(image) ? null : Uri.parse(image))
                .setTitleLocKey(params.getLocalizationResourceForKey(PREFIX + "title"))
                .setTitleLocArgs(params.getLocalizationArgs(PREFIX + "title"))
                .setBodyLocKey(params.getLocalizationResourceForKey(PREFIX + "body"))
                .setBodyLocArgs(params.getLocalizationArgs(PREFIX + "body"))
                .createNotification();
    }

    /**
     * The message's string data, without the notification keys.
     */
    public Map<String, String> getData() {
        return data;
    }

    /**
     * Null for a data-only message.
     */
    public Notification getNotification() {
        return notification;
    }

    /**
     * An intent whose extras hold the whole message as the platform sent it: data keys beside the
     * notification keys ("gcm.n.*" from FCM, "a3l.notification.*" from ADM).
     */
    public Intent toIntent() {
        return intent;
    }
}
