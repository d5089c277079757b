package com.soldara.raven.exception;

/**
 * Checked, so callers must catch or declare it; keeps the cause.
 */
public class DocumentSaveException extends Exception {

    private static final long serialVersionUID = 1L;

    public DocumentSaveException(String message, Throwable cause) {
        super(message, cause);
    }
}
