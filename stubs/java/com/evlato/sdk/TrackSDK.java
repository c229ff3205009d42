// Stand-in for the Jinke SDK's com.evlato.sdk.TrackSDK (not served by any registry): holds the
// host app's context that the SDK's views are built with.
package com.evlato.sdk;

import android.content.Context;

public final class TrackSDK {
    private static Context s_HostContext;

    private TrackSDK() {}

    /** Set by JKSdk.onCreate; a test may call it directly. */
    public static void init(Context hostContext) {
        s_HostContext = hostContext;
    }

    public static Context getHostContext() {
        return s_HostContext;
    }
}
