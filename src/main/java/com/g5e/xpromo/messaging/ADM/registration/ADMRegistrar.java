/*
 * Obtains an Amazon Device Messaging registration token, reusing the one ADM already holds or
 * starting a new registration and blocking until an event receiver reports the outcome.
 * registerDevice runs this lookup on the calling thread and delivers the result as a broadcast or
 * through a callback, while getToken runs it on a thread pool and exposes it as a Task. Both share
 * getRegistrationId and createRegistrationId.
 */
package com.g5e.xpromo.messaging.ADM.registration;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;

import com.amazon.device.messaging.ADM;
import com.g5e.xpromo.messaging.ADM.ADMMessagingHelper;
import com.g5e.xpromo.messaging.ADM.EventReceiver;
import com.g5e.xpromo.messaging.exception.RegistrationException;
import com.g5e.xpromo.messaging.registration.DeviceRegistrar;
import com.g5e.xpromo.messaging.registration.OnInitCallback;
import com.g5e.xpromo.messaging.util.A3LMessagingServiceHelper;
import com.g5e.xpromo.tasks.Task;
import com.g5e.xpromo.tasks.TaskCompletionSource;

public class ADMRegistrar {

    /**
     * Sent to the callback on success; a failure sends the literal "FAIL" with the exception's
     * message.
     */
    private static final String RESPONSE_CODE_SUCCESS = "SUCCESS";

    private ADMMessagingHelper admMessagingHelper;

    public ADMRegistrar() {
        admMessagingHelper = new ADMMessagingHelper();
    }

    public void registerDevice(Context context, OnInitCallback callback) {
        DeviceRegistrar registrar = new DeviceRegistrar();
        String registrationToken = null;
        String message = null;
        RegistrationException exception = null;
        try {
            registrationToken = getRegistrationId(context);
        } catch (RegistrationException e) {
            exception = e;
            message = e.getMessage();
        }
        // Without a callback the token, null after a failure, is broadcast and the error is
        // dropped; with one, code, message, exception and token all go to the callback.
        if (callback == null) {
            Intent deviceIdIntent = A3LMessagingServiceHelper.getDeviceIdIntent(context, registrationToken);
            context.sendBroadcast(deviceIdIntent);
        } else {
            registrar.sendCallBackResponse(callback, exception == null ? RESPONSE_CODE_SUCCESS : "FAIL", message, exception, registrationToken);
        }
    }

    public Task<String> getToken(Context context) {
        TaskCompletionSource<String> taskCompletionSource = new TaskCompletionSource<>();
        // A new registration blocks while waiting for ADM, so it runs on AsyncTask's shared pool
        // and the Task completes with the token or the RegistrationException.
        AsyncTask.THREAD_POOL_EXECUTOR.execute(() -> {
            try {
                String token = getRegistrationId(context);
                taskCompletionSource.setResult(token);
            } catch (RegistrationException exception) {
                taskCompletionSource.setException(exception);
            }
        });
        return taskCompletionSource.getTask();
    }

    private String getRegistrationId(Context context) throws RegistrationException {
        ADM admInstance = admMessagingHelper.getADMInstance(context);
        String registrationToken = admInstance.getRegistrationId();
        // A null id means ADM holds no registration for this device yet, so a new one is started.
        if (registrationToken == null) {
            registrationToken = createRegistrationId(context, admInstance);
        }
        return registrationToken;
    }

    private String createRegistrationId(Context context, ADM admInstance) throws RegistrationException {
        // The receiver is fetched before startRegister is called so it is in place when the
        // registration result arrives.
        EventReceiver receiver = admMessagingHelper.getRegisteredEventReceiver(context);
        admInstance.startRegister();
        try {
            receiver.awaitAction();
        } catch (InterruptedException e) {
            // Restores the interrupt flag before turning the interruption into a
            // RegistrationException.
            Thread.currentThread().interrupt();
            throw new RegistrationException("ADM registration interrupted");
        } finally {
            // Unregistering in finally removes the receiver on every exit path, including
            // interruption.
            context.unregisterReceiver(receiver);
        }
        String error = receiver.getError();
        // A reported error wins; if neither an error nor a token arrived, the wait ended without a
        // result and is reported as a timeout.
        if (error != null) {
            throw new RegistrationException(error);
        }
        if (receiver.getRegistrationToken() == null) {
            throw new RegistrationException("Registration time out");
        }
        return receiver.getRegistrationToken();
    }
}
