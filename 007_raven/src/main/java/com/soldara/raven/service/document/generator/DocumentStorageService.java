package com.soldara.raven.service.document.generator;

import com.soldara.raven.RavenComponent;
import com.soldara.raven.exception.DocumentSaveException;
import com.soldara.raven.exception.document.generator.DocumentDeleteException;
import com.soldara.raven.exception.document.generator.FileDeletionException;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Storage of generated documents in the Jira home.
 */
@RavenComponent
public interface DocumentStorageService {
    File getDocumentFile(String filename) throws FileNotFoundException;

    void saveDocument(String filename, byte[] documentBytes) throws DocumentSaveException;

    void removeDocument(String filename) throws DocumentDeleteException, FileNotFoundException;

    void clearDocuments() throws IOException;

    /**
     * Takes the name and the extension apart, unlike removeDocument and deleteFile, which take one
     * file name.
     */
    void deleteDocument(String documentFileName, String extension) throws IOException;

    /**
     * Deletes a stored document by its file name.
     */
    void deleteFile(String fileName) throws FileDeletionException, FileNotFoundException;
}
