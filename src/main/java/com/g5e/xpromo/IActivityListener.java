/*
 * A module sees onInitialize before any other call and onShutdown after all of them, with
 * onSuspend and onResume in between as the activity leaves and returns.
 */
package com.g5e.xpromo;

import android.content.Context;

/**
 * An xpromo module the engine creates and drives through the activity's life: initialise with the
 * activity, suspend/resume with it, shut down with it, and forward game reports and purchases.
 */
interface IActivityListener {
	void onInitialize(Context context);

	void onShutdown();

	void onSuspend();

	void onResume();

	void onReport(String inGameID, String reportType, String[] reportFields);

	void onPurchase(String orderID, int value, String purchaseToken, String purchaseData);
}
