/*
 * Rebroadcasts each received ADM intent: A3LMessagingServiceHelper.createMessageIntent builds a
 * new intent from it for the app's messaging component, and this receiver sends that intent.
 */
package com.g5e.xpromo.messaging.ADM.messaging;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.g5e.xpromo.messaging.util.A3LMessagingServiceHelper;

/**
 * Receives ADM messages ("com.amazon.device.messaging.intent.RECEIVE") and rebroadcasts them to
 * the app component named by the "com.a3l.clsName" manifest meta-data, as the FCM listener does.
 */
public class A3LMessagingADMPlatformListener extends BroadcastReceiver {

  @Override
  public void onReceive(Context context, Intent intent) {
    context.sendBroadcast(A3LMessagingServiceHelper.createMessageIntent(context, intent));
  }
}
