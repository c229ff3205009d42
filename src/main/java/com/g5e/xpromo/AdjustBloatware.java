/*
 * Connects the game's lifecycle and report callbacks to the Adjust attribution SDK. onInitialize
 * sets up everything else: it builds the config (sandbox when debugging, production otherwise),
 * starts the SDK, attaches the device id as a global callback parameter, and forwards the launch
 * intent's deep link. It then registers on the shared native context for later intents and passes
 * the FCM push token to Adjust once it arrives. Purchase and report events are dropped until
 * m_config is set, and onShutdown unregisters from the native context.
 */
package com.g5e.xpromo;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.util.Log;

import com.adjust.sdk.Adjust;
import com.adjust.sdk.AdjustAdRevenue;
import com.adjust.sdk.AdjustConfig;
import com.adjust.sdk.AdjustDeeplink;
import com.adjust.sdk.AdjustEvent;
import com.adjust.sdk.LogLevel;
import com.adjust.sdk.OnAdidReadListener;
import com.g5e.KDNativeContext;
import com.google.firebase.messaging.FirebaseMessaging;

import java.util.Map;

class AdjustBloatware implements IActivityListener, KDNativeContext.OnNewIntentListener {
	final String m_apiKey;
	final boolean m_isDebugMode;
	final String m_uniqueDeviceID;
	final String m_purchaseToken;
	/**
	 * Maps in-game report ids to Adjust event tokens; onReport ignores any id without an entry.
	 */
	final Map<String, String> m_reportEventTokens;
	final KDNativeContext m_nativeContext;
	/**
	 * Null until onInitialize runs; onPurchaseEx and onReport treat null as "SDK not started" and
	 * return early.
	 */
	AdjustConfig m_config;

	AdjustBloatware(
		String apiKey, boolean isDebugMode, String uniqueDeviceID, String purchaseToken,
		Map<String, String> reportEventTokens, KDNativeContext nativeContext)
	{
		m_apiKey = apiKey;
		m_isDebugMode = isDebugMode;
		m_uniqueDeviceID = uniqueDeviceID;
		m_purchaseToken = purchaseToken;
		m_reportEventTokens = reportEventTokens;
		m_nativeContext = nativeContext;
	}

	/**
	 * The id is not returned; it arrives later on the listener and is passed to native code
	 * through setAdID.
	 */
	void getAdIDAsync()
	{
		Adjust.getAdid(new OnAdidReadListener() {
			@Override
			public void onAdidRead(String adid) {
				setAdID(adid);
			}
		});
	}

	void onPurchaseEx(String orderID, String gpOrderID, String purchaseToken, int valueInCents)
	{
		if (m_config == null)
			return;
		// The field m_purchaseToken is the Adjust event token for purchases, unlike the
		// purchaseToken parameter, which is sent as a partner parameter below.
		final AdjustEvent purchaseEvent = new AdjustEvent(m_purchaseToken);
		// Converts cents to currency units, so 499 becomes 4.99, always reported as USD.
		purchaseEvent.setRevenue(valueInCents * 0.01, "USD");
		purchaseEvent.setOrderId(orderID);
		// The order id is also the deduplication id, so a repeated report of the same order
		// carries the same key.
		purchaseEvent.setDeduplicationId(orderID);
		purchaseEvent.addPartnerParameter("pp_transaction_id", orderID);
		purchaseEvent.addPartnerParameter("pp_purchase_id", gpOrderID);
		purchaseEvent.addPartnerParameter("pp_payment_method", purchaseToken);
		purchaseEvent.addPartnerParameter("pp_is_webshop", "0");
		Adjust.trackEvent(purchaseEvent);
	}

	void trackAdRevenue(String source, double revenue, String currency, String networkName, String adUnitName, String placement)
	{
		final AdjustAdRevenue adRevenue = new AdjustAdRevenue(source);
		adRevenue.setRevenue(revenue, currency);
		adRevenue.setAdRevenueNetwork(networkName);
		adRevenue.setAdRevenueUnit(adUnitName);
		adRevenue.setAdRevenuePlacement(placement);
		Adjust.trackAdRevenue(adRevenue);
	}

	@Override
	public void onInitialize(Context context) {
		// Assumes the context is an Activity; any other Context throws ClassCastException here.
		Activity activity = (Activity)context;
		m_config = new AdjustConfig(activity, m_apiKey, m_isDebugMode ? AdjustConfig.ENVIRONMENT_SANDBOX : AdjustConfig.ENVIRONMENT_PRODUCTION);
		if (m_isDebugMode)
			m_config.setLogLevel(LogLevel.VERBOSE);
		Adjust.initSdk(m_config);
		Adjust.addGlobalCallbackParameter("udid", m_uniqueDeviceID);
		{
			// Only the deep link from the launch intent is handled here; later ones come through
			// onNewIntent after the registration below.
			Uri uri = activity.getIntent().getData();
			if (uri != null) {
				Adjust.processDeeplink(new AdjustDeeplink(uri), activity.getApplicationContext());
			}
		}
		m_nativeContext.onNewIntentListeners.add(this);
		FirebaseMessaging
			.getInstance()
			.getToken()
			.addOnCompleteListener(task -> {
				if (task.isSuccessful()) {
					Adjust.setPushToken(task.getResult(), activity);
				} else {
					Log.w("AdjustBloatware", "Failed to get FCM registration token: " + task.getException().getMessage());
				}
			});
	}

	@Override
	public void onShutdown() {
		m_nativeContext.onNewIntentListeners.remove(this);
	}

	@Override
	public void onSuspend() {
		Adjust.onPause();
	}

	@Override
	public void onResume() {
		Adjust.onResume();
	}

	@Override
	public void onReport(String inGameID, String reportType, String[] reportFields) {
		if (m_config == null)
			return;
		final String eventTokenForId = m_reportEventTokens.get(inGameID);
		if (eventTokenForId != null) {
			Adjust.trackEvent(new AdjustEvent(eventTokenForId));
		}
	}

	@Override
	public void onNewIntent(Activity activity, Intent intent) {
		Uri uri = intent.getData();
		if (uri != null) {
			Adjust.processDeeplink(new AdjustDeeplink(uri), activity.getApplicationContext());
		}
	}

	static native void setAdID(String adID);

	/**
	 * Does nothing; purchases reach Adjust only through onPurchaseEx.
	 */
	@Override
	public void onPurchase(String orderID, int value, String purchaseToken, String purchaseData) {
	}
}
