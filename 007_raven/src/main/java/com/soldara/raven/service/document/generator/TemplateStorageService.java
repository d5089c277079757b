package com.soldara.raven.service.document.generator;

import com.soldara.raven.RavenComponent;
import com.soldara.raven.exception.StorageException;
import com.soldara.raven.exception.document.generator.FileDeletionException;
import java.io.File;
import java.io.FileNotFoundException;

/**
 * Storage of template files in the Jira home.
 */
@RavenComponent
public interface TemplateStorageService {
    /**
     * Throws FileNotFoundException when nothing is stored under the path.
     */
    File getFile(String filePath) throws FileNotFoundException;

    /**
     * Throws StorageException when the bytes cannot be written.
     */
    void saveFile(String fileName, byte[] bytes) throws StorageException;

    /**
     * Throws FileNotFoundException when no file has that name.
     */
    void deleteFile(String fileName) throws FileDeletionException, FileNotFoundException;
}
