/*
 * Turns the test repository path column of a row into real folders. When mapping is enabled and a
 * project is selected, applyTestRepositoryPath takes the first path value and finds or creates
 * each folder level through the settings' TestRepositoryManager. It then writes the path, rebuilt
 * from the normalized folder names, back into the row. Problems are logged as warnings and leave
 * the row unchanged.
 */
package com.soldara.raven.csvimport.mapping;

import com.atlassian.jira.plugins.importer.imports.importer.ImportLogger;
import com.atlassian.jira.project.Project;
import com.google.common.collect.Multimap;
import com.soldara.raven.exception.TestRepositoryException;
import com.soldara.raven.beans.testrepository.FolderBean;
import com.soldara.raven.csvimport.CsvImportConfig;
import com.soldara.raven.customfield.CustomFieldKey;
import com.soldara.raven.service.TestRepositoryManager;
import com.soldara.raven.util.CustomFieldUtil;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Optional;

import javax.annotation.Nonnull;

import org.apache.commons.lang3.StringUtils;

public class TestRepositoryPathMapper
{
    private CsvImportConfig importSettings;

    public TestRepositoryPathMapper(CsvImportConfig importSettings)
    {
        this.importSettings = importSettings;
    }

    public void applyTestRepositoryPath(@Nonnull Multimap<String, String> row, ImportLogger importLogger)
    {

        if (importSettings.isMappingEnabled()) {

            String traPathKey = CustomFieldUtil.getStoredCustomFieldId(CustomFieldKey.TEST_REPOSITORY_PATH);
            // Only the first value of the column is used; an absent column gives null, which is
            // treated as blank.
            String path = row.get(traPathKey).stream().findFirst().orElse(null);

            if(StringUtils.isBlank(path)){
                return;
            }

            // A path made only of slashes, such as "//", is rejected.
            if(!isValidPath(path)){
                importLogger.warn("%s is an Invalid Test Repository Path", path);
                return;
            }

            if(importSettings.getProject().isPresent()) {

                Project project = importSettings.getProject().get();
                try {
                    path = createFolderStructure(project.getId(), project.getKey(), path, importLogger);
                    // The row's value is replaced only on success, so later steps see the path
                    // rebuilt from normalized folder names.
                    row.replaceValues(traPathKey, Collections.singletonList(path));
                } catch (TestRepositoryException e) {
                    importLogger.warn(e,"An unexpected error occurred while creating the folder structure: %s, in the Test Repository of the project: %s", path, project.getKey());
                }
            }
            else {
                importLogger.warn("Could not create folder structure: %s, because there is no selected project", path);
            }
        }
    }

    private String createFolderStructure(@Nonnull Long projectId, @Nonnull String projectKey, @Nonnull String path, ImportLogger importLogger) throws TestRepositoryException {

        TestRepositoryManager testRepositoryManager = importSettings.getTestRepositoryManager();
        // Example: "Suite/ /Login" splits into "Suite", " " and "Login"; the blank part is
        // skipped, and if normalizing keeps the names as they are, the result is "Suite/Login".
        String[] folders = path.split("/"); // split the complete path
        // null stands for the starting parent; it is used for the first level and again after a
        // failed creation.
        Long currentFolderId = null;

        List<String> importedFolderNames = new ArrayList<>(folders.length);

        for(String folder : folders){

            folder = testRepositoryManager.normalizeFolderName(folder);

            if(StringUtils.isBlank(folder))
                continue;

            importedFolderNames.add(folder);
            // try to find if folder already exists
            Optional<FolderBean> searchedFolder = testRepositoryManager.findFolderByName(folder, currentFolderId, projectId);
            if(searchedFolder.isPresent()) {
                currentFolderId = (long) searchedFolder.get().getId();
                continue;
            }

            // When the folder is not found, it is created under the current parent.
            currentFolderId = findFolder(testRepositoryManager, projectKey, currentFolderId, folder)
                    .map(folderBean -> (long) folderBean.getId())
                    .orElse(null);

            // After a failure, the next level is looked up under a null parent, the same as the
            // first level, and the failed name still goes into the returned path.
            if (currentFolderId == null) {
                importLogger.warn("Could not create the folder: %s. The Issues directly associated with it, might be orphaned", folder);
            }
        }

        return String.join("/", importedFolderNames);
    }

    private Optional<FolderBean> findFolder(TestRepositoryManager testRepositoryManager, String projectKey, Long currentFolderId, String folder) throws TestRepositoryException {
        return testRepositoryManager.createFolder(null, folder,
                currentFolderId, projectKey);
    }

    private boolean isValidPath(String s) {
        // " / " fails too, because removing the slashes leaves only spaces.
        return StringUtils.isNotBlank(s.replaceAll("/", ""));
    }
}
