package com.soldara.raven.exception.document.generator;

/**
 * Unchecked, with neither message nor cause, so getMessage returns null.
 */
public class TemplateNotFoundException extends RuntimeException {

    private static final long serialVersionUID = 1L;

    public TemplateNotFoundException() {
        super();
    }
}
