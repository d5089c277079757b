package com.soldara.raven.exception.document.generator;

import java.util.Collection;

public class ExportValidationException extends Exception {

    private static final long serialVersionUID = 1L;

    /**
     * Errors [a, b] give "<message> a, b"; an empty collection leaves a trailing space.
     */
    public ExportValidationException(String message, Collection<String> errors) {
        super(message + " " + String.join(", ", errors));
    }

    public ExportValidationException(Collection<String> errors) {
        super(String.join(", ", errors));
    }
}
