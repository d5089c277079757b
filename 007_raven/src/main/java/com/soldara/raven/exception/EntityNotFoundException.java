package com.soldara.raven.exception;

/**
 * Unchecked; the message is the only detail it carries.
 */
public class EntityNotFoundException extends RuntimeException {

    private static final long serialVersionUID = 1L;

    public EntityNotFoundException(String message) {
        super(message);
    }
}
