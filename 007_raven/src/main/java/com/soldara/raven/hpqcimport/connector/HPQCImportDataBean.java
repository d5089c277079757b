package com.soldara.raven.hpqcimport.connector;

import com.atlassian.jira.user.ApplicationUser;
import com.soldara.raven.hpqcimport.exception.ImportException;
import com.soldara.raven.hpqcimport.model.HPQCTestObject;
import com.soldara.raven.imports.external.project.ProgressState;

import java.util.Collection;
import java.util.Optional;
import java.util.Set;

import javax.annotation.Nullable;

/**
 * Interface for HPQCImportDataBean
 */
public interface HPQCImportDataBean
{
    /**
     * Used to indicate an unavailable field
     */
    int NOT_OBTAINED = -1;

    /**
     * Constant containing the results' page size
     */
    int PAGE_SIZE = 100;

    /**
     * Constant used for application/json format
     */
    String JSON_OUTPUT = "application/json";

    /**
     * Constant used for application/xml format
     */
    String XML_OUTPUT = "application/xml";

    /**
     * Constant used for application/octet-stream format
     */
    String OCTET_STREAM_OUTPUT = "application/octet-stream";

    /**
     * Retrieves all domains in HPQC
     * @throws ImportException
     */
    Collection<String> getAllDomains() throws ImportException;

    /**
     * Retrieves all projects inside a HPQC domain
     * @throws ImportException
     */
    Collection<String> getAllProjectsInDomain(String domain) throws ImportException;

    /**
     * Retrieves number of tests
     */
    int getNumberOfTests() throws ImportException;

    /**
     * Retrieves the number of tests for a project
     * @param path Path of the HP Test folder
     */
    int getNumberOfTests(String path);

    /**
     * Retrieves the number of folder for a project
     * @param path Path of the HP Test folder
     */
    int getNumberOfFolders(String path);

    /**
     * Retrieves number of tests in the given folders
     * @param folderPaths Folder names paths to filter
     */
    int getNumberOfTests(Set<String> folderPaths) throws ImportException;

    /**
     * Retrieves all tests from the inserted values
     */
    ImportResponse<HPQCTestObject> getTests(Set<String> folderPaths, ProgressState progressState) throws ImportException;

    /**
     * Imports HP QC/ALM test folders
     * @param parentId HP QC id
     * @param maxResults The max number of results to return
     * @param filter The filter's key
     * @param progress The progress object
     * @param user Autenticated user
     */
    FolderImportResponse importFolders(final long parentId, @Nullable Integer maxResults, @Nullable String filter, ProgressState progress, ApplicationUser user);

    /**
     * Gets the HPQC folders based on the parent folder
     * @param parentId HP QC id of the parent folder
     * @param folderPath internal folder path
     * @param progress - Progress object
     * @param user that is authenticated
     * @return The folder ids, if any
     */
    Optional<Set<Long>> getHpqcFoldersBasedOnParentFolder(final long parentId, final String folderPath, ProgressState progress, ApplicationUser user);

    /**
     * Checks if a folder exists in HPQC import
     *
     * @param path Folder path
     * @return True if the folder exists, false if not
     */
    boolean hpqcFolderExists(String path);

    /**
     * Gets the HPQC folder id for the given path, if it exists
     * @param path Folder path
     * @return Folder id
     */
    Optional<Long> getHPQCFolderId(String path);

}
