/*
 * An exception that adds nothing beyond its detail message.
 */
package com.g5e;

/**
 * Thrown by MailTo.parse for a URL that is not a mailto URL. Unchecked, like android.net.ParseException.
 */
public class ParseException extends RuntimeException {
    public ParseException(String detailMessage) {
        super(detailMessage);
    }
}
