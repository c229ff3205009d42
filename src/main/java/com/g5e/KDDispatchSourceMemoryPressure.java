/*
 * Passes the system's memory-trim callbacks on as signals: the constructor registers on the
 * application context, each trim level or low-memory event is signalled, and cancel unregisters.
 */
package com.g5e;

import android.content.ComponentCallbacks2;
import android.content.Context;
import android.content.res.Configuration;

/**
 * Signals the trim-memory level whenever Android asks the app to release memory.
 */
class KDDispatchSourceMemoryPressure extends KDNativeDispatchSource implements ComponentCallbacks2 {
    private final Context m_Context;

    KDDispatchSourceMemoryPressure(Context context) {
        // Registering and unregistering must use the same context, so the application context is
        // kept for both.
        m_Context = context.getApplicationContext();
        m_Context.registerComponentCallbacks(this);
    }

    @Override
    public void onTrimMemory(int level) {
        signal(level);
    }

    @Override
    public void onLowMemory() {
        // onLowMemory carries no level, so it is reported as the most severe trim level.
        signal(TRIM_MEMORY_COMPLETE);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
    }

    @Override
    protected void onCancel() {
        m_Context.unregisterComponentCallbacks(this);
    }
}
