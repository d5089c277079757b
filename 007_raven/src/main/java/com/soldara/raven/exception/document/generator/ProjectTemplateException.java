package com.soldara.raven.exception.document.generator;

/**
 * Checked base of TemplateInUseException; catching this also catches that.
 */
public class ProjectTemplateException extends Exception {

    private static final long serialVersionUID = 1L;

    public ProjectTemplateException(String message, Throwable cause) {
        super(message, cause);
    }
}
