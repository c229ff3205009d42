/*
 * Forwards each broadcast to the receivers named in this receiver's manifest meta-data. On the
 * first onReceive it builds the list: it reads every key starting with "forward." and creates the
 * named class by reflection. The same instances are reused for as long as this object lives.
 * Before each forwarded call, this receiver's pending result is copied onto the target, so both
 * work on the same broadcast result. A failure in one target is logged and does not stop the
 * others.
 */
package com.g5e.xpromo;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.util.Log;

import java.lang.reflect.Method;
import java.util.ArrayList;

public class CompositeBroadcastReceiver extends BroadcastReceiver {
	
	/**
	 * Null until the first onReceive; filled lazily by LoadReceivers.
	 */
	protected ArrayList<BroadcastReceiver> m_receivers;

	protected void LoadReceivers(Context context) {
		try 
		{
	        PackageManager pm = context.getPackageManager();
	        // The meta-data comes from the manifest entry of the runtime class, so a subclass
	        // declared in the manifest reads its own entries.
	        ActivityInfo receiverInfo = pm.getReceiverInfo((new ComponentName(context, this.getClass())), PackageManager.GET_META_DATA);
	        if (receiverInfo != null && receiverInfo.metaData != null && receiverInfo.metaData.keySet() != null)
	        {
				Bundle metaData = receiverInfo.metaData;
				
				for (String key : metaData.keySet()) {
					if (!key.startsWith("forward."))
						continue;
					String receiverClassName = metaData.getString(key);
					Log.i("CompositeBroadcastReceiver", "Receiver found: \"" + receiverClassName + "\".");
					try {
						// Needs a public no-arg constructor. Only ClassNotFoundException is caught
						// here; any other failure jumps to the outer catch and stops loading the
						// remaining keys.
						BroadcastReceiver receiver = (BroadcastReceiver)Class.forName(receiverClassName).newInstance();
						m_receivers.add(receiver);
					} catch (ClassNotFoundException x) {
						Log.e("CompositeBroadcastReceiver", "Unable to load class: " + receiverClassName + ".");
					}
				}
	        }
	       
		} catch (Throwable x) {
			Log.e("CompositeBroadcastReceiver", "Unable to get receivers info.");
			x.printStackTrace();
		}
	}
	
	@Override
	public void onReceive(Context context, Intent intent) {
		// The list is created before loading, so a failed load leaves it empty or partial and is
		// never retried.
		if (m_receivers == null) {
			m_receivers = new ArrayList<BroadcastReceiver>();
			LoadReceivers(context);
		}
		for (BroadcastReceiver receiver: m_receivers) {
			try {
				// Hand this receiver's pending result over to the forwarded receiver.
				Method getPendingResult = BroadcastReceiver.class.getDeclaredMethod("getPendingResult");
				// The parameter type is taken from getPendingResult's return type, so the
				// PendingResult class never has to be named directly.
				Method setPendingResult = BroadcastReceiver.class.getDeclaredMethod("setPendingResult", new Class[] { getPendingResult.getReturnType() });
				setPendingResult.invoke(receiver, getPendingResult.invoke(this));
			} catch (Throwable x) {
				x.printStackTrace();
			}
			try {
				receiver.onReceive(context, intent);
			} catch (Throwable x) {
				Log.e("CompositeBroadcastReceiver", "Forwarding to " + receiver.getClass().getName() + " failed.");
				x.printStackTrace();
			}
		}
	}
}
