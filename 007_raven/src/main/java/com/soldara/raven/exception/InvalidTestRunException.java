package com.soldara.raven.exception;

/**
 * Unchecked, so callers are not forced to catch it; message only.
 */
public class InvalidTestRunException extends RuntimeException {

    private static final long serialVersionUID = 1L;

    public InvalidTestRunException(String message) {
        super(message);
    }
}
