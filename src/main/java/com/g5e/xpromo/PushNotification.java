/*
 * Shows a rich system notification for a push message that arrives while the app is not in the
 * foreground. handleIntent filters the intent and reads the JSON in the "g5_msg" extra, and it
 * goes on only when that JSON has a "large_icon" entry. It then copies the "a3l.notification.*"
 * extras into the "gcm.n.*" keys that Firebase's NotificationParams reads and passes both to
 * showNotification. showNotification builds the notification with Firebase's
 * CommonNotificationBuilder and starts up to two image downloads on the AsyncTask thread pool. It
 * posts the notification only after every download it started has finished, failed or timed out,
 * so a slow image can delay the post by up to 60 seconds.
 */
package com.g5e.xpromo;

import android.app.ActivityManager;
import android.app.KeyguardManager;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Bundle;

import androidx.core.app.NotificationCompat;

import com.g5e.xpromo.messaging.util.ImageDownload;
import com.g5e.xpromo.tasks.Task;
import com.g5e.xpromo.tasks.Tasks;
import com.google.firebase.messaging.CommonNotificationBuilder;
import com.google.firebase.messaging.NotificationParams;

import java.util.ArrayList;
import java.util.Collection;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;

final class PushNotification
{
  /**
   * Returns true only after showNotification has been called. Every early exit returns false, and
   * so does any exception, such as a JSON parse error or a package that cannot be found.
   */
  public static boolean handleIntent(Context context, Intent intent)
  {
    if (isAppForeground(context)) return false;

    Bundle extras = intent.getExtras();
    if (extras == null) return false;

    String jsonString = extras.getString("g5_msg");
    if (jsonString == null) return false;

    try
    {
      JSONObject json = new JSONObject(jsonString);

      if (!json.has("large_icon"))
      {
        return false;
      }

      // Copy "a3l.notification.*" extras to the "gcm.n.*" keys read by NotificationParams
      for (String key : extras.keySet().toArray(new String[0]))
      {
        // The loop runs over a copied array rather than the live key set because putString adds
        // new keys to this same bundle while the loop runs.
        String namespace = "a3l.notification.";
        if (!key.startsWith(namespace)) continue;

        // For example, "a3l.notification.title" is copied to "gcm.n.title", and
        // "a3l.notification.channel_id" becomes "gcm.n.android_channel_id". The original keys stay
        // in the bundle.
        String name = key.substring(namespace.length());
        if (name.equals("channel_id")) name = "android_channel_id";

        extras.putString("gcm.n." + name, extras.getString(key));
      }

      showNotification(context, new NotificationParams(extras), json);
      return true;
    }
    catch (Throwable e)
    {
      e.printStackTrace();
    }

    return false;
  }

  /**
   * A locked keyguard counts as background even when the process itself is foreground, so
   * notifications are still built while the screen is locked.
   */
  static boolean isAppForeground(Context context)
  {
    KeyguardManager keyguardManager = (KeyguardManager) context.getSystemService(
        Context.KEYGUARD_SERVICE);

    if (keyguardManager.inKeyguardRestrictedInputMode()) return false;

    ActivityManager.RunningAppProcessInfo processInfo = new ActivityManager.RunningAppProcessInfo();

    ActivityManager.getMyMemoryState(processInfo);

    return processInfo.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND;
  }

  static Task<?> showNotification(Context context, NotificationParams params, JSONObject json)
      throws PackageManager.NameNotFoundException
  {
    // Falls back to Bundle.EMPTY when the manifest declares no meta-data, so the channel and
    // builder helpers never receive null.
    Bundle metaData = Bundle.EMPTY;

    ApplicationInfo appInfo = context
        .getPackageManager()
        .getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
    if (appInfo.metaData != null)
    {
      metaData = appInfo.metaData;
    }

    CommonNotificationBuilder.DisplayNotificationInfo notificationInfo =
        CommonNotificationBuilder.createNotificationInfo(
            context,
            context,
            params,
            CommonNotificationBuilder.getOrCreateChannel(
                context,
                params.getNotificationChannelId(),
                metaData),
            metaData);

    // Both download callbacks share one style object. It is attached to the builder only when the
    // big picture arrives, so bigLargeIcon takes effect only if that second download also
    // succeeds.
    NotificationCompat.BigPictureStyle style = new NotificationCompat.BigPictureStyle();
    Collection<Task<?>> tasks = new ArrayList<>();

    {
      String url = json.optString("large_icon");
      ImageDownload image = ImageDownload.create(url);

      if (image != null)
      {
        image.start((ExecutorService) AsyncTask.THREAD_POOL_EXECUTOR);
        // Each download gets a 60-second timeout. Its listener closes the download whether the
        // download succeeded or not.
        tasks.add(Tasks.withTimeout(image.getTask(), 60L, TimeUnit.SECONDS)
            .addOnCompleteListener(
                task ->
                {
                  image.close();

                  if (task.isSuccessful())
                  {
                    android.util.Log.i("FirebaseMessaging",
                                       "Successfully downloaded: " + url);
                    style.bigLargeIcon(task.getResult());
                    notificationInfo.notificationBuilder.setLargeIcon(task.getResult());
                  }
                  else
                  {
                    android.util.Log.e("FirebaseMessaging",
                                       "Failed to download: " + url,
                                       task.getException());
                  }
                }));
      }
    }

    {
      String url = params.getString("gcm.n.image");
      ImageDownload image = ImageDownload.create(url);

      if (image != null)
      {
        image.start((ExecutorService) AsyncTask.THREAD_POOL_EXECUTOR);
        tasks.add(Tasks.withTimeout(image.getTask(), 60L, TimeUnit.SECONDS)
            .addOnCompleteListener(
                task ->
                {
                  image.close();

                  if (task.isSuccessful())
                  {
                    android.util.Log.i("FirebaseMessaging",
                                       "Successfully downloaded: " + url);
                    style.bigPicture(task.getResult());
                    notificationInfo.notificationBuilder.setStyle(style);
                  }
                  else
                  {
                    android.util.Log.e("FirebaseMessaging",
                                       "Failed to download: " + url,
                                       task.getException());
                  }
                }));
      }
    }

    // Waits for every collected download, successful or not, then builds the notification and
    // posts it under the tag and id chosen by CommonNotificationBuilder.
    return Tasks.whenAllComplete(tasks)
        .addOnCompleteListener(task ->
                               {
                                 NotificationManager notificationManager
                                   = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
                                 notificationManager.notify(
                                   notificationInfo.tag, notificationInfo.id,
                                   notificationInfo.notificationBuilder.build());
                               });
  }
}
