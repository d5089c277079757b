package com.soldara.raven.exception;

/**
 * Unchecked, so callers are not forced to catch it; message only.
 */
public class ProjectNotFoundException extends RuntimeException {

    private static final long serialVersionUID = 1L;

    public ProjectNotFoundException(String message) {
        super(message);
    }
}
