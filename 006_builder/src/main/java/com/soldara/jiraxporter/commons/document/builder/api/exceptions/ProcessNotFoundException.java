package com.soldara.jiraxporter.commons.document.builder.api.exceptions;

/**
 * A ProcessException, so handlers of that type catch this too.
 */
public class ProcessNotFoundException extends ProcessException {

    private static final long serialVersionUID = 1L;

    public ProcessNotFoundException(String message) {
        super(message);
    }
}
