/*
 * Helpers for the ADM client: a guarded check that ADM can be used, a plain constructor for the
 * ADM object, and a receiver registered for the service's registration and topic answers. Only
 * isADMAvailable guards the ADM constructor, so callers check it before using the other two.
 */
package com.g5e.xpromo.messaging.ADM;

import android.content.Context;
import android.content.IntentFilter;

import androidx.core.content.ContextCompat;

import com.amazon.device.messaging.ADM;

public class ADMMessagingHelper {

    /**
     * False when the ADM library is missing from the device or the device does not support ADM.
     */
    public boolean isADMAvailable(Context context) {
        try {
            // Catching Throwable also covers the linkage error thrown when the ADM classes are
            // absent.
            return new ADM(context).isSupported();
        } catch (Throwable e) {
            return false;
        }
    }

    public ADM getADMInstance(Context context) {
        return new ADM(context);
    }

    /**
     * The caller unregisters the receiver from the same context once it has its answer. Exported,
     * because the ADM service answers from its own process.
     */
    public EventReceiver getRegisteredEventReceiver(Context context) {
        EventReceiver receiver = new EventReceiver();
        // Both answer actions go to one receiver, whichever request the caller makes.
        IntentFilter filter = new IntentFilter(EventReceiver.ACTION_REGISTRATION);
        filter.addAction(EventReceiver.ACTION_TOPIC);
        ContextCompat.registerReceiver(context, receiver, filter, ContextCompat.RECEIVER_EXPORTED);
        return receiver;
    }
}
