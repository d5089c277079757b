package com.soldara.raven.structure;

/**
 * Stops a Structure action of the Xray extender that could not be carried out.
 */
public class XrayStructureException extends RuntimeException {

    /**
     * Unchecked, so callers need not declare it.
     */
    public XrayStructureException(String message) {
        super(message);
    }
}
