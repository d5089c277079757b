package com.soldara.raven.exception.document.generator;

import java.util.Collection;

public class TemplateValidationException extends Exception {

    private static final long serialVersionUID = 1L;

    public TemplateValidationException(String message, Collection<String> errors) {
        super(message);
    }

    /**
     * Errors [a, b] give the message "a, b"; an empty collection gives "".
     */
    public TemplateValidationException(Collection<String> errors) {
        super(String.join(", ", errors));
    }
}
