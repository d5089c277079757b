package com.soldara.jiraxporter.commons.document.builder.api.exceptions;

/**
 * Base of ProcessNotFoundException and XporterInterruptException; catching it catches both.
 */
public class ProcessException extends Exception {

    private static final long serialVersionUID = 1L;

    public ProcessException(String message) {
        super(message);
    }

    public ProcessException(String message, Throwable cause) {
        super(message, cause);
    }
}
