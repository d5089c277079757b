package com.soldara.raven.service.impl.document.generator;

import com.atlassian.jira.config.util.JiraHome;
import com.soldara.raven.exception.DocumentSaveException;
import com.soldara.raven.exception.StorageException;
import com.soldara.raven.exception.document.generator.DocumentDeleteException;
import com.soldara.raven.exception.document.generator.FileDeletionException;

import java.io.File;
import java.io.FileNotFoundException;

/**
 * Storage of generated documents: the file storage of the document generator, with the folder
 * given by {@link #getBasePath()} and the failures reported as document exceptions.
 */
public abstract class UnarchivedLinks extends AbstractFileStorage {

    protected UnarchivedLinks(final JiraHome jiraHome) {
        super(jiraHome);
    }

    /**
     * The folder of the document generator inside the Jira home, starting with a separator.
     */
    protected String getRelativePath() {
        // Relative to the Jira home, same as the root folder.
        return getRootFolder();
    }

    /**
     * The absolute path of the documents folder, ending with a separator.
     */
    protected abstract String getBasePath();

    @Override
    protected final String getStoragePath() {
        return getBasePath();
    }

    public File getDocumentFile(final String filename) throws FileNotFoundException {
        return getFile(filename);
    }

    public void saveDocument(final String filename, final byte[] documentBytes) throws DocumentSaveException {
        try {
            saveFile(filename, documentBytes);
        } catch (StorageException e) {
            // Keeps the message, and the IOException as the cause rather than the
            // StorageException.
            throw new DocumentSaveException(e.getMessage(), e.getCause());
        }
    }

    public void removeDocument(final String filename) throws DocumentDeleteException, FileNotFoundException {
        try {
            deleteFile(filename);
        } catch (FileDeletionException e) {
            // Only deletion failures are rewrapped. A missing file still surfaces as
            // FileNotFoundException.
            throw new DocumentDeleteException(e.getMessage(), e.getCause());
        }
    }
}
