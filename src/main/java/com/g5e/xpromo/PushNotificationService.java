/*
 * Bridges push messaging to native code. On initialize it fetches the registration token and
 * forwards it through gotRegistrationToken. Every intent that carries a "g5_msg" extra, the launch
 * intent included, goes through gotPushMessage. The service registers itself as a new-intent
 * listener on the shared KDNativeContext in onInitialize and unregisters in onShutdown.
 */
package com.g5e.xpromo;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import com.g5e.KDNativeContext;
import com.g5e.xpromo.messaging.A3LMessaging;
import com.g5e.xpromo.tasks.Task;

class PushNotificationService implements IActivityListener, KDNativeContext.OnNewIntentListener
{
  PushNotificationService(KDNativeContext nativeContext)
  {
    this.m_nativeContext = nativeContext;
  }

  static native void gotPushMessage(String message, boolean fromIntent);

  static native void gotRegistrationToken(String token);

  @Override
  public void onResume()
  {
  }

  @Override
  public void onSuspend()
  {
  }

  @Override
  public void onPurchase(String product_id,
                         int quantity,
                         String transaction_id,
                         String event_json)
  {
  }

  @Override
  public void onReport(String action,
                       String eventName,
                       String[] extraStringArgs)
  {
  }

  /**
   * The context must be an Activity, or the cast throws. A failed token fetch is only logged, so
   * native code gets no token in that case.
   */
  @Override
  public void onInitialize(Context context)
  {
    final Activity activity = (Activity) context;

    A3LMessaging
      .getToken()
      .addOnCompleteListener(
        (Task<String> task) ->
        {
          if (!task.isSuccessful())
          {
            Log.w(
              "xpromo",
              "Fetching registration token failed",
              task.getException());
            return;
          }

          gotRegistrationToken(task.getResult());
        });

    // add intent receiver
    m_nativeContext.onNewIntentListeners.add(this);
    // The launch intent is replayed on the UI thread, so a message that started the app reaches
    // native code by the same path as later intents.
    activity.runOnUiThread(() -> onNewIntent(activity, activity.getIntent()));
  }

  @Override
  public void onShutdown()
  {
    m_nativeContext.onNewIntentListeners.remove(this);
  }

  @Override
  public void onNewIntent(Activity activity, Intent intent)
  {
    Bundle extras = intent.getExtras();
    if (extras == null) return;

    String jsonString = extras.getString("g5_msg");
    if (jsonString == null) return;

    // Passes true for fromIntent, because this path handles only intents.
    gotPushMessage(jsonString, true);
  }

  final KDNativeContext m_nativeContext;
}
