/*
 * Copies the QC/ALM test-folder tree into a project's test repository, either in full or only
 * below a folder named by a path. Both modes ask the folder client for the total count, then read
 * folders page by page in hierarchical-path order, mapping each source folder ID to a repository
 * folder found by name under its mapped parent or newly created there. An unmapped parent falls
 * back to rootId, so parents must be mapped before their children for the nesting to carry over.
 * Errors gather in a list that each importFolders call resets and returns with the ID map.
 */
package com.soldara.raven.hpqcimport.connector;

import io.atlassian.fugue.Either;
import com.atlassian.jira.project.Project;
import com.atlassian.jira.project.ProjectManager;
import com.atlassian.jira.user.ApplicationUser;
import com.soldara.raven.exception.FolderOperationException;
import com.soldara.raven.beans.testrepository.FolderBean;
import com.soldara.raven.hpqcimport.model.HPQCFolder;
import com.soldara.raven.imports.external.project.ProgressState;
import com.soldara.raven.model.Folder.FolderKind;
import com.soldara.raven.service.TestRepositoryManager;
import com.soldara.raven.service.TestRepositoryPermissionService;

import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.stream.Collectors;

import javax.annotation.Nullable;

import org.apache.commons.lang3.StringUtils;

public class HPQCFolderImporter {

    private final TestRepositoryManager testRepositoryManager;
    private final TestRepositoryPermissionService testRepositoryPermissionService;
    private final ProjectManager projectManager;
    /**
     * Repository folder that takes top-level or unmapped folders; null or 0 turns into parent ID
     * -1.
     */
    private final Integer rootId;
    /**
     * Optional slash-separated source path; null or blank means the whole tree is imported.
     */
    private final String hqpcFolder;
    private final long projectId;
    private final HPQCFolderClient hpqcFolderClient;
    private ProgressState progressState;
    private ApplicationUser applicationUser;

    /**
     * Replaced, not cleared, at each run, so an earlier response keeps its own list.
     */
    private List<String> errors = new CopyOnWriteArrayList<>();

    /**
     * QC/ALM pages are 1-based; every paging loop steps by the page size of 100.
     */
    private static final int HPQC_START_INDEX = 1;

    HPQCFolderImporter(TestRepositoryManager testRepositoryManager,
                       TestRepositoryPermissionService testRepositoryPermissionService,
                       ProjectManager projectManager,
                       @Nullable Integer rootId,
                       @Nullable String hqpcFolder,
                       long projectId,
                       HPQCFolderClient hpqcFolderClient,
                       ProgressState progressState,
                       ApplicationUser applicationUser) {
        this.testRepositoryManager = testRepositoryManager;
        this.testRepositoryPermissionService= testRepositoryPermissionService;
        this.projectManager = projectManager;
        this.rootId = rootId;
        this.hqpcFolder = hqpcFolder;
        this.projectId = projectId;
        this.hpqcFolderClient = hpqcFolderClient;
        this.progressState = progressState;
        this.applicationUser = applicationUser;
    }

    /**
     * Resets errors before choosing the mode so the response carries only this run's messages.
     */
    FolderImportResponse importFolders() {
        errors = new CopyOnWriteArrayList<>();

        return Optional.ofNullable(hqpcFolder)
            .filter(StringUtils::isNotBlank)
            .map(this::importFromFolderPath)
            .orElseGet(this::importAllFolders);
    }

    /**
     * A path that cannot be resolved gives an empty map and one error.
     */
    private FolderImportResponse importFromFolderPath(String folderPath) {
        return hpqcFolderClient.findFolder(folderPath)
                .map(this::importFromFolderId)
                .orElseGet(() -> noDataToImport("Folder '" + folderPath + "' not found"));
    }

    private FolderImportResponse importFromFolderId(Long folderId) {
        return importFolders(new FolderImportFromFolder(folderId));
    }

    private FolderImportResponse importAllFolders() {
        return importFolders(this::importAllFolderData);
    }

    /**
     * Fetches the folder count, then hands it to the chosen strategy to page through; a failed
     * count returns an empty map with the message.
     */
    private FolderImportResponse importFolders(FolderImport folderImport) {
        final Either<String, Integer> either = hpqcFolderClient.getNumberOfFolders();
        if (either.isLeft()) return noDataToImport(either.left().get());
        final Integer numberOfFolders = either.right().get();
        return folderImport.importFolder(numberOfFolders);
    }

    /**
     * Pages start at 1, 101, 201 and so on up to the count, e.g. 230 folders read pages at 1, 101
     * and 201. Errors inside each page response are not copied into errors.
     */
    private FolderImportResponse importAllFolderData(Integer numberOfFolders) {
        Map<Long, Integer> folderIdImportIdMap = new HashMap<>();
        for (int startIndex = HPQC_START_INDEX; startIndex <= numberOfFolders; startIndex += 100) {
            ImportResponse<HPQCFolder> response = hpqcFolderClient.getFoldersByPage(startIndex);
            importToRepository(folderIdImportIdMap, response.getObjects());
        }
        return new FolderImportResponse(folderIdImportIdMap, errors);
    }


    /**
     * Imports the folders of one page in order, so earlier entries can serve as parents for later
     * ones.
     */
    private void importToRepository(Map<Long, Integer> folderIdImportIdMap, List<HPQCFolder> listOfAttachment) {
        listOfAttachment.forEach((f) -> importFolder(folderIdImportIdMap, f));
    }

    /**
     * Imports only folders in the chosen subtree and adds each accepted ID to subFolderIds, so a
     * child seen later also qualifies.
     */
    private void importFolderPage(Set<Long> subFolderIds, Map<Long, Integer> folderIdImportIdMap, List<HPQCFolder> folders) {
        for (HPQCFolder f : folders) {
            if (isImportableFolder(subFolderIds, f)) {
                subFolderIds.add(f.getId());
                importFolder(folderIdImportIdMap, f);
            }
        }
    }

    /**
     * E.g. with {7}, folder 7 and any folder whose parent is 7 qualify, but a grandchild does so
     * only after its parent has been added.
     */
    private boolean isImportableFolder(Set<Long> subFolderIds, HPQCFolder f) {
        return subFolderIds.contains(f.getId()) || subFolderIds.contains(f.getParentId());
    }

    /**
     * Resolves the path to a folder, then collects its subtree; empty when the path or the count
     * cannot be resolved.
     */
    public Optional<Set<Long>> getHpqcFoldersFromParent(String folderPathString) {
        return hpqcFolderClient.findFolder(folderPathString)
                .flatMap(this::getHpqcFoldersFromParent);
    }

    /**
     * Collects the start ID plus each folder whose parent was collected earlier in page order,
     * paging as the import does but without touching the repository; a failed count gives empty.
     */
    public Optional <Set<Long>> getHpqcFoldersFromParent(Long hpqcFolderId) {
        final Either<String, Integer> either = hpqcFolderClient.getNumberOfFolders();
        if (either.isLeft()) return Optional.empty();
        final Integer numberOfFolders = either.right().get();

        Set<Long> subfolderIds = new HashSet<>();
        subfolderIds.add(hpqcFolderId);
        for (int startIndex = HPQC_START_INDEX; startIndex <= numberOfFolders; startIndex += 100) {
            ImportResponse<HPQCFolder> response = hpqcFolderClient.getFoldersByPage(startIndex);
            // Collecting into subfolderIds itself adds each match as the page is filtered, so a
            // child later on the same page is also taken.
            response.getObjects().stream().filter(f -> isImportableFolder(subfolderIds, f))
                    .map(HPQCFolder::getId).collect(Collectors.toCollection(() -> subfolderIds));
        }
        return Optional.of(subfolderIds);
    }

    /**
     * On success records the mapping and completes one progress task; on failure the folder stays
     * unmapped, so its children later fall back to rootId.
     */
    private void importFolder(Map<Long, Integer> folderIdImportIdMap, HPQCFolder hpqcFolder) {
        Optional<Integer> testRepositoryNodeId = getTestRepositoryIdOfFolder(folderIdImportIdMap, hpqcFolder);
        if (!testRepositoryNodeId.isPresent()) {
            errors.add("could neither find or create a Test Repository folder for folder ID " + hpqcFolder.getId());
            progressState.addErrorStatistic("could neither find or create a Test Repository folder for folder ID " + hpqcFolder.getId());
            return;
        }

        folderIdImportIdMap.put(hpqcFolder.getId(), testRepositoryNodeId.get());
        progressState.completeTask();
    }

    /**
     * Looks up the parent's repository ID among folders mapped so far, defaulting to rootId, then
     * reuses a same-named folder under it or creates one. E.g. a parent mapped to 42 searches
     * under 42, while an unmapped parent with rootId null searches under -1.
     */
    private Optional<Integer> getTestRepositoryIdOfFolder(Map<Long, Integer> folderIdImportIdMap, HPQCFolder hpqcFolder) {
        final Integer testRepositoryParentId = folderIdImportIdMap.getOrDefault(hpqcFolder.getParentId(), rootId);
        long parentId = testRepositoryParentId == null || testRepositoryParentId == 0 ? -1L : testRepositoryParentId.longValue();

        final Optional<FolderBean> existingFolder = findFolder(parentId, hpqcFolder.getName());
        if (existingFolder.isPresent()) return Optional.of(existingFolder.get().getId());

        return createFolder(hpqcFolder, parentId).map(FolderBean::getId);
    }



    private Optional<FolderBean> findFolder(long parentId, String name) {
        return testRepositoryManager.findFolderByName(name, parentId, projectId);
    }

    /**
     * Checks that the project exists and that the user may create folders before creating a TEST
     * folder; each failed step adds an error and gives empty.
     */
    private Optional<FolderBean> createFolder(HPQCFolder hpqcFolder, @Nullable Long parentId) {
        Project project = projectManager.getProjectObj(projectId);
        if (project == null) {
            errors.add("Failed getting project: " + projectId);
            return Optional.empty();
        }

        if (!testRepositoryPermissionService.canCreateFoldersAs(project, applicationUser)) {
            errors.add("User has no permission to create folders on test repository for project: " + projectId);
            return Optional.empty();
        }

        try {
            return testRepositoryManager.createFolder(0L, hpqcFolder.getName(), parentId, projectId, FolderKind.TEST, applicationUser);
        } catch (FolderOperationException e) {
            errors.add("Failed creating folder with id " + parentId + "\n" + e.getMessage());
        }
        return Optional.empty();
    }

    /**
     * Adds the message and returns an empty map together with the live error list.
     */
    private FolderImportResponse noDataToImport(String errorMessage) {
        errors.add(errorMessage);
        return getEmptyResponse();
    }

    private FolderImportResponse getEmptyResponse() {
        return new FolderImportResponse(Collections.emptyMap(), errors);
    }

    /**
     * Subtree strategy seeded with the chosen folder ID; it shares the outer instance's client,
     * error list and progress state.
     */
    class FolderImportFromFolder implements FolderImport {

        final Long folderId;

        FolderImportFromFolder(Long folderId) {
            this.folderId = folderId;
        }

        @Override
        public FolderImportResponse importFolder(int numberOfFolders) {
            Map<Long, Integer> folderIdImportIdMap = new HashMap<>();
            Set<Long> subFolderIds = new HashSet<>();
            subFolderIds.add(folderId);
            for (int startIndex = HPQC_START_INDEX; startIndex <= numberOfFolders; startIndex += 100) {
                ImportResponse<HPQCFolder> response = hpqcFolderClient.getFoldersByPage(startIndex);
                importFolderPage(subFolderIds, folderIdImportIdMap, response.getObjects());
            }
            return new FolderImportResponse(folderIdImportIdMap, errors);
        }
    }

    /**
     * Strategy that receives the folder count; FolderImportFromFolder and the importAllFolderData
     * method reference implement it.
     */
    @FunctionalInterface
    interface FolderImport {

        FolderImportResponse importFolder(int nr);
    }
}
