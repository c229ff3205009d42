/*
 * Chooses between the ADM and FCM registrars by an exact platform string. It either starts
 * callback-based registration on a new thread or returns a token Task. It also builds the
 * InitCallbackResponse objects that the registrars hand to callers.
 */
package com.g5e.xpromo.messaging.registration;

import android.content.Context;

import com.g5e.xpromo.messaging.ADM.registration.ADMRegistrar;
import com.g5e.xpromo.messaging.FCM.registration.FCMRegistrar;
import com.g5e.xpromo.messaging.exception.PlatformNotSupportedException;
import com.g5e.xpromo.tasks.Task;
import com.g5e.xpromo.tasks.TaskCompletionSource;

public class DeviceRegistrar {
    private final String TAG = "DeviceRegistrar";

    public void startDeviceRegistration(final Context context, final OnInitCallback onInitCallback, final String currentPlatform) {
        // The platform check runs inside the new thread, so a string matching neither
        // "ADM_PLATFORM" nor "FCM_PLATFORM" ends the thread without invoking the callback.
        new Thread() {

            @Override
            public void run() {
                if ("ADM_PLATFORM".equals(currentPlatform)) {
                    ADMRegistrar admRegistrar = new ADMRegistrar();
                    admRegistrar.registerDevice(context, onInitCallback);
                } else if ("FCM_PLATFORM".equals(currentPlatform)) {
                    FCMRegistrar fcmRegistrar = new FCMRegistrar();
                    fcmRegistrar.registerDevice(onInitCallback);
                }
            }
        }.start();

    }

    public void sendCallBackResponse(final OnInitCallback callback,
                                      final String status,
                                      final String message,
                                      final Exception exception,
                                      final String token) {
        // A null callback makes this a no-op; otherwise the four values pass through unchanged,
        // for example "FAIL" with a message and exception but a null token.
        if (callback != null) {
            callback.onReady(new InitCallbackResponse(status, message, exception, token));
        }
    }

    public Task<String> getToken(final Context context, final String currentPlatform) {
        if ("ADM_PLATFORM".equals(currentPlatform)) {
            ADMRegistrar admRegistrar = new ADMRegistrar();
            return admRegistrar.getToken(context);
        } else if ("FCM_PLATFORM".equals(currentPlatform)) {
            FCMRegistrar fcmRegistrar = new FCMRegistrar();
            return fcmRegistrar.getToken();
        } else {
            // Unknown or null platforms get an already-failed Task rather than a thrown exception,
            // so callers see the error through the Task.
            return getPlatformNotSupportedTask();
        }
    }

    private Task<String> getPlatformNotSupportedTask() {
        final TaskCompletionSource<String> taskCompletionSource = new TaskCompletionSource<>();
        taskCompletionSource.setException(new PlatformNotSupportedException("None of the valid platforms available."));
        return taskCompletionSource.getTask();
    }
}
