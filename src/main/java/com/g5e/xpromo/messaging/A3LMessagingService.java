/*
 * A base broadcast receiver for push events. A registration broadcast passes its "deviceId" extra
 * to onNewToken, and a message broadcast is turned into a RemoteMessage for onMessageReceived.
 * Subclasses implement both callbacks, and any other action is ignored.
 */
package com.g5e.xpromo.messaging;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

public abstract class A3LMessagingService extends BroadcastReceiver {
    private final String TAG = "A3LMessagingService";

    @Override
    public void onReceive(Context context, Intent intent) {
        if ("com.g5e.xpromo.messaging.intent.REGISTRATION".equals(intent.getAction())) {
            Log.d(TAG, "Received token:");
            String token = intent.getExtras().getString("deviceId");
            onNewToken(context, token);
        } else if ("com.g5e.xpromo.messaging.intent.MESSAGE".equals(intent.getAction())) {
            Log.d(TAG, "Received Message:");
            RemoteMessage message = RemoteMessage.createRemoteMessage(intent);
            onMessageReceived(context, message);
        }
    }

    public abstract void onMessageReceived(Context context, RemoteMessage remoteMessage);

    public abstract void onNewToken(Context context, String newToken);
}
