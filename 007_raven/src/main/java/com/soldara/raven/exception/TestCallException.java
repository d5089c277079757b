package com.soldara.raven.exception;

/**
 * Unchecked, so it needs no throws clause; carries a message only.
 */
public class TestCallException extends RuntimeException {

    private static final long serialVersionUID = 1L;

    public TestCallException(String message) {
        super(message);
    }
}
