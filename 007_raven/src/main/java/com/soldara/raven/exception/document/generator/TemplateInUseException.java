package com.soldara.raven.exception.document.generator;

/**
 * The template can't be deleted because exports that use it are still running.
 */
public class TemplateInUseException extends ProjectTemplateException {

    private static final long serialVersionUID = 1L;

    public TemplateInUseException(String message) {
        super(message, null);
    }
}
