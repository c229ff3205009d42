/*
 * Initializes push messaging when the content provider starts and, in every case, tries to
 * register a low-importance, silent "g5_passive" notification channel. Any failure is caught, so
 * app startup continues.
 */
package com.g5e.xpromo;

import android.content.Context;

import androidx.core.app.NotificationChannelCompat;
import androidx.core.app.NotificationManagerCompat;

import com.g5e.xpromo.messaging.ADM.ADMMessagingHelper;
import com.g5e.xpromo.messaging.util.A3LMessagingInitProvider;
import com.google.firebase.FirebaseApp;

public class PushNotificationInit extends A3LMessagingInitProvider
{
  @Override
  public boolean onCreate()
  {
    // Guard exception to avoid crashing at runtime
    try
    {
      // When Amazon device messaging is unavailable, FirebaseApp.getInstance throws if no default
      // Firebase app exists. That skips super.onCreate and makes onCreate return false.
      if (!new ADMMessagingHelper().isADMAvailable(getContext()))
        FirebaseApp.getInstance();

      return super.onCreate();
    }
    catch (Throwable e)
    {
      e.printStackTrace();
    }
    finally
    {
      try
      {
        createPassiveChannel(getContext());
      }
      catch (Throwable e)
      {
        e.printStackTrace();
      }
    }

    return false;
  }

  private void createPassiveChannel(Context context)
  {
    NotificationChannelCompat.Builder builder
        = new NotificationChannelCompat.Builder(
        "g5_passive",
        NotificationManagerCompat.IMPORTANCE_LOW);

    // The channel is named with the platform's generic unknownName string, and its sound is
    // cleared.
    builder.setName(context.getResources().getString(android.R.string.unknownName));
    builder.setSound(null, null);

    NotificationManagerCompat
        .from(context)
        .createNotificationChannel(builder.build());
  }
}
