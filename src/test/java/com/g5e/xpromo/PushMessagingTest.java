/*
 * Exercises push messaging end to end against the ADM and engine stubs. It covers the start-up
 * provider choosing a platform, creating the passive channel and handing over the token. It checks
 * that PushNotificationService forwards g5_msg extras from the launch and from new intents until
 * shutdown, and that ADM broadcasts and topic subscription tasks behave. FCM data messages must
 * become engine calls while the app is in the foreground and notifications with downloaded images
 * while it is in the background. setUp resets the engine's recorded calls and the ADM stub's
 * static switches, which the tests set to steer platform choice and failures.
 */
package com.g5e.xpromo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.os.Process;

import com.amazon.device.messaging.ADM;
import com.g5e.JobHost;
import com.g5e.MainActivity;
import com.g5e.xpromo.messaging.A3LMessaging;
import com.g5e.xpromo.messaging.FCM.messaging.A3LMessagingFCMPlatformListener;
import com.g5e.xpromo.messaging.exception.TopicUnsubscriptionException;
import com.g5e.xpromo.tasks.Task;
import com.sun.net.httpserver.HttpServer;

import enginestub.Engine;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.imageio.ImageIO;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/** Push messages, from the start-up provider to the engine or a notification. */
@RunWith(RobolectricTestRunner.class)
public class PushMessagingTest {
    private final Context app = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() {
        Engine.reset();
        // The ADM stub keeps its switches in static fields, so they are reset to keep one test's
        // settings from leaking into the next.
        ADM.supported = false;
        ADM.error = null;
        ADM.registrationId = null;
    }

    /**
     * Returns the same task only after its completion listener has run, so callers can read
     * isSuccessful or getException without racing the worker thread.
     */
    public static <T> Task<T> complete(Task<T> task) throws InterruptedException {
        AtomicBoolean done = new AtomicBoolean();
        task.addOnCompleteListener(t -> done.set(true));
        JobHost.await(done::get);
        return task;
    }

    @Test
    public void startPicksAdmAndTokenLaunchPayloadsAndTopicsReachEngine() throws Exception {
        // With ADM reported as supported, the provider is expected to pick ADM_PLATFORM.
        ADM.supported = true;
        // Android starts the providers in initOrder: Firebase (100), then PushNotificationInit (50)
        JobHost.startFirebase();
        // Creating the provider under its authority runs the same start-up code Android runs for
        // the manifest entry.
        Robolectric.buildContentProvider(PushNotificationInit.class).create("com.g5e.app.pushnotificationinit");
        assertEquals("ADM_PLATFORM", A3LMessaging.getCurrentPlatform(app));
        NotificationManager nm = app.getSystemService(NotificationManager.class);
        assertNotNull(nm.getNotificationChannel("g5_passive"));
        JobHost.await(() -> !Engine.calls("gotRegistrationToken").isEmpty());
        // The token is whatever the ADM stub issued during registration; it is read back rather
        // than hard-coded.
        String token = ADM.registrationId;
        assertEquals(token, Engine.calls("gotRegistrationToken").get(0)[0]);

        // The launch intent carries a g5_msg, which must be the first gotPushMessage and be
        // flagged true as a launch message.
        Intent launch = new Intent(Intent.ACTION_MAIN).setClassName(app, MainActivity.class.getName())
                .putExtra("g5_msg", "{\"launch\":1}");
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class, launch).setup();
        PushNotificationService service = new PushNotificationService(JobHost.nativeContext(controller.get()));
        service.onInitialize(controller.get());
        // Initializing the service hands the engine the token a second time, so the engine gets it
        // even when it starts after the provider.
        JobHost.await(() -> Engine.calls("gotRegistrationToken").size() == 2);
        assertEquals(token, Engine.calls("gotRegistrationToken").get(1)[0]);
        controller.newIntent(new Intent().putExtra("g5_msg", "{\"later\":2}"));
        // An intent without g5_msg is ignored, and the one sent after onShutdown is not forwarded,
        // leaving exactly two messages.
        controller.newIntent(new Intent().putExtra("other", "x"));
        service.onShutdown();
        controller.newIntent(new Intent().putExtra("g5_msg", "{\"after\":3}"));
        // Deliveries posted to the main looper run only when it is idled, so calls are read
        // afterwards.
        shadowOf(Looper.getMainLooper()).idle();
        List<Object[]> messages = Engine.calls("gotPushMessage");
        assertEquals(2, messages.size());
        assertEquals("{\"launch\":1}", messages.get(0)[0]);
        // The second argument is true only for the launch message; the FCM test expects false for
        // a message received while running.
        assertEquals(true, messages.get(0)[1]);
        assertEquals("{\"later\":2}", messages.get(1)[0]);
        // ADM hands a message to the app as a broadcast.
        app.sendBroadcast(new Intent("com.amazon.device.messaging.intent.RECEIVE").setPackage(app.getPackageName())
                .putExtra("g5_msg", "{\"type\":\"adm\",\"id\":9}").putExtra("a3l.notification.title", "Sale"));
        // The broadcast receiver runs on the main looper, so it must be idled before its engine
        // call appears.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("{\"type\":\"adm\",\"id\":9}", Engine.calls("gotPushMessage").get(2)[0]);

        assertTrue(complete(A3LMessaging.subscribeToTopic("news")).isSuccessful());
        // Setting an error makes the ADM stub fail the next operation; the unsubscribe task then
        // fails with TopicUnsubscriptionException carrying that error text as its message.
        ADM.error = "SERVICE_NOT_AVAILABLE";
        Task<Void> failed = complete(A3LMessaging.unsubscribeFromTopic("news"));
        assertTrue(failed.getException() instanceof TopicUnsubscriptionException);
        assertEquals("SERVICE_NOT_AVAILABLE", failed.getException().getMessage());
    }

    /**
     * Encodes an empty 8 by 8 PNG in memory, for the local server to serve as both the large icon
     * and the picture.
     */
    private static byte[] png() throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(new BufferedImage(8, 8, BufferedImage.TYPE_INT_ARGB), "png", out);
        return out.toByteArray();
    }

    /** What Firebase's receiver hands the messaging service for a data message. */
    private static Intent fcmData(String id, String g5msg) {
        return new Intent("com.google.android.c2dm.intent.RECEIVE")
                .putExtra("google.message_id", id).putExtra("g5_msg", g5msg);
    }

    @Test
    public void fcmMessageReachesEngineOrBackgroundNotificationWithImages() throws Exception {
        // Built through Robolectric so the service has a context; intents are then fed straight to
        // handleIntent.
        A3LMessagingFCMPlatformListener fcm = Robolectric.buildService(A3LMessagingFCMPlatformListener.class).create().get();
        // In the default process state a data message goes to the engine flagged false, and no
        // notification is posted, or the later await for exactly one notification could not
        // succeed.
        fcm.handleIntent(fcmData("m1", "{\"large_icon\":\"http://x\"}"));
        fcm.handleIntent(new Intent("com.google.firebase.messaging.NEW_TOKEN").putExtra("token", "fcm-token"));
        // Exactly two engine calls are expected: the message and the new token.
        JobHost.await(() -> Engine.calls().size() == 2);
        assertEquals("{\"large_icon\":\"http://x\"}", Engine.calls("gotPushMessage").get(0)[0]);
        assertEquals(false, Engine.calls("gotPushMessage").get(0)[1]);
        assertEquals("fcm-token", Engine.calls("gotRegistrationToken").get(0)[0]);

        ActivityManager.RunningAppProcessInfo background = new ActivityManager.RunningAppProcessInfo();
        background.pid = Process.myPid();
        background.importance = ActivityManager.RunningAppProcessInfo.IMPORTANCE_CACHED;
        // Reporting this process as cached makes the app count as in the background, so the next
        // message must become a notification instead of an engine call.
        shadowOf(app.getSystemService(ActivityManager.class)).setProcesses(Collections.singletonList(background));
        byte[] png = png();
        // The server answers every path with the same PNG, so both the icon and the picture URLs
        // resolve.
        HttpServer server = JobHost.localServer(exchange -> {
            exchange.sendResponseHeaders(200, png.length);
            try (OutputStream body = exchange.getResponseBody()) {
                body.write(png);
            }
        });
        try {
            String base = "http://127.0.0.1:" + server.getAddress().getPort();
            Intent message = fcmData("m2", "{\"large_icon\":\"" + base + "/icon.png\"}")
                    .putExtra("a3l.notification.title", "Title").putExtra("a3l.notification.body", "Body")
                    .putExtra("a3l.notification.image", base + "/picture.png");
            fcm.handleIntent(message);
            NotificationManager nm = app.getSystemService(NotificationManager.class);
            // Polls because the notification is posted only after the images have been fetched.
            JobHost.await(() -> shadowOf(nm).getAllNotifications().size() == 1);
        } finally {
            // Stopped in finally so a failed wait does not leave the server running.
            server.stop(0);
        }
        Notification shown = shadowOf(app.getSystemService(NotificationManager.class)).getAllNotifications().get(0);
        assertEquals("Title", shown.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Body", shown.extras.getString(Notification.EXTRA_TEXT));
        // The large icon comes from large_icon inside g5_msg and the big picture from the
        // a3l.notification.image extra.
        assertNotNull(shown.getLargeIcon());
        assertNotNull(shown.extras.getParcelable(Notification.EXTRA_PICTURE));
        // Still one: the background message did not also go to the engine.
        assertEquals(1, Engine.calls("gotPushMessage").size());
    }
}
