// Stand-in for the RuStore review SDK (not served by any registry): makes review managers.
package ru.rustore.sdk.review;

import android.content.Context;

public final class RuStoreReviewManagerFactory {
    public static final RuStoreReviewManagerFactory INSTANCE = new RuStoreReviewManagerFactory();

    private RuStoreReviewManagerFactory() {}

    public RuStoreReviewManager create(Context context) {
        return new RuStoreReviewManager();
    }
}
