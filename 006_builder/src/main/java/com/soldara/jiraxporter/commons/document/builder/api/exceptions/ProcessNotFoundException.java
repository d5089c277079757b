package com.soldara.jiraxporter.commons.document.builder.api.exceptions;

public class ProcessNotFoundException extends Exception {

    private static final long serialVersionUID = 1L;

    public ProcessNotFoundException(String message) {
        super(message);
    }
}
