package com.soldara.raven.exception;

/**
 * Checked, so callers must catch or declare it; keeps the cause.
 */
public class StorageException extends Exception {

    private static final long serialVersionUID = 1L;

    public StorageException(String message, Throwable cause) {
        super(message, cause);
    }
}
