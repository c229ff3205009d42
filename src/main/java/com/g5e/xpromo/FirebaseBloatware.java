/*
 * Turns game reports into Firebase Analytics events. A mapped report id logs its configured event
 * name, and an "inc_level" report also logs a level-up, with the level parsed from the second
 * field. onInitialize must run before onReport, because m_analytics stays null until then.
 */
package com.g5e.xpromo;

import android.content.Context;
import android.os.Bundle;

import com.google.firebase.analytics.FirebaseAnalytics;

import java.util.Map;

class FirebaseBloatware implements IActivityListener {
	final Map<String, String> m_reportEvents;
	FirebaseAnalytics m_analytics;

	FirebaseBloatware(Map<String, String> reportEvents) {
		m_reportEvents = reportEvents;
	}

	@Override
	public void onInitialize(Context context) {
		m_analytics = FirebaseAnalytics.getInstance(context);
	}

	@Override
	public void onShutdown() {

	}

	@Override
	public void onSuspend() {

	}

	@Override
	public void onResume() {

	}

	@Override
	public void onReport(String inGameID, String reportType, String[] reportFields) {
		final String reportEvent = m_reportEvents.get(inGameID);
		if (reportEvent != null)	{
			// This name maps to the library's standard tutorial constant; any other mapped name is
			// logged as-is with empty parameters.
			if (reportEvent.equals("tutorial_complete")) {
				m_analytics.logEvent(FirebaseAnalytics.Event.TUTORIAL_COMPLETE, new Bundle());
			} else {
				m_analytics.logEvent(reportEvent, new Bundle());
			}
		}
		// Field 1 must parse as a long, so {"x", "12"} logs level 12; a non-numeric value throws
		// NumberFormatException.
		if (reportType.equals("inc_level") && reportFields.length >= 2) {
			Bundle params = new Bundle();
			params.putLong(FirebaseAnalytics.Param.LEVEL, Long.parseLong(reportFields[1]));
			m_analytics.logEvent(FirebaseAnalytics.Event.LEVEL_UP, params);
		}
	}

	@Override
	public void onPurchase(String orderID, int value, String purchaseToken, String purchaseData) {

	}
}
