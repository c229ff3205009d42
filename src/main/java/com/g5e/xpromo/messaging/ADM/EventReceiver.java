/*
 * Turns one asynchronous ADM broadcast into a blocking result: onReceive copies the answer's
 * extras and opens a one-shot latch, awaitAction waits on it with a time-out, and the getters read
 * what was copied. The fields are written before the latch opens, so a thread woken by the answer
 * sees them.
 */
package com.g5e.xpromo.messaging.ADM;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * Catches one answer of the ADM service, broadcast after a register, subscribe or unsubscribe
 * request: REGISTRATION carries "registration_id" or "error", TOPIC carries "topic" or "error".
 * Registered by ADMMessagingHelper.getRegisteredEventReceiver for a single request.
 */
public class EventReceiver extends BroadcastReceiver {

    static final String ACTION_REGISTRATION = "com.amazon.device.messaging.intent.REGISTRATION";
    static final String ACTION_TOPIC = "com.amazon.device.messaging.intent.TOPIC";
    private static final long TIMEOUT_SECONDS = 30;

    /**
     * Counts down only once; a second broadcast overwrites the fields but cannot make awaitAction
     * wait again.
     */
    private final CountDownLatch answered = new CountDownLatch(1);
    /**
     * Volatile, so a reader sees the values even after a time-out, when the latch gives no
     * ordering.
     */
    private volatile String registrationToken;
    private volatile String topic;
    private volatile String error;

    @Override
    public void onReceive(Context context, Intent intent) {
        // All three extras are read from every answer; those an action does not carry stay null,
        // so a TOPIC answer leaves registrationToken null.
        registrationToken = intent.getStringExtra("registration_id");
        topic = intent.getStringExtra("topic");
        error = intent.getStringExtra("error");
        // Counted down last, so the fields are set before any waiter wakes.
        answered.countDown();
    }

    /**
     * Blocks until an answer arrives or 30 seconds pass; after a time-out every getter returns
     * null. Answers are delivered on the main thread, so this must not be called there.
     */
    public void awaitAction() throws InterruptedException {
        // Returns in either case; a time-out shows only as every getter returning null.
        answered.await(TIMEOUT_SECONDS, TimeUnit.SECONDS);
    }

    public String getRegistrationToken() {
        return registrationToken;
    }

    public String getTopic() {
        return topic;
    }

    public String getError() {
        return error;
    }
}
