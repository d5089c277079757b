package com.soldara.raven.exception;

/**
 * Unchecked; carries a message only, with no cause attached.
 */
public class FlatViewLimitException extends RuntimeException {

    private static final long serialVersionUID = 1L;

    public FlatViewLimitException(String message) {
        super(message);
    }
}
