package com.soldara.jiraxporter.commons.document.builder.api.exceptions;

/**
 * Thrown when an export process was cancelled while the document was being built.
 */
public class XporterInterruptException extends ProcessException {

    private static final long serialVersionUID = 1L;

    /**
     * Extends ProcessException, so a general process handler also catches cancellations.
     */
    public XporterInterruptException(String message) {
        super(message);
    }
}
