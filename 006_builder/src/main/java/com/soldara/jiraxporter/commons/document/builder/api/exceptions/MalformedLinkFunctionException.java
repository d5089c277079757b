package com.soldara.jiraxporter.commons.document.builder.api.exceptions;

/**
 * Carries no details; its message is always the same fixed text.
 */
public class MalformedLinkFunctionException extends Exception {

    private static final long serialVersionUID = 1L;

    public MalformedLinkFunctionException() {
        super("Malformed link function");
    }
}
