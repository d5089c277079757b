package com.soldara.raven.exception;

/**
 * Unchecked, so it needs no throws clause; it carries a message only.
 */
public class BeanImportException extends RuntimeException {

    private static final long serialVersionUID = 1L;

    public BeanImportException(String message) {
        super(message);
    }
}
