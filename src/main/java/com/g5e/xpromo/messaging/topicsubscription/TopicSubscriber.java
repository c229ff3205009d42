/*
 * Routes topic subscribe and unsubscribe requests to the FCM or ADM subscriber that matches an
 * exact platform string, and returns that subscriber's Task. The ADM path also receives the
 * Context, which the FCM path does not take.
 */
package com.g5e.xpromo.messaging.topicsubscription;

import android.content.Context;

import com.g5e.xpromo.messaging.ADM.topicsubscription.ADMTopicSubscriber;
import com.g5e.xpromo.messaging.FCM.topicsubscription.FCMTopicSubscriber;
import com.g5e.xpromo.messaging.exception.PlatformNotSupportedException;
import com.g5e.xpromo.tasks.Task;
import com.g5e.xpromo.tasks.TaskCompletionSource;

import java.util.concurrent.ScheduledThreadPoolExecutor;

public class TopicSubscriber {

    private final ScheduledThreadPoolExecutor executor = new ScheduledThreadPoolExecutor(1);

    public Task<Void> subscribeToTopic(final Context context, final String currentPlatform, final String topic) {

        // A new FCMTopicSubscriber is created for each call, so no subscriber state carries over
        // between requests.
        if ("FCM_PLATFORM".equals(currentPlatform)) {
            FCMTopicSubscriber topicSubscriber = new FCMTopicSubscriber();
            return topicSubscriber.subscribeToTopic(topic);
        } else if ("ADM_PLATFORM".equals(currentPlatform)) {
            ADMTopicSubscriber topicSubscriber = new ADMTopicSubscriber();
            return topicSubscriber.subscribeToTopic(context, topic);
        } else {
            // A platform other than "FCM_PLATFORM" or "ADM_PLATFORM", including null, produces a
            // Task already failed with PlatformNotSupportedException instead of a thrown
            // exception.
            return getPlatformNotSupportedTask();
        }
    }

    /**
     * Mirrors subscribeToTopic branch for branch, calling the unsubscribe method on the same kind
     * of subscriber.
     */
    public Task<Void> unsubscribeFromTopic(final Context context, final String currentPlatform, final String topic) {
        if ("FCM_PLATFORM".equals(currentPlatform)) {
            FCMTopicSubscriber topicSubscriber = new FCMTopicSubscriber();
            return topicSubscriber.unsubscribeFromTopic(topic);
        } else if ("ADM_PLATFORM".equals(currentPlatform)) {
            ADMTopicSubscriber topicSubscriber = new ADMTopicSubscriber();
            return topicSubscriber.unsubscribeFromTopic(context, topic);
        } else {
            return getPlatformNotSupportedTask();
        }
    }

    private Task<Void> getPlatformNotSupportedTask() {
        final TaskCompletionSource<Void> taskCompletionSource = new TaskCompletionSource<>();
        taskCompletionSource.setException(new PlatformNotSupportedException("None of the valid platforms available."));
        return taskCompletionSource.getTask();
    }
}
