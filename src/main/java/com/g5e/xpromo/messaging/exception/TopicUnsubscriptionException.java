/*
 * Mirrors the subscription error, with its own type so callers can tell the two apart.
 */
package com.g5e.xpromo.messaging.exception;

/**
 * An ADM topic unsubscription failed or timed out. Unchecked: it is thrown where no throws clause can carry it.
 */
public class TopicUnsubscriptionException extends RuntimeException {
    public TopicUnsubscriptionException(String message) {
        super(message);
    }
}
