/*
 * Hands push tokens and messages to PushNotificationService, which passes them on to native code;
 * a message that PushNotification.handleIntent shows as a notification goes no further.
 */
package com.g5e.xpromo;

import android.content.Context;

import com.g5e.xpromo.messaging.A3LMessagingService;
import com.g5e.xpromo.messaging.RemoteMessage;

/**
 * The app's messaging component, named by the "com.a3l.clsName" manifest meta-data: tokens and
 * messages from FCM or ADM arrive here and go on to native code.
 */
public class PushMessagingReceiver extends A3LMessagingService
{
  /**
   * A failed ADM registration is broadcast without a token: nothing goes to native code then.
   */
  @Override
  public void onNewToken(Context context, String newToken)
  {
    if (newToken != null) PushNotificationService.gotRegistrationToken(newToken);
  }

  /**
   * In the background a payload with a large icon is shown as a notification; otherwise the
   * "g5_msg" payload, if any, goes to native code.
   */
  @Override
  public void onMessageReceived(Context context, RemoteMessage remoteMessage)
  {
    // Checked first, so a message shown as a notification never also reaches native code.
    if (PushNotification.handleIntent(context, remoteMessage.toIntent())) return;

    // Only the "g5_msg" entry is forwarded; all other data keys are dropped.
    String jsonString = remoteMessage.getData().get("g5_msg");
    if (jsonString != null) PushNotificationService.gotPushMessage(jsonString, false);
  }
}
