package com.soldara.raven.service;

import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.project.Project;
import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.jira.web.bean.BulkEditBean;
import com.atlassian.jira.web.bean.PagerFilter;
import com.soldara.raven.RavenComponent;
import com.soldara.raven.beans.testrepository.FolderBean;
import com.soldara.raven.beans.testrepository.LeafBean;
import com.soldara.raven.exception.FlatViewLimitException;
import com.soldara.raven.exception.FolderOperationException;
import com.soldara.raven.model.Folder;
import com.soldara.raven.model.Folder.FolderKind;
import com.soldara.raven.model.Leaf;
import com.soldara.raven.model.TestEnvironment;
import com.soldara.raven.rest.api.deprecated.v1.testrepository.FolderType;
import com.soldara.raven.rest.internal.testrepository.beans.factory.folderContent.FolderContentBeanFactory;
import com.soldara.raven.util.OperationResult;

import java.util.Collection;
import java.util.List;
import java.util.Optional;
import java.util.Set;

/**
 * The folders of the test repository of projects and test plans (entities), and the tests (leaves) in them.
 * An entity key is a project key or a test plan issue key.
 */
@RavenComponent
public interface TestRepositoryManager {

    /**
     * Empty when no folder has this id.
     */
    Optional<FolderBean> findFolder(long folderId);

    /**
     * The folder at the path ("a/b/c") in the repository of the entity.
     */
    Optional<FolderBean> findFolder(String folderPath, long entityId);

    /**
     * Also an id lookup; empty when nothing matches.
     */
    Optional<FolderBean> findFolderById(long folderId);

    /**
     * Looks the folder up within the repository of the entity key; empty when not found there.
     */
    Optional<FolderBean> findEntityFolder(String entityKey, long folderId);

    /**
     * parentId and projectId are boxed, so null can be passed at the type level.
     */
    Optional<FolderBean> findFolderByName(String name, Long parentId, Long projectId);

    /**
     * Path lookup like findFolder(String, long), scoped by project id instead of entity id.
     */
    Optional<FolderBean> findFolderByPath(String folderPath, Long projectId);

    /**
     * All folders of the entity's repository.
     */
    List<FolderBean> getFolders(String entityKey);

    /**
     * Folders whose parent is parentId, within the entity given by id.
     */
    List<Folder> getChildFolders(long parentId, long entityId);

    /**
     * Same as getChildFolders, with the entity given by key.
     */
    List<Folder> getEntityChildFolders(long parentId, String entityKey);

    String getFolderPath(long folderId);

    /**
     * The folder name as stored: trimmed, without path separators.
     */
    String normalizeFolderName(String name);

    /**
     * Creates a folder under the parent (the root when null) in the repository of the entity.
     */
    Optional<FolderBean> createFolder(Long id, String name, Long parentId, String entityKey) throws FolderOperationException;

    /**
     * Full form: the repository is given by project id, with a folder kind and the acting user.
     */
    Optional<FolderBean> createFolder(Long id, String name, Long parentId, Long projectId, FolderKind kind, ApplicationUser user)
            throws FolderOperationException;

    /**
     * Creates the missing folders of the path in the project's repository; returns the last one.
     */
    Optional<FolderBean> createFolderPath(String projectKey, String folderPath);

    /**
     * Can both throw FolderOperationException and report through the result; callers must handle
     * both.
     */
    OperationResult<FolderBean> renameFolder(FolderBean folderBean) throws FolderOperationException;

    /**
     * Makes parentId the folder's parent; failures are thrown as FolderOperationException.
     */
    void moveFolder(Long folderId, Long parentId) throws FolderOperationException;

    /**
     * Moves the folder under the new parent, after the sibling; false on a conflict.
     */
    boolean rankFolder(long newParentId, long prevSiblingId, long movingFolderId, Long entityId) throws FolderOperationException;

    /**
     * Failures are thrown as FolderOperationException.
     */
    void deleteFolder(Long folderId) throws FolderOperationException;

    /**
     * Places the tests of the folder's project (or test plan) in the folder; a test already in
     * another folder of the repository is moved only when moveFromOtherFolders is set.
     */
    OperationResult<String> addTestsToFolder(List<Long> issueIds, long folderId, boolean moveFromOtherFolders);

    /**
     * Places the tests in the folder, moving them out of other folders of the repository.
     */
    OperationResult<String> addTestsToFolder(List<Long> issueIds, long folderId);

    /**
     * Moves the tests out of their folders, to the entity's root.
     */
    OperationResult<String> addTestsToEntity(long entityId, List<Long> issueIds);

    /**
     * Takes the acting user explicitly, unlike addTestsToFolder.
     */
    OperationResult<String> moveTestsToFolder(List<Long> issueIds, long folderId, ApplicationUser user);

    /**
     * Places the tests in the folder with the repository id, right after the test with the id
     * folderId (at the top when that test is not in the folder), and ranks the folder's tests again.
     */
    void moveTests(int repositoryId, List<Long> issueIds, Long folderId) throws FolderOperationException;

    /**
     * Failures are thrown as FolderOperationException.
     */
    void removeTestFromFolder(long folderId, Long issueId) throws FolderOperationException;

    void removeTests(Long testPlanId, List<Long> testIssueIds);

    void removeTestsFromPlan(Long testPlanId, List<Long> testIssueIds);

    /**
     * Takes the Jira bulk edit bean of the operation that removes the leaves.
     */
    void removeLeaves(List<Leaf> leaves, BulkEditBean bulkEditBean);

    /**
     * Empty when no leaf is found for the test in that project.
     */
    Optional<LeafBean> findTestLeaf(Long issueId, Long projectId);

    /**
     * Compare getFolderLeavesById, which also covers sub-folders.
     */
    List<Leaf> getFolderLeaves(long folderId);

    /**
     * The leaves of the folder and its sub-folders.
     */
    List<Leaf> getFolderLeavesById(long folderId);

    List<Leaf> getProjectLeaves(long projectId);

    List<Leaf> getTestPlanLeaves(long testPlanId);

    List<Leaf> getFolderTests(long folderId);

    /**
     * Covers the folder and its sub-folders.
     */
    List<Leaf> getFolderTestsWithSubFolders(long folderId);

    List<String> getFolderTestKeys(Long folderId);

    /**
     * Keys of the tests in any of the given folders of the entity.
     */
    List<String> getTestKeysInFolders(String entityKey, Set<Long> folderIds);

    List<Long> getAllTestIds(String entityKey);

    List<Long> getAllTests(String entityKey);

    /**
     * Ids of the tests of the entity that are in no folder.
     */
    List<Long> getOrphanTestIds(String entityKey, String filter, PagerFilter pagerFilter);

    /**
     * The leaves of the entity's repository (the tests in its folders).
     */
    Collection<?> getEntityTests(String entityKey);

    /**
     * Like getEntityTests, narrowed to the status set and the test environment.
     */
    Collection<?> getEntityTestsByStatuses(String entityKey, Set<String> statuses, TestEnvironment testEnvironment);

    /**
     * Same status and environment filter, for one folder.
     */
    Collection<?> getFolderTestsByStatuses(String entityKey, Long folderId, Set<String> statuses, TestEnvironment testEnvironment);

    /**
     * The status of each test of the folder and its sub-folders.
     */
    List<String> getTestStatuses(String entityKey, Long folderId, TestEnvironment testEnvironment);

    /**
     * The content bean of the entity's root folder, built by the factory.
     */
    Object getEntityContent(FolderContentBeanFactory factory, String entityKey, String filter, int page, int pageSize);

    /**
     * Folder form of getEntityContent; the factory decides the result type.
     */
    Object getFolderContent(FolderContentBeanFactory factory, Long folderId, String filter, int page, int pageSize);

    /**
     * Tree form of the entity content, paged the same way.
     */
    Optional<?> getEntityTree(FolderContentBeanFactory factory, String entityKey, String filter, int page, int pageSize);

    /**
     * The tests of the folder (entityId is the folder id) and of its sub-folders as one list; the
     * parent is the key of the entity that owns the folder. Throws when they are more than the
     * configured flat view maximum.
     */
    Optional<?> getFlatFolderContent(FolderContentBeanFactory factory, int entityId, String filter, int page, int pageSize, String parent)
            throws FlatViewLimitException;

    /**
     * True when the repository is corrupted (leaves of tests that left it, or repeated tests).
     */
    OperationResult<Boolean> checkIntegrity(String entityKey, FolderType folderType);

    /**
     * Acts on what checkIntegrity reports for the same entity and folder type.
     */
    OperationResult<String> fixIntegrity(String entityKey, FolderType folderType);

    /**
     * "RUNNING" while an integrity fixer holds the repository, "IDLE" otherwise.
     */
    String getIntegrityFixerState(String entityKey, FolderType folderType);

    /**
     * Removes every folder and leaf of the test plan's repository.
     */
    void deleteFoldersAndLeaves(Long testPlanId);

    void deleteLeafByIssue(Long issueId);

    /**
     * Project-scoped form of deleteLeafByIssue.
     */
    void deleteLeafByIssueAndProject(Long issueId, Long projectId);

    void deleteRepositoryEntries(Long issueId);

    /**
     * Moves the test's leaf to the repository of its new project.
     */
    void updateRepositoryForProject(Issue issue, Project project);
}
