package com.soldara.raven.exception;

/**
 * Checked, so callers must catch or declare it; message only.
 */
public class PermissionException2 extends Exception {

    private static final long serialVersionUID = 1L;

    public PermissionException2(String message) {
        super(message);
    }
}
