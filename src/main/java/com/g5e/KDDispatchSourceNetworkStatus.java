/*
 * Reports default-network connectivity as 1 or 0 through a ConnectivityManager callback, which is
 * registered in the constructor and unregistered on cancel.
 */
package com.g5e;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.Network;

/**
 * Signals 1 when a default network becomes available and 0 when it is lost.
 */
class KDDispatchSourceNetworkStatus extends KDNativeDispatchSource {
    private final ConnectivityManager m_ConnectivityManager;

    /**
     * A field, so that onCancel unregisters the very instance that was registered.
     */
    private final ConnectivityManager.NetworkCallback m_Callback = new ConnectivityManager.NetworkCallback() {
        @Override
        public void onAvailable(Network network) {
            // If a default network already exists at registration, this runs right away, so the
            // current state arrives without waiting for a change.
            signal(1);
        }

        @Override
        public void onLost(Network network) {
            signal(0);
        }
    };

    KDDispatchSourceNetworkStatus(Context context) {
        m_ConnectivityManager = (ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);
        m_ConnectivityManager.registerDefaultNetworkCallback(m_Callback);
    }

    @Override
    protected void onCancel() {
        m_ConnectivityManager.unregisterNetworkCallback(m_Callback);
    }
}
