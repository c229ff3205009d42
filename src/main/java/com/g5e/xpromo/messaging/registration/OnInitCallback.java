/*
 * One abstract method, so a lambda can stand in as the callback.
 */
package com.g5e.xpromo.messaging.registration;

/**
 * Receives the outcome of a device registration, on the thread that finished it.
 */
public interface OnInitCallback {
    void onReady(InitCallbackResponse response);
}
