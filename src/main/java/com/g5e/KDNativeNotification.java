/*
 * Schedules local notifications through WorkManager and keeps each one's fields in
 * SharedPreferences so they can be listed and shown later. post() creates the notification channel
 * once per process, builds a launch intent carrying the tag, stores the record and enqueues a
 * delayed Sender worker holding the marshalled intent. When the worker runs, it shows the
 * notification only if its id is still in the stored list, rebuilding the fields from the record,
 * and then deletes the record; cancel() removes both the work and the record. The work id is the
 * record key, and its hash serves as notification id and PendingIntent request code.
 */
package com.g5e;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.BitmapFactory;
import android.media.AudioAttributes;
import android.net.Uri;

import androidx.core.app.NotificationChannelCompat;
import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;
import androidx.core.content.ContextCompat;
import androidx.work.Data;
import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkManager;
import androidx.work.WorkRequest;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import java.io.InputStream;
import java.util.StringTokenizer;
import java.util.UUID;
import java.util.Vector;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

public class KDNativeNotification {
    //-------------------------------------------------------------------------

    public static Object[] queryScheduledNotifications(Context context) {
        Vector<KDNativeNotification>  v       =  new Vector<KDNativeNotification>();
        SharedPreferences             db      =  getDatabase(context);
        // A list such as "id1:id2:" yields id1 and id2; an empty or missing list yields an empty
        // array.
        StringTokenizer               st      =  new StringTokenizer(db.getString(DATABASE_TOKEN_LIST, ""), DATABASE_TOKEN_SEPARATOR);

        while (st.hasMoreTokens()) {
            String  token  =  st.nextToken();

            try {
                KDNativeNotification  notification  =  new KDNativeNotification(context, 0L);
                notification.m_ID = UUID.fromString(token);
                notification.readDatabaseRecord(db);
                v.add(notification);
            }
            catch (Throwable e) {
                deleteDatabaseRecord(db, token);  // should not happen but just in case when the db is discongruent
            }
        }

        return v.toArray();
    }

    //-------------------------------------------------------------------------

    public static String  queryLaunch(Context context) {
        // The context must be an Activity; the result is null when the activity was not started
        // with a LaunchTag extra.
        return ((Activity)context).getIntent().getStringExtra("LaunchTag");
    }

    //-------------------------------------------------------------------------

    public KDNativeNotification(Context context, long windowptr) {
        m_Context  =  context;
        m_Time     =  System.currentTimeMillis();
        m_Text     =  "";
        m_Title    =  m_Context.getApplicationInfo().loadLabel(m_Context.getPackageManager()).toString();
    }

    public long getTime() {
        return m_Time;
    }

    public void setTime(long time) {
        m_Time = time;
    }

    public String getText() {
        return m_Text;
    }

    public void setText(String text) {
        m_Text = text;
    }

    public String getTitle() {
        return m_Title;
    }

    public void setTitle(String title) {
        m_Title = title;
    }

    public String getImage() {
        return m_Image;
    }

    public void setImage(String image) {
        m_Image = image;
    }

    public String getTag() {
        return m_Tag;
    }

    public void setTag(String tag) {
        m_Tag = tag;
    }

    public void post() {
        // post() needs an Activity for this cast and for getComponentName().
        Activity      a   =  (Activity)m_Context;

        // The flag is static, so the channel is created by the first post() in the process only.
        if (isInitialized.compareAndSet(false, true)) {
            NotificationChannelCompat.Builder  builder  =  new NotificationChannelCompat.Builder(CHANNEL_ID, NotificationManagerCompat.IMPORTANCE_DEFAULT);
            builder.setName( a.getApplicationInfo().loadLabel(a.getPackageManager()) );

            Uri  sound  =  getSoundUri(a);
            // When the app ships a raw sound_notification resource, the channel is given that
            // sound.
            if (sound!=null)  builder.setSound(sound, new AudioAttributes.Builder().setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION).setUsage(AudioAttributes.USAGE_NOTIFICATION).build());

            NotificationManagerCompat.from(a).createNotificationChannel( builder.build() );
        }

        Intent  intent  =  Intent.makeMainActivity( a.getComponentName() );
        intent.addFlags( Intent.FLAG_ACTIVITY_NEW_TASK );
        // queryLaunch() reads this extra when the notification opens the app.
        intent.putExtra("LaunchTag", m_Tag);

        WorkRequest  wr  =  new OneTimeWorkRequest.Builder(Sender.class)
                                                  .setInputData(new Data.Builder().putByteArray("intent", KDUtils.marshall(intent)).build())
                                                  .setInitialDelay(m_Time - System.currentTimeMillis(), TimeUnit.MILLISECONDS)
                                                  .build();

        // The work id becomes the record key and, through its hash, the notification id.
        m_ID = wr.getId();

        SharedPreferences  database  =  getDatabase(m_Context);

        // The record is stored before the work is enqueued so that Sender's hasDatabaseRecord
        // check finds it.
        insertDatabaseRecord(database);
        WorkManager.getInstance(m_Context).enqueue(wr);
    }

    public void cancel() {
        // m_ID is null until post() or a query sets it, so there is nothing to cancel.
        if (m_ID == null)  return;

        WorkManager.getInstance(m_Context).cancelWorkById(m_ID);
        // Removing the record also stops a Sender that starts afterwards, since it fails when the
        // record is gone.
        deleteDatabaseRecord(getDatabase(m_Context), m_ID.toString());
    }

    public void destroy() {
    }

    //-------------------------------------

    static final public class Sender extends Worker {
        public Sender(Context context, WorkerParameters workerParams) {
            super(context, workerParams);
        }

        @Override
        public Result doWork() {
            SharedPreferences         database  =  getDatabase(getApplicationContext());
            // A missing record means the notification was cancelled or already handled, so nothing
            // is shown.
            if (!hasDatabaseRecord(database, getId().toString()))  return Result.failure();

            KDNativeNotification      n         =  new KDNativeNotification(getApplicationContext(), 0);
            final  byte[]             ibuf      =  getInputData().getByteArray("intent");

            n.m_ID = getId();
            // The fields come from the stored record while the launch intent comes from the work's
            // input data.
            n.readDatabaseRecord(database);
            n.sendNotification( KDUtils.unmarshall(ibuf, Intent.CREATOR) );
            // Once shown, the notification is no longer scheduled.
            deleteDatabaseRecord(database, getId().toString());

            return  Result.success();
        }
    }

    //-------------------------------------

    void sendNotification(Intent intent) {  // Called from auxiliary Java thread.

        NotificationCompat.Builder  builder  =  new NotificationCompat.Builder(m_Context, CHANNEL_ID);
        // The defaults give the system sound, vibration and lights; the sound is replaced below
        // when a custom one exists.
        builder.setDefaults(NotificationCompat.DEFAULT_ALL);
        builder.setAutoCancel(true);
        builder.setSmallIcon(m_Context.getApplicationInfo().icon);
        builder.setWhen(m_Time);
        builder.setTicker(m_Text);
        builder.setContentText(m_Text);
        builder.setStyle(new NotificationCompat.BigTextStyle().bigText(m_Text));
        builder.setContentTitle(m_Title);
        // The request code from the id's hash keeps each notification's PendingIntent apart;
        // FLAG_CANCEL_CURRENT replaces an earlier one with the same code.
        builder.setContentIntent( PendingIntent.getActivity(m_Context, m_ID.hashCode(), intent, PendingIntent.FLAG_CANCEL_CURRENT|PendingIntent.FLAG_IMMUTABLE) );
        builder.setCategory(NotificationCompat.CATEGORY_RECOMMENDATION);
        builder.setVisibility(NotificationCompat.VISIBILITY_PUBLIC);

        // getIdentifier returns 0 when the resource is absent, leaving the app icon set above.
        final  int  iconres  =  m_Context.getResources().getIdentifier("drawable/icon_notification", null, m_Context.getPackageName());  // optional attached resource

        if (iconres!=0) {
            builder.setSmallIcon(iconres);
        }

        if (m_Image != null) {
            // m_Image is an asset path; a failed open or decode is logged and the notification
            // goes out without a large icon.
            try (InputStream is = m_Context.getAssets().open(m_Image)) {
                builder.setLargeIcon(BitmapFactory.decodeStream(is));
            }
            catch (Throwable e) {
                e.printStackTrace();
            }
        }

        final  int  colorres  =  m_Context.getResources().getIdentifier("color/app_accent", null, m_Context.getPackageName());  // optional attached resource

        if (colorres!=0) {
            builder.setColor( ContextCompat.getColor(m_Context, colorres) );
        }

        Uri  sound    =  getSoundUri(m_Context);
        if (sound!=null) {
            // DEFAULT_SOUND is cleared, so the custom sound is not overridden.
            builder.setDefaults(NotificationCompat.DEFAULT_ALL & ~NotificationCompat.DEFAULT_SOUND);
            builder.setSound(sound);
        }

        NotificationManagerCompat  manager  =  NotificationManagerCompat.from(m_Context);

        // Uses the same hash as the request code; posting again with an equal id replaces the
        // shown notification.
        manager.notify(m_ID.hashCode(), builder.build() );
    }

    //-------------------------------------

    private static Uri  getSoundUri(Context context) {
        final  int     res  =  context.getResources().getIdentifier("raw/sound_notification", null, context.getPackageName());
        // Builds an android.resource URI from the resource's package, type and entry names.
        return res==0 ? null : new Uri.Builder().scheme(ContentResolver.SCHEME_ANDROID_RESOURCE).authority(context.getResources().getResourcePackageName(res)).appendPath(context.getResources().getResourceTypeName(res)).appendPath(context.getResources().getResourceEntryName(res)).build();
    }

    //-------------------------------------

    private static SharedPreferences  getDatabase(Context context) {
        return context.getSharedPreferences(DATABASE_KEY, Context.MODE_PRIVATE);
    }

    void insertDatabaseRecord(SharedPreferences database) {
        SharedPreferences.Editor  e  =  database.edit();
        // Appends "id:" to the list, so "" becomes "id1:" and then "id1:id2:"; each field key is
        // its prefix joined to the id.
        e.putString(DATABASE_TOKEN_LIST, database.getString(DATABASE_TOKEN_LIST, "") + m_ID + DATABASE_TOKEN_SEPARATOR);
        e.putLong(DATABASE_TOKEN_TIME+m_ID, m_Time);
        e.putString(DATABASE_TOKEN_TEXT+m_ID, m_Text);
        e.putString(DATABASE_TOKEN_TITLE+m_ID, m_Title);
        e.putString(DATABASE_TOKEN_IMAGE+m_ID, m_Image);
        e.putString(DATABASE_TOKEN_TAG+m_ID, m_Tag);
        // commit() writes synchronously, so the record is on disk before post() enqueues the work.
        e.commit();
    }

    void readDatabaseRecord(SharedPreferences database) {
        // Current field values serve as defaults for keys missing from the record.
        m_Time  =  database.getLong(DATABASE_TOKEN_TIME+m_ID, m_Time);
        m_Text  =  database.getString(DATABASE_TOKEN_TEXT+m_ID, m_Text);
        m_Title =  database.getString(DATABASE_TOKEN_TITLE+m_ID, m_Title);
        m_Image =  database.getString(DATABASE_TOKEN_IMAGE+m_ID, m_Image);
        m_Tag   =  database.getString(DATABASE_TOKEN_TAG+m_ID, m_Tag);
    }

    static boolean hasDatabaseRecord(SharedPreferences database, String id) {
        StringTokenizer   st  =  new StringTokenizer(database.getString(DATABASE_TOKEN_LIST, ""), DATABASE_TOKEN_SEPARATOR);

        while (st.hasMoreTokens()) {
            String  token  =  st.nextToken();
            // Needs an exact token match; an id that is only part of a stored token does not
            // count.
            if (token.equals(id))  return true;
        }

        return false;
    }

    static void deleteDatabaseRecord(SharedPreferences database, String id) {
        SharedPreferences.Editor  e     =  database.edit();
        String                    list  =  database.getString(DATABASE_TOKEN_LIST, "");
        String                    token =  id + DATABASE_TOKEN_SEPARATOR;

        // Removes every occurrence of "id:", so "a:b:a:" with id a becomes "b:".
        for (int i; (i = list.indexOf(token)) >= 0; )  list = list.substring(0, i) + list.substring(i + token.length());

        e.putString(DATABASE_TOKEN_LIST, list);
        e.remove(DATABASE_TOKEN_TIME + id);
        e.remove(DATABASE_TOKEN_TEXT + id);
        e.remove(DATABASE_TOKEN_TITLE + id);
        e.remove(DATABASE_TOKEN_IMAGE + id);
        e.remove(DATABASE_TOKEN_TAG + id);
        e.commit();
    }

    //-------------------------------------

    final static protected   String         DATABASE_KEY         =  "notifications";
    final static protected   String         DATABASE_TOKEN_LIST  =  "list";
    final static protected   String         DATABASE_TOKEN_TIME  =  "time";
    final static protected   String         DATABASE_TOKEN_TEXT  =  "text";
    final static protected   String         DATABASE_TOKEN_TITLE =  "title";
    final static protected   String         DATABASE_TOKEN_IMAGE =  "image";
    final static protected   String         DATABASE_TOKEN_TAG   =  "tag";
    final static protected   String         DATABASE_TOKEN_SEPARATOR = ":";
    final static protected   String         CHANNEL_ID           = "default";

    /**
     * Process-wide, shared by all instances.
     */
    final static protected   AtomicBoolean  isInitialized    =  new AtomicBoolean();

    protected                Context        m_Context;
    protected                long           m_Time;
    protected                String         m_Text;
    protected                String         m_Title;
    protected                String         m_Image;
    protected                String         m_Tag;
    /**
     * Null until post() or a query sets it; it is both the work id and the record key.
     */
    protected                UUID           m_ID;
}
