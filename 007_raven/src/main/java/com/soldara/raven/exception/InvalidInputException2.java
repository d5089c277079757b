package com.soldara.raven.exception;

/**
 * Unchecked, so callers are not forced to catch it; message only.
 */
public class InvalidInputException2 extends RuntimeException {

    private static final long serialVersionUID = 1L;

    public InvalidInputException2(String message) {
        super(message);
    }
}
