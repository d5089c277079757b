package com.soldara.raven.exception;

/**
 * Unchecked, so it needs no throws clause; carries a message only.
 */
public class ExtensionException extends RuntimeException {

    private static final long serialVersionUID = 1L;

    public ExtensionException(String message) {
        super(message);
    }
}
