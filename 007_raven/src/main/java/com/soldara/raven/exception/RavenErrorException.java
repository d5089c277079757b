package com.soldara.raven.exception;

/**
 * Unchecked, so it needs no throws clause; carries a message only.
 */
public class RavenErrorException extends RuntimeException {

    private static final long serialVersionUID = 1L;

    public RavenErrorException(String message) {
        super(message);
    }
}
