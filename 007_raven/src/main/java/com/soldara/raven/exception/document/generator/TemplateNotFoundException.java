package com.soldara.raven.exception.document.generator;

public class TemplateNotFoundException extends Exception {

    private static final long serialVersionUID = 1L;

    public TemplateNotFoundException() {
        super();
    }
}
