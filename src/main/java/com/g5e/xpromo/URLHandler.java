/*
 * Forwards URIs that open the app to native code through handleOpenURL. The launch intent's data
 * is forwarded once in onInitialize, and the data of each later intent is forwarded while this
 * handler is registered as a new-intent listener.
 */
package com.g5e.xpromo;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import com.g5e.KDNativeContext;

class URLHandler implements IActivityListener, KDNativeContext.OnNewIntentListener
{
  URLHandler(KDNativeContext nativeContext)
  {
    this.m_nativeContext = nativeContext;
  }

  static native void handleOpenURL(String url);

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

  @Override
  public void onInitialize(Context context)
  {
    Activity activity = (Activity) context;

    // handle URL scheme which opened application
    {
      // The launch URI is handled before this object registers as a listener, so it is forwarded
      // once here and not again through onNewIntent.
      Uri launchUri = activity.getIntent().getData();
      if (launchUri != null) handleOpenURL(launchUri.toString());
    }

    // add intent receiver
    m_nativeContext.onNewIntentListeners.add(this);
  }

  @Override
  public void onShutdown()
  {
    m_nativeContext.onNewIntentListeners.remove(this);
  }

  @Override
  public void onNewIntent(Activity activity, Intent intent)
  {
    // Intents that carry no data URI are ignored.
    Uri uri = intent.getData();
    if (uri != null) handleOpenURL(uri.toString());
  }

  final KDNativeContext m_nativeContext;
}
