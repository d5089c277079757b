package com.soldara.raven.exception;

/**
 * Checked, so callers must catch or declare it; message only.
 */
public class LinkCreationException extends Exception {

    private static final long serialVersionUID = 1L;

    public LinkCreationException(String message) {
        super(message);
    }
}
