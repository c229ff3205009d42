/*
 * Stand-in for Amazon Device Messaging (com.amazon.device.messaging.ADM, present only on Amazon
 * devices and served by no registry): only the members the app calls. No ADM service exists here,
 * so isSupported() is false (the app picks FCM) unless a test sets ADM.supported. When on, each
 * request is answered the way the service answers, by a broadcast to the app:
 * "com.amazon.device.messaging.intent.REGISTRATION" with "registration_id" (or "error"), and
 * "com.amazon.device.messaging.intent.TOPIC" with "topic" (or "error").
 */
package com.amazon.device.messaging;

import android.content.Context;
import android.content.Intent;

import java.util.UUID;

public class ADM {
    /** Test hook: whether the device has an ADM service. */
    public static boolean supported;
    /** Test hook: when set, every request is answered with this error. */
    public static String error;
    /** The id the service gave this app, null until registered (tests may set or clear it). */
    public static String registrationId;

    private final Context context;

    public ADM(Context context) {
        this.context = context;
    }

    public boolean isSupported() {
        return supported;
    }

    public String getRegistrationId() {
        return registrationId;
    }

    public void startRegister() {
        if (!supported) return;
        Intent answer = new Intent("com.amazon.device.messaging.intent.REGISTRATION");
        if (error == null) {
            registrationId = UUID.randomUUID().toString();
            answer.putExtra("registration_id", registrationId);
        }
        send(answer);
    }

    public void subscribeToTopic(String topic) {
        sendTopic(topic);
    }

    public void unsubscribeFromTopic(String topic) {
        sendTopic(topic);
    }

    private void sendTopic(String topic) {
        if (!supported) return;
        Intent answer = new Intent("com.amazon.device.messaging.intent.TOPIC");
        if (error == null) answer.putExtra("topic", topic);
        send(answer);
    }

    private void send(Intent answer) {
        if (error != null) answer.putExtra("error", error);
        answer.setPackage(context.getPackageName());
        context.sendBroadcast(answer);
    }
}
