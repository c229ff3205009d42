/*
 * Checked, so callers must catch or declare it; it holds only a message.
 */
package com.g5e.xpromo.messaging.exception;

/**
 * Getting a registration token failed; the message says why.
 */
public class RegistrationException extends Exception {
    public RegistrationException(String message) {
        super(message);
    }
}
