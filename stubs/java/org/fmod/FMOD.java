// Stand-in for FMOD's Java helper org.fmod.FMOD (not served by any registry): keeps the context
// it is initialised with and counts init/close calls so a test can read them.
package org.fmod;

import android.content.Context;

public final class FMOD {
    /** The context from the last init; close clears it. */
    public static Context context;
    public static int initCount;
    public static int closeCount;

    private FMOD() {}

    public static void init(Context ctx) {
        context = ctx;
        ++initCount;
    }

    public static void close() {
        context = null;
        ++closeCount;
    }
}
