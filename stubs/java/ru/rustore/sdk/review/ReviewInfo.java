// Stand-in for the RuStore review SDK (not served by any registry): the token requestReviewFlow
// gives and launchReviewFlow takes.
package ru.rustore.sdk.review;

public final class ReviewInfo {
    ReviewInfo() {}
}
