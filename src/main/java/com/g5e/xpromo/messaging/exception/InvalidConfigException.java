/*
 * Adds nothing to RuntimeException but its type; the one constructor only passes the message to
 * super.
 */
package com.g5e.xpromo.messaging.exception;

/**
 * The manifest lacks the messaging configuration (the "com.a3l.clsName" meta-data). Unchecked: it is thrown where no throws clause can carry it.
 */
public class InvalidConfigException extends RuntimeException {
    public InvalidConfigException(String message) {
        super(message);
    }
}
