package com.soldara.raven.exception;

/**
 * Checked, so callers must catch or declare it; no cause kept.
 */
public class LinkException extends Exception {

    private static final long serialVersionUID = 1L;

    public LinkException(String message) {
        super(message);
    }
}
