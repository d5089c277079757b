package com.soldara.jiraxporter.commons.document.builder.api.exceptions;

/**
 * Unchecked, so it can carry a checked cause where none may be thrown.
 */
public class XporterRuntimeException extends RuntimeException {

    private static final long serialVersionUID = 1L;

    public XporterRuntimeException(Throwable cause) {
        super(cause);
    }

    public XporterRuntimeException(String message, Throwable cause) {
        super(message, cause);
    }
}
