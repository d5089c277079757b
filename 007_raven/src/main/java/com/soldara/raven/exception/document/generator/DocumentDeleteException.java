package com.soldara.raven.exception.document.generator;

/**
 * Checked, so callers must catch or declare it; keeps the cause.
 */
public class DocumentDeleteException extends Exception {

    private static final long serialVersionUID = 1L;

    public DocumentDeleteException(String message, Throwable cause) {
        super(message, cause);
    }
}
