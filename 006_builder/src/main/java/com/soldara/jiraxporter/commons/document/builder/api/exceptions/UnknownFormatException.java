package com.soldara.jiraxporter.commons.document.builder.api.exceptions;

/**
 * Checked and not a ProcessException, so callers must catch it separately.
 */
public class UnknownFormatException extends Exception {

    private static final long serialVersionUID = 1L;

    public UnknownFormatException(String message) {
        super(message);
    }
}
