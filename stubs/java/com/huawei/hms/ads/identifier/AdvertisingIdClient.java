// Stand-in for the Huawei HMS advertising-id client (not served by any registry). No HMS here:
// it fails like a device without HMS unless a test sets `id`.
package com.huawei.hms.ads.identifier;

import android.content.Context;

import java.io.IOException;

/**
 * Ignores the context, and Info lacks isLimitAdTrackingEnabled, which the HMS Info offers.
 */
public final class AdvertisingIdClient {
    /** Test hook: the advertising id to answer with; null means HMS is not available. */
    public static String id;

    private AdvertisingIdClient() {}

    public static Info getAdvertisingIdInfo(Context context) throws IOException {
        if (id == null)
            throw new IOException("HMS not available");
        return new Info(id);
    }

    public static final class Info {
        private final String m_Id;

        public Info(String id) {
            m_Id = id;
        }

        public String getId() {
            return m_Id;
        }
    }
}
