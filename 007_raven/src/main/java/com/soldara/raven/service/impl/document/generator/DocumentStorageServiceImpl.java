/*
 * Keeps generated documents in a Documents folder under the Jira home directory, below the
 * relative path the superclass provides. Lookup, saving and removal are passed straight to the
 * superclass, and this class adds the base path plus bulk clearing and deletion by name and
 * extension.
 */
package com.soldara.raven.service.impl.document.generator;

import com.atlassian.jira.config.util.JiraHome;
import com.soldara.raven.RavenComponent;
import com.soldara.raven.exception.DocumentSaveException;
import com.soldara.raven.exception.document.generator.DocumentDeleteException;
import com.soldara.raven.service.document.generator.DocumentStorageService;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.nio.file.Files;

import org.apache.commons.io.FileUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@RavenComponent
public class DocumentStorageServiceImpl extends UnarchivedLinks implements DocumentStorageService {
    public static final String documentsFolder = File.separatorChar + "Documents";
    private static final Logger logger = LoggerFactory.getLogger(DocumentStorageServiceImpl.class);

    public DocumentStorageServiceImpl(JiraHome jiraHome) {
        super(jiraHome);
    }

    /**
     * Builds home path + relative path + separator + "Documents" + separator, so the result always
     * ends in a separator and a file name can be appended directly.
     */
    @Override
    protected String getBasePath() {
        return jiraHome.getHomePath() +
                getRelativePath() +
                documentsFolder +
                File.separatorChar;
    }

    @Override
    public File getDocumentFile(String filename) throws FileNotFoundException {
        return super.getDocumentFile(filename);
    }

    @Override
    public void saveDocument(String filename, byte[] documentBytes) throws DocumentSaveException {
        super.saveDocument(filename, documentBytes);
    }

    @Override
    public void removeDocument(String filename) throws DocumentDeleteException, FileNotFoundException {
        super.removeDocument(filename);
    }

    /**
     * Empties the folder but leaves the folder itself in place; when the folder does not exist
     * yet, nothing happens.
     */
    @Override
    public void clearDocuments() throws IOException {
        File file = new File(getBasePath());
        if (file.exists()) {
            FileUtils.cleanDirectory(file);
        }

    }

    /**
     * Joins name and extension with a dot, e.g. "report" and "pdf" give "report.pdf"; a file that
     * is absent is skipped without error.
     */
    @Override
    public void deleteDocument(String documentFileName, String extension) throws IOException {
        File file = new File(getBasePath() + documentFileName + "." + extension);

        if (file.exists()) {
            Files.delete(file.toPath());
        }
    }
}
