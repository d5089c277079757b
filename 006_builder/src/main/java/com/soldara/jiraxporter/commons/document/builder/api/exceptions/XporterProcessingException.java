package com.soldara.jiraxporter.commons.document.builder.api.exceptions;

/**
 * Base of InvalidFilterException; checked, and outside the ProcessException hierarchy.
 */
public class XporterProcessingException extends Exception {

    private static final long serialVersionUID = 1L;

    public XporterProcessingException(String message) {
        super(message);
    }
}
