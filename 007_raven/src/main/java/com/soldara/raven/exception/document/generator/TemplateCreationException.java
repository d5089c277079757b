package com.soldara.raven.exception.document.generator;

/**
 * Checked, so callers must catch or declare it; keeps the cause.
 */
public class TemplateCreationException extends Exception {

    private static final long serialVersionUID = 1L;

    public TemplateCreationException(String message, Throwable cause) {
        super(message, cause);
    }
}
