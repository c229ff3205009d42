/*
 * Checks local notifications that the engine schedules through KDNativeContext and that
 * WorkManager's Sender shows. setUp resets the Engine record, starts WorkManager, clears the
 * once-per-process channel flag, launches MainActivity and takes its context from JobHost. One
 * test follows a notification from post, through the scheduled list and the WorkManager delay, to
 * the shown Notification and the activity its tap intent launches. The other checks how the list
 * stored in the "notifications" preferences is read back and pruned.
 */
package com.g5e;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import androidx.work.WorkManager;

import enginestub.Engine;

import java.util.UUID;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** Local notifications the engine schedules through KDNativeContext, shown by WorkManager's Sender. */
@RunWith(RobolectricTestRunner.class)
public class NotificationTest {
    Activity activity;
    KDNativeContext ctx;

    @Before
    public void setUp() throws Exception {
        Engine.reset();
        JobHost.startWorkManager();
        // Cleared so this test creates the channel again, whose sound the first test checks.
        KDNativeNotification.isInitialized.set(false);  // the channel is made once per process
        activity = AppStartTest.launch(null).setup().get();
        ctx = JobHost.nativeContext(activity);
    }

    @Test
    public void postedNotificationShowsAtItsTimeAndLaunchesWithItsTag() throws Exception {
        // Set 2000 ms after the new notification's own time; WorkManager later reports this as an
        // initial delay of 2000 ms.
        KDNativeNotification n = ctx.kdCreateNotification(0);
        long time = n.getTime() + 2000;
        n.setTime(time);
        n.setTitle("Chest");
        n.setText("Your chest is ready");
        n.setImage("notification.png");
        n.setTag("chest");
        n.post();
        // A second notification is posted and then cancelled, so the list holds only the first,
        // and only one is shown.
        KDNativeNotification cancelled = ctx.kdCreateNotification(0);
        cancelled.setTime(time);
        cancelled.post();
        cancelled.cancel();

        Object[] listed = ctx.kdQueryScheduledNotifications();
        assertEquals(1, listed.length);
        KDNativeNotification s = (KDNativeNotification) listed[0];
        assertEquals(time, s.getTime());
        assertEquals("Chest", s.getTitle());
        assertEquals("Your chest is ready", s.getText());
        assertEquals("chest", s.getTag());

        // m_ID is the id of the notification's WorkManager work.
        assertEquals(2000, WorkManager.getInstance(activity).getWorkInfoById(n.m_ID).get().getInitialDelayMillis());
        NotificationManager nm = activity.getSystemService(NotificationManager.class);
        // Waits for the Sender to show it. Afterwards the scheduled list empties, so a shown
        // notification no longer counts as scheduled.
        JobHost.await(() -> shadowOf(nm).size() > 0);
        assertEquals(1, shadowOf(nm).size());
        Notification shown = shadowOf(nm).getAllNotifications().get(0);
        assertEquals("Chest", shown.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Your chest is ready", shown.extras.getString(Notification.EXTRA_TEXT));
        assertEquals(time, shown.when);
        assertNotNull("image", shown.getLargeIcon());
        JobHost.await(() -> ctx.kdQueryScheduledNotifications().length == 0);
        // Since Android 8 the sound is the channel's.
        assertEquals("android.resource://com.g5e.app/raw/sound_notification", String.valueOf(nm.getNotificationChannel(shown.getChannelId()).getSound()));
        assertEquals(activity.getColor(activity.getResources().getIdentifier("color/app_accent", null, "com.g5e.app")), shown.color);

        // A normal launch has no tag. The activity built from the tapped content intent reports
        // the notification's tag "chest".
        assertNull(ctx.kdQueryNotificationLaunchTag());
        Intent tapped = shadowOf(shown.contentIntent).getSavedIntent();
        Activity launched = Robolectric.buildActivity(MainActivity.class, tapped).setup().get();
        assertEquals("chest", JobHost.nativeContext(launched).kdQueryNotificationLaunchTag());
    }

    @Test
    public void listDropsTokensThatAreNotIdsWithTheirKeys() throws Exception {
        // The list is a string of tokens, each ending in ":", and each field is stored under its
        // name followed by the id. Reading keeps only the UUID token, removes keys built on the
        // other tokens such as "textnot-an-id", and rewrites the list to the id followed by ":".
        SharedPreferences db = activity.getSharedPreferences("notifications", Context.MODE_PRIVATE);
        String id = UUID.randomUUID().toString();
        db.edit().putString("list", "not-an-id:" + id + ":not-an-id:").putString("textnot-an-id", "stale")
                .putString("text" + id, "kept").putLong("time" + id, 5).commit();

        Object[] listed = ctx.kdQueryScheduledNotifications();
        assertEquals(1, listed.length);
        assertEquals("kept", ((KDNativeNotification) listed[0]).getText());
        assertEquals(5, ((KDNativeNotification) listed[0]).getTime());
        assertEquals(id + ":", db.getString("list", null));
        assertFalse(db.contains("textnot-an-id"));
    }
}
