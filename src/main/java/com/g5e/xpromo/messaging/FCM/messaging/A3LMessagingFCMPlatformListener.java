/*
 * Relays Firebase Cloud Messaging callbacks to the app as explicit broadcasts. A refreshed token
 * goes out as a registration intent carrying it. Each incoming message is first converted into an
 * Intent and then addressed as a message intent.
 */
package com.g5e.xpromo.messaging.FCM.messaging;

import android.content.Intent;

import com.g5e.xpromo.messaging.FCM.FCMMessagingHelper;
import com.g5e.xpromo.messaging.util.A3LMessagingServiceHelper;
import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

public class A3LMessagingFCMPlatformListener extends FirebaseMessagingService {

  private final String TAG = "A3LFCMPlatformListener";

  @Override
  public void onNewToken(String deviceId) {
    sendBroadcast(A3LMessagingServiceHelper.getDeviceIdIntent(this, deviceId));
  }

  @Override
  public void onMessageReceived(RemoteMessage msg) {
    Intent intent = new FCMMessagingHelper().transformFCMMessageIntoIntent(msg);
    sendBroadcast(A3LMessagingServiceHelper.createMessageIntent(this, intent));
  }
}
