package com.soldara.raven.exception;

/**
 * Unchecked, so it needs no throws clause; carries a message only.
 */
public class ParamMementoFixException extends RuntimeException {

    private static final long serialVersionUID = 1L;

    public ParamMementoFixException(String message) {
        super(message);
    }
}
