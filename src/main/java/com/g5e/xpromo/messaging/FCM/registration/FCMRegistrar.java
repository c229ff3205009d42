/*
 * Wraps the Firebase token request in two forms. getToken returns a Task that mirrors the Firebase
 * outcome. registerDevice reports the outcome through an OnInitCallback, using DeviceRegistrar's
 * response builder: it tags the result "SUCCESS" with the token, or "FAIL" with a message and
 * exception.
 */
package com.g5e.xpromo.messaging.FCM.registration;

import android.util.Log;

import com.g5e.xpromo.messaging.exception.RegistrationException;
import com.g5e.xpromo.messaging.registration.DeviceRegistrar;
import com.g5e.xpromo.messaging.registration.OnInitCallback;
import com.g5e.xpromo.tasks.Task;
import com.g5e.xpromo.tasks.TaskCompletionSource;
import com.google.firebase.messaging.FirebaseMessaging;

public class FCMRegistrar {

  private static final String TAG = "FCMRegistrar";

  public Task<String> getToken() {
    // The returned Task is still pending when this method returns; it completes only when the
    // Firebase listener copies the result or exception into this source.
    final TaskCompletionSource<String> taskCompletionSource = new TaskCompletionSource<>();
    FirebaseMessaging.getInstance().getToken()
        .addOnCompleteListener(task -> {
          if (task.isSuccessful()) {
            taskCompletionSource.setResult(task.getResult());
          } else {
            taskCompletionSource.setException(task.getException());
          }
        });
    return taskCompletionSource.getTask();
  }

  public void registerDevice(final OnInitCallback callback) {
    FirebaseMessaging.getInstance().getToken()
        .addOnCompleteListener(task -> {
          DeviceRegistrar deviceRegistrar = new DeviceRegistrar();

          if (!task.isSuccessful()) {
            Log.w(TAG, "Fetching FCM registration token failed", task.getException());
            // A failed Firebase task with no exception still gives the callback a non-null
            // exception, built here with a fixed message.
            if(task.getException()!= null) {
              deviceRegistrar.sendCallBackResponse(callback, "FAIL", task.getException().getMessage(), task.getException(), null);
            } else {
             deviceRegistrar.sendCallBackResponse(callback, "FAIL", "Unknown error occurred", new RegistrationException("Unknown error occurred"), null);
            }
            return;
          }

          deviceRegistrar.sendCallBackResponse(callback, "SUCCESS", null, null, task.getResult());
        });
  }
}
