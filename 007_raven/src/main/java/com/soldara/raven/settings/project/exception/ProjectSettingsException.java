package com.soldara.raven.settings.project.exception;

/**
 * Thrown when the Xray settings of a project cannot be read or written.
 */
public class ProjectSettingsException extends RuntimeException {

    public ProjectSettingsException(String message) {
        super(message);
    }

    /**
     * Keeps the underlying failure as the cause. The exception is unchecked, so callers need not
     * declare it.
     */
    public ProjectSettingsException(String message, Throwable cause) {
        super(message, cause);
    }
}
