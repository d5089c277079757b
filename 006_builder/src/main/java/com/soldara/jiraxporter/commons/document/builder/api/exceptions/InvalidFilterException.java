package com.soldara.jiraxporter.commons.document.builder.api.exceptions;

/**
 * Thrown when a filter named in a template cannot be resolved.
 */
public class InvalidFilterException extends XporterProcessingException {

    private static final long serialVersionUID = 1L;

    /**
     * Kept apart from the message so handlers can log the filter name on its own.
     */
    private final String filter;

    public InvalidFilterException(String filter) {
        super("Invalid filter: " + filter);
        this.filter = filter;
    }

    public String getFilter() {
        return filter;
    }
}
