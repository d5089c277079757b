package com.soldara.raven.exception.document.generator;

/**
 * Checked, so callers must catch or declare it; message only.
 */
public class ExportLockedException extends Exception {

    private static final long serialVersionUID = 1L;

    public ExportLockedException(String message) {
        super(message);
    }
}
