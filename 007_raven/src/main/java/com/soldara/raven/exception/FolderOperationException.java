package com.soldara.raven.exception;

/**
 * Checked through TestRepositoryException, so handlers of that type catch this too.
 */
public class FolderOperationException extends TestRepositoryException {

    private static final long serialVersionUID = 1L;

    public FolderOperationException(String message) {
        super(message);
    }
}
