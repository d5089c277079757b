/*
 * Keeps template files in a Templates folder under the Jira home directory, relying on its file
 * storage base class for reading, saving and deleting. Its only behaviour of its own is
 * getStoragePath, which builds that folder path.
 */
package com.soldara.raven.service.impl.document.generator;

import com.atlassian.jira.config.util.JiraHome;
import com.soldara.raven.RavenComponent;
import com.soldara.raven.exception.StorageException;
import com.soldara.raven.exception.document.generator.FileDeletionException;
import com.soldara.raven.service.document.generator.TemplateStorageService;

import java.io.File;
import java.io.FileNotFoundException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Implementation of the {@link TemplateStorageService} interface.
 */
@RavenComponent
public class TemplateStorageServiceImpl extends AbstractFileStorage implements TemplateStorageService {

    /**
     * Has a separator on both sides, such as "/Templates/" on Unix, so it can sit between the root
     * folder and a file name.
     */
    public static final String TEMPLATES_FOLDER = File.separatorChar + "Templates" + File.separatorChar;
    private static final Logger logger = LoggerFactory.getLogger(TemplateStorageServiceImpl.class);

    public TemplateStorageServiceImpl(final JiraHome jiraHome) {
        super(jiraHome);
    }

    @Override
    protected String getStoragePath() {
        // Joins the Jira home path, the base class's root folder and the Templates folder.
        return jiraHome.getHomePath() + getRootFolder() + TEMPLATES_FOLDER;
    }

    @Override
    public File getFile(final String filePath) throws FileNotFoundException {
        return super.getFile(filePath);
    }

    @Override
    public void saveFile(String fileName, byte[] bytes) throws StorageException {
        super.saveFile(fileName, bytes);
    }

    @Override
    public void deleteFile(String fileName) throws FileDeletionException, FileNotFoundException {
        super.deleteFile(fileName);
    }
}
