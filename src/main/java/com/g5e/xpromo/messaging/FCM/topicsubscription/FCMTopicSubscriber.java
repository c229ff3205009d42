/*
 * Adapts Firebase topic subscribe and unsubscribe calls to the project's Task type. Each returned
 * Task is resolved with the Firebase result, or failed with the Firebase exception, once the
 * Firebase call completes.
 */
package com.g5e.xpromo.messaging.FCM.topicsubscription;

import com.g5e.xpromo.tasks.Task;
import com.g5e.xpromo.tasks.TaskCompletionSource;
import com.google.firebase.messaging.FirebaseMessaging;

public class FCMTopicSubscriber {

  private final FirebaseMessaging firebaseMessaging;

  public FCMTopicSubscriber() {
    // The Firebase instance is looked up once per subscriber object and reused by both methods.
    firebaseMessaging = FirebaseMessaging.getInstance();
  }

  public Task<Void> subscribeToTopic(String topic) {
    final TaskCompletionSource<Void> taskCompletionSource = new TaskCompletionSource<>();
    // The listener is attached before returning, so callers receive a Task that settles later
    // rather than the Firebase Task itself.
    firebaseMessaging.subscribeToTopic(topic)
        .addOnCompleteListener(task -> {
          if (task.isSuccessful()) {
            taskCompletionSource.setResult(task.getResult());
          } else {
            taskCompletionSource.setException(task.getException());
          }
        });
    return taskCompletionSource.getTask();
  }

  public Task<Void> unsubscribeFromTopic(String topic) {
    final TaskCompletionSource<Void> taskCompletionSource = new TaskCompletionSource<>();
    firebaseMessaging.unsubscribeFromTopic(topic)
        .addOnCompleteListener(task -> {
          if (task.isSuccessful()) {
            taskCompletionSource.setResult(task.getResult());
          } else {
            taskCompletionSource.setException(task.getException());
          }
        });
    return taskCompletionSource.getTask();
  }
}
