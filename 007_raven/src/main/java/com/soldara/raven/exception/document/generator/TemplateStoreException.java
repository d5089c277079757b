package com.soldara.raven.exception.document.generator;

/**
 * Checked, so callers must catch or declare it; keeps the cause.
 */
public class TemplateStoreException extends Exception {

    private static final long serialVersionUID = 1L;

    public TemplateStoreException(String message, Throwable cause) {
        super(message, cause);
    }
}
