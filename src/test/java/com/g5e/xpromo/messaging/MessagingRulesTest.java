/*
 * Tests the rules underneath push messaging. ADM intent extras become a RemoteMessage whose
 * notification fields are parsed and range-checked, and the platform helper prefers ADM over FCM.
 * A missing service class name must raise InvalidConfigException without stopping the start-up
 * provider. Unknown platforms must fail token and topic tasks, and registration must report
 * success or failure with the right fields. Each test starts from a reset engine stub and ADM
 * stub, and the platform and registration cases flip those stubs to steer which path the code
 * takes.
 */
package com.g5e.xpromo.messaging;

import static com.g5e.JobHost.await;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;

import com.amazon.device.messaging.ADM;
import com.g5e.JobHost;
import com.g5e.xpromo.PushNotificationInit;
import com.g5e.xpromo.messaging.ADM.ADMMessagingHelper;
import com.g5e.xpromo.messaging.ADM.notification.NotificationParams;
import com.g5e.xpromo.messaging.FCM.FCMMessagingHelper;
import com.g5e.xpromo.messaging.exception.InvalidConfigException;
import com.g5e.xpromo.messaging.exception.PlatformNotSupportedException;
import com.g5e.xpromo.messaging.exception.RegistrationException;
import com.g5e.xpromo.messaging.registration.DeviceRegistrar;
import com.g5e.xpromo.messaging.registration.InitCallbackResponse;
import com.g5e.xpromo.messaging.topicsubscription.TopicSubscriber;
import com.g5e.xpromo.messaging.util.A3LMessagingHelper;
import com.g5e.xpromo.messaging.util.A3LMessagingServiceHelper;

import enginestub.Engine;

import java.util.Collections;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The rules that push messaging rests on: ADM notification parameters, platform choice, unknown platforms, registration status. */
@RunWith(RobolectricTestRunner.class)
public class MessagingRulesTest {
    private final android.app.Application app = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() {
        Engine.reset();
        ADM.supported = false;
        ADM.error = null;
        ADM.registrationId = null;
    }

    @Test
    public void admMessageParsingAndRanges() {
        // Each extra is an edge case: priority "3" is out of range and becomes null, visibility
        // "-1" is kept, count "-1" becomes null, event time "12x" does not parse and becomes null,
        // sticky "TRUE" reads as true, a valid JSON array becomes body arguments, and a cut-off
        // array leaves title arguments null.
        Intent adm = new Intent().putExtra("g5_msg", "{}").putExtra("a3l.notification.title", "T")
                .putExtra("a3l.notification.notification_priority", "3")
                .putExtra("a3l.notification.visibility", "-1")
                .putExtra("a3l.notification.notification_count", "-1")
                .putExtra("a3l.notification.event_time", "12x")
                .putExtra("a3l.notification.sticky", "TRUE")
                .putExtra("a3l.notification.body_loc_args", "[\"3\",\"x\"]")
                .putExtra("a3l.notification.title_loc_args", "[\"3\"");
        RemoteMessage message = RemoteMessage.createRemoteMessage(adm);
        // The a3l.notification.* extras are taken out of the data map, leaving only g5_msg.
        assertEquals(Collections.singletonMap("g5_msg", "{}"), message.getData());
        Notification n = message.getNotification();
        assertEquals("T", n.getTitle());
        assertNull(n.getNotificationPriority());
        assertEquals(Integer.valueOf(-1), n.getVisibility());
        assertNull(n.getNotificationCount());
        assertNull(n.getEventTime());
        assertTrue(n.getSticky());
        assertArrayEquals(new String[] {"3", "x"}, n.getBodyLocArgs());
        assertNull(n.getTitleLocArgs());
        // Without any notification extras there is no notification object at all.
        assertNull(RemoteMessage.createRemoteMessage(new Intent().putExtra("g5_msg", "{}")).getNotification());

        // The other side of the ranges: priority -2 is accepted, visibility 2 is rejected and
        // count 0 is accepted.
        Bundle edges = new Bundle();
        edges.putString("a3l.notification.notification_priority", "-2");
        edges.putString("a3l.notification.visibility", "2");
        edges.putString("a3l.notification.notification_count", "0");
        NotificationParams params = new NotificationParams(edges);
        assertEquals(Integer.valueOf(-2), params.getNotificationPriority());
        assertNull(params.getVisibility());
        assertEquals(Integer.valueOf(0), params.getNotificationCount());
    }

    @Test
    public void platformChoiceAndMissingClassName() {
        // Forced available because Play services are absent under Robolectric.
        FCMMessagingHelper playServices = new FCMMessagingHelper() {
            @Override public boolean isFCMAvailable(Context context) { return true; } // Play services, absent here
        };
        try {
            // With neither ADM nor FCM available, getPlatform throws
            // PlatformNotSupportedException.
            new A3LMessagingHelper(new ADMMessagingHelper(), new FCMMessagingHelper()).getPlatform(app);
            fail("no platform");
        } catch (PlatformNotSupportedException expected) {
        }
        assertEquals("FCM_PLATFORM", new A3LMessagingHelper(new ADMMessagingHelper(), playServices).getPlatform(app));
        ADM.supported = true;
        // When both are available, ADM wins.
        assertEquals("ADM_PLATFORM", new A3LMessagingHelper(new ADMMessagingHelper(), playServices).getPlatform(app));

        A3LMessagingServiceHelper.setAppPackageName(null);
        A3LMessagingServiceHelper.setA3LMessagingServiceClassName(null);
        // The cached package and class names are cleared and the manifest's com.a3l.clsName
        // meta-data is removed, so populating the class name has no source and throws
        // InvalidConfigException.
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).applicationInfo.metaData.remove("com.a3l.clsName");
        try {
            new A3LMessagingHelper(new ADMMessagingHelper(), playServices).populateA3LMessagingServiceClassName(app);
            fail("no com.a3l.clsName");
        } catch (InvalidConfigException expected) {
        }
        // The start-up provider survives it and still makes the passive channel
        Robolectric.buildContentProvider(PushNotificationInit.class).create("com.g5e.app.pushnotificationinit");
        assertNotNull(app.getSystemService(NotificationManager.class).getNotificationChannel("g5_passive"));
    }

    @Test
    public void unknownPlatformFailsTokenAndTopicTasks() {
        // An unknown or null platform fails the task at once: getException is read without
        // waiting, so the tasks are already complete when returned.
        assertTrue(new DeviceRegistrar().getToken(app, "HMS_PLATFORM").getException() instanceof PlatformNotSupportedException);
        assertTrue(new TopicSubscriber().subscribeToTopic(app, null, "news").getException() instanceof PlatformNotSupportedException);
        assertTrue(new TopicSubscriber().unsubscribeFromTopic(app, "HMS_PLATFORM", "news").getException() instanceof PlatformNotSupportedException);
    }

    /**
     * Waits for the registration callback, since registration finishes on another thread.
     */
    private InitCallbackResponse register(String platform) throws InterruptedException {
        AtomicReference<InitCallbackResponse> response = new AtomicReference<>();
        new DeviceRegistrar().startDeviceRegistration(app, response::set, platform);
        await(() -> response.get() != null);
        return response.get();
    }

    @Test
    public void registrationResponseStatus() throws Exception {
        ADM.supported = true;
        InitCallbackResponse ok = register("ADM_PLATFORM");
        assertTrue(ok.isSuccessful());
        // A successful registration hands back the token the ADM stub issued.
        assertEquals(ADM.registrationId, ok.getToken());

        ADM.registrationId = null;
        // With no registration id and an error set, the ADM stub fails the registration.
        ADM.error = "SERVICE_NOT_AVAILABLE";
        InitCallbackResponse failed = register("ADM_PLATFORM");
        assertFalse(failed.isSuccessful());
        assertEquals("FAIL", failed.getStatus());
        assertNull(failed.getToken());
        assertTrue(failed.getException() instanceof RegistrationException);
        assertEquals("SERVICE_NOT_AVAILABLE", failed.getErrorMessage());
        // Without a callback the failure goes out as a REGISTRATION broadcast with no token: nothing for the engine
        new DeviceRegistrar().startDeviceRegistration(app, null, "ADM_PLATFORM");
        // The broadcast is sent from a worker, so the test waits for it and then idles the main
        // looper so any receiver would have run before the engine is checked.
        await(() -> shadowOf(app).getBroadcastIntents().stream().anyMatch(i -> "com.g5e.xpromo.messaging.intent.REGISTRATION".equals(i.getAction())));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Collections.emptyList(), Engine.calls("gotRegistrationToken"));

        // FCM: Firebase answers as on a device without Play services
        JobHost.startFirebase();
        // Without Play services, FCM registration fails with MISSING_INSTANCEID_SERVICE in its
        // error message.
        InitCallbackResponse fcm = register("FCM_PLATFORM");
        assertEquals("FAIL", fcm.getStatus());
        assertTrue(fcm.getErrorMessage(), fcm.getErrorMessage().contains("MISSING_INSTANCEID_SERVICE"));
    }
}
