// Stand-in for the Jinke SDK's com.evlato.sdk.utils.DensityUtils (not served by any registry).
package com.evlato.sdk.utils;

import android.content.Context;

public final class DensityUtils {
    private DensityUtils() {}

    /** dp to px with the display density, rounded to the nearest pixel. */
    public static int dp2px(Context context, float dp) {
        return (int) (dp * context.getResources().getDisplayMetrics().density + 0.5f);
    }
}
