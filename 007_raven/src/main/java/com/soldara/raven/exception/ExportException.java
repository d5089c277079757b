package com.soldara.raven.exception;

/**
 * Checked, so callers must catch or declare it; no cause kept.
 */
public class ExportException extends Exception {

    private static final long serialVersionUID = 1L;

    public ExportException(String message) {
        super(message);
    }
}
