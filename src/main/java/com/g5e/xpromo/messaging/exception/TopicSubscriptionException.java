/*
 * Holds only the message, and is kept apart from the unsubscription error so each can be caught
 * alone.
 */
package com.g5e.xpromo.messaging.exception;

/**
 * An ADM topic subscription failed or timed out. Unchecked: it is thrown where no throws clause can carry it.
 */
public class TopicSubscriptionException extends RuntimeException {
    public TopicSubscriptionException(String message) {
        super(message);
    }
}
