package com.soldara.raven.zephyrimport.exception;

/**
 * An import from Zephyr cannot go on.
 */
public class ImportException2 extends RuntimeException {
    /**
     * Unchecked, with the same constructors as ZephyrImportException, so callers need not declare
     * it.
     */
    public ImportException2(String message) {
        super(message);
    }

    public ImportException2(Throwable cause) {
        super(cause);
    }

    public ImportException2(String message, Throwable cause) {
        super(message, cause);
    }
}
