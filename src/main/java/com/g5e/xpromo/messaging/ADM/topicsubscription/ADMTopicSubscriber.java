/*
 * Subscribes the device to ADM topics and unsubscribes it, each request running on AsyncTask's
 * thread pool and surfaced as a Task<Void>. Each request obtains an event receiver, sends the ADM
 * call, blocks until the receiver reports, unregisters it, and turns a reported error or a missing
 * topic into an exception that fails the Task.
 */
package com.g5e.xpromo.messaging.ADM.topicsubscription;

import android.content.Context;
import android.os.AsyncTask;

import com.amazon.device.messaging.ADM;
import com.g5e.xpromo.messaging.ADM.ADMMessagingHelper;
import com.g5e.xpromo.messaging.ADM.EventReceiver;
import com.g5e.xpromo.messaging.exception.TopicSubscriptionException;
import com.g5e.xpromo.messaging.exception.TopicUnsubscriptionException;
import com.g5e.xpromo.tasks.Task;
import com.g5e.xpromo.tasks.TaskCompletionSource;

public class ADMTopicSubscriber {

    private static final String TAG = "ADMTopicSubscriber";
    private final ADMMessagingHelper admMessagingHelper;

    public ADMTopicSubscriber() {
        admMessagingHelper = new ADMMessagingHelper();
    }

    public Task<Void> subscribeToTopic(Context context, String topic) {
        return getTask(() -> subscribe(context, topic));
    }

    public Task<Void> unsubscribeFromTopic(Context context, String topic) {
        return getTask(() -> unsubscribe(context, topic));
    }

    private Task<Void> getTask(Runnable runnable){
        TaskCompletionSource<Void> taskCompletionSource = new TaskCompletionSource<>();
        // Any exception from the runnable fails the Task instead of escaping the pool thread;
        // normal completion sets a null result.
        AsyncTask.THREAD_POOL_EXECUTOR.execute(() -> {
            try {
                runnable.run();
                taskCompletionSource.setResult(null);
            } catch (Exception e) {
                taskCompletionSource.setException(e);
            }
        });
        return taskCompletionSource.getTask();
    }

    private void subscribe(Context context, String topic) throws TopicSubscriptionException {
        ADM admInstance = admMessagingHelper.getADMInstance(context);
        // The receiver is fetched before the request is sent and removed in finally, whatever the
        // outcome.
        EventReceiver receiver = admMessagingHelper.getRegisteredEventReceiver(context);
        admInstance.subscribeToTopic(topic);
        try {
            receiver.awaitAction();
        } catch (InterruptedException e) {
            // Restores the interrupt flag before reporting the interruption as a subscription
            // failure.
            Thread.currentThread().interrupt();
            throw new TopicSubscriptionException("ADM Topic subscription interrupted");
        } finally {
            context.unregisterReceiver(receiver);
        }
        String error = receiver.getError();
        // A receiver error wins; otherwise a null topic means the wait ended without confirmation
        // and is reported as a timeout.
        if (error != null) {
            throw new TopicSubscriptionException(error);
        }
        if (receiver.getTopic() == null) {
            throw new TopicSubscriptionException("Topic Subscription time out");
        }
    }

    private void unsubscribe(Context context, String topic) throws TopicUnsubscriptionException {
        ADM admInstance = admMessagingHelper.getADMInstance(context);
        EventReceiver receiver = admMessagingHelper.getRegisteredEventReceiver(context);
        // Mirrors subscribe with the unsubscription exception type; success likewise requires the
        // receiver to report a topic.
        admInstance.unsubscribeFromTopic(topic);
        try {
            receiver.awaitAction();
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            throw new TopicUnsubscriptionException("ADM Topic unsubscription interrupted");
        } finally {
            context.unregisterReceiver(receiver);
        }
        String error = receiver.getError();
        if (error != null) {
            throw new TopicUnsubscriptionException(error);
        }
        if (receiver.getTopic() == null) {
            throw new TopicUnsubscriptionException("Topic Unsubscription time out");
        }
    }
}
