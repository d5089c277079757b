package com.soldara.raven.exceptions;

/**
 * Unchecked, so callers are not forced to catch it; message only.
 */
public class NullTestRunException extends RuntimeException {

    private static final long serialVersionUID = 1L;

    public NullTestRunException(String message) {
        super(message);
    }
}
