package com.soldara.raven.exception;

/**
 * Checked, so callers must catch or declare it; message only.
 */
public class RemoteDefectNotFoundException extends Exception {

    private static final long serialVersionUID = 1L;

    public RemoteDefectNotFoundException(String message) {
        super(message);
    }
}
