package com.soldara.raven.zephyrimport.exception;

/**
 * An import from Zephyr cannot go on.
 */
public class ZephyrImportException extends RuntimeException {
    /**
     * Unchecked. The converters throw it from findProject when the project cannot be found.
     */
    public ZephyrImportException(String message) {
        super(message);
    }

    public ZephyrImportException(Throwable cause) {
        super(cause);
    }

    public ZephyrImportException(String message, Throwable cause) {
        super(message, cause);
    }
}
