package com.soldara.raven.exceptions;

/**
 * Unchecked wrapper; its message is the cause's toString, or null without a cause.
 */
public class LogWrapperException extends RuntimeException {

    private static final long serialVersionUID = 1L;

    public LogWrapperException(Throwable cause) {
        super(cause);
    }
}
