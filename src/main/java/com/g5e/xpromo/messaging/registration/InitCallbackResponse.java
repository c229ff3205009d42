/*
 * Immutable result of a device registration attempt, holding the status string, an optional error
 * message and exception, and the token.
 */
package com.g5e.xpromo.messaging.registration;

public class InitCallbackResponse {
    private final String status;
    private final String errorMessage;
    private final Exception exception;
    private final String token;

    public InitCallbackResponse(String status, String errorMessage, Exception exception, String token) {
        this.status = status;
        this.errorMessage = errorMessage;
        this.exception = exception;
        this.token = token;
    }

    public boolean isSuccessful() {
        // Only the exact, case-sensitive status "SUCCESS" counts as success; "FAIL", any other
        // string or null returns false.
        if ("SUCCESS".equals(status)) {
            return true;
        }

        return false;
    }

    public String getStatus() {
        return status;
    }

    public String getErrorMessage() {
        return errorMessage;
    }

    public Exception getException() {
        return exception;
    }

    public String getToken() {
        return token;
    }
}
