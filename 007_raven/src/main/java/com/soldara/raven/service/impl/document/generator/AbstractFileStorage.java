package com.soldara.raven.service.impl.document.generator;

import com.atlassian.jira.config.util.JiraHome;
import com.soldara.raven.exception.StorageException;
import com.soldara.raven.exception.document.generator.FileDeletionException;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.nio.file.Files;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Files of the document generator kept in a folder of the Jira home. Subclasses name the folder;
 * file names are appended to it as they are.
 */
public abstract class AbstractFileStorage {

    /**
     * The folder of the document generator inside the Jira home, starting with a separator so that
     * it can be appended to the home path, for example "/data/raven".
     */
    private static final String ROOT_FOLDER = File.separatorChar + "data" + File.separatorChar + "raven";

    private static final Logger logger = LoggerFactory.getLogger(AbstractFileStorage.class);

    protected final JiraHome jiraHome;

    protected AbstractFileStorage(final JiraHome jiraHome) {
        this.jiraHome = jiraHome;
    }

    /**
     * Subclasses build their folders from this path.
     */
    protected String getRootFolder() {
        return ROOT_FOLDER;
    }

    /**
     * The absolute path of the folder, ending with a separator.
     */
    protected abstract String getStoragePath();

    public File getFile(final String filePath) throws FileNotFoundException {
        // Plain concatenation, so the storage path must end with a separator, e.g. "/home/docs/" +
        // "a.pdf".
        final File file = new File(getStoragePath() + filePath);
        // A missing path and a directory both count as not found.
        if (!file.isFile()) {
            throw new FileNotFoundException("File " + file.getPath() + " not found");
        }
        return file;
    }

    /**
     * Writes the file, creating the folder when it does not exist yet and replacing a file of the
     * same name.
     */
    public void saveFile(final String fileName, final byte[] bytes) throws StorageException {
        final File file = new File(getStoragePath() + fileName);
        try {
            // Also creates any subfolders named in fileName, and does nothing when they exist.
            Files.createDirectories(file.getParentFile().toPath());
            // With no options given, the file is created or truncated before writing.
            Files.write(file.toPath(), bytes);
            logger.debug("Stored file {}", file.getPath());
        } catch (IOException e) {
            throw new StorageException("Unable to store the file " + fileName, e);
        }
    }

    public void deleteFile(final String fileName) throws FileDeletionException, FileNotFoundException {
        // A missing file is reported as FileNotFoundException before any delete is tried.
        final File file = getFile(fileName);
        try {
            Files.delete(file.toPath());
            logger.debug("Deleted file {}", file.getPath());
        } catch (IOException e) {
            throw new FileDeletionException("Unable to delete the file " + fileName, e);
        }
    }
}
