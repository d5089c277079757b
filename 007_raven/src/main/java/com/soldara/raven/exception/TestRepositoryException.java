package com.soldara.raven.exception;

/**
 * Checked base of FolderOperationException; catching this also catches that.
 */
public class TestRepositoryException extends Exception {

    private static final long serialVersionUID = 1L;

    public TestRepositoryException(String message) {
        super(message);
    }
}
