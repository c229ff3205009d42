// Stand-in for the RuStore review SDK (not served by any registry): a review flow is always
// granted and each launch is counted in launchCount.
package ru.rustore.sdk.review;

import ru.rustore.sdk.core.tasks.Task;

public final class RuStoreReviewManager {
    /** How many review flows were launched. */
    public static int launchCount;

    RuStoreReviewManager() {}

    public Task<ReviewInfo> requestReviewFlow() {
        return Task.success(new ReviewInfo());
    }

    public Task<Void> launchReviewFlow(ReviewInfo info) {
        ++launchCount;
        return Task.success(null);
    }
}
