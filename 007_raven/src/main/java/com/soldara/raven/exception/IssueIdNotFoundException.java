package com.soldara.raven.exception;

/**
 * Unchecked; the message is the only detail it carries.
 */
public class IssueIdNotFoundException extends RuntimeException {

    private static final long serialVersionUID = 1L;

    public IssueIdNotFoundException(String message) {
        super(message);
    }
}
