/*
 * Having its own type lets callers catch this case alone; it holds nothing but the message.
 */
package com.g5e.xpromo.messaging.exception;

/**
 * Neither ADM nor FCM is available on this device. Unchecked: it is thrown where no throws clause can carry it.
 */
public class PlatformNotSupportedException extends RuntimeException {
    public PlatformNotSupportedException(String message) {
        super(message);
    }
}
