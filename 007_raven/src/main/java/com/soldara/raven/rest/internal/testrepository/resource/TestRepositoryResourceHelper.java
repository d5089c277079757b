package com.soldara.raven.rest.internal.testrepository.resource;

import com.soldara.raven.RavenComponent;
import com.soldara.raven.beans.testrepository.TestAssociationBean;
import com.soldara.raven.model.TestEnvironment;
import com.soldara.raven.rest.api.deprecated.v1.testrepository.FolderType;
import com.soldara.raven.rest.internal.testrepository.beans.factory.folderContent.FolderContentBeanFactory;

import java.util.List;
import java.util.Set;

import javax.annotation.Nullable;
import javax.ws.rs.core.Response;

/**
 * The work behind the test repository resources (of projects and of test plans): folders, their
 * tests, statuses and integrity, answered as REST responses.
 */
@RavenComponent
public interface TestRepositoryResourceHelper {

    Response canEditRepository(String entityKey);

    Response canBrowseRepository(String entityKey);

    Response createFolder(String name, Long parentId, String entityKey);

    /**
     * The tests of the entity that are in no folder.
     */
    Response getEntityContent(FolderContentBeanFactory folderContentFactory, String entityKey, String filter, int page, int pageSize);

    /**
     * All tests of the entity.
     */
    Response getEntityTree(FolderContentBeanFactory folderContentFactory, String entityKey, String filter, int page, int pageSize);

    /**
     * Paged like getEntityContent. The factory builds each test's bean, so the same method serves
     * projects and test plans.
     */
    Response getFolderContent(FolderContentBeanFactory folderContentFactory, Long folderId, String filter, int page, int pageSize);

    Response getEntityTests(String entityKey);

    Response getEntityTestsByStatuses(String entityKey, Set<String> statuses, TestEnvironment testEnvironment);

    /**
     * Like getEntityTestsByStatuses, but limited to the folder, which belongs to the entity.
     */
    Response getFolderTestsByStatuses(String entityKey, Long folderId, Set<String> statuses, TestEnvironment testEnvironment);

    Response getFolderTests(Long folderId);

    Response previewTestAssociation(TestAssociationBean bean);

    Response associateTests(TestAssociationBean bean);

    Response associateTestsWithoutResult(TestAssociationBean bean);

    Response renameFolder(String newName, Long folderId);

    Response deleteFolder(Long folderId);

    Response moveFoldersTo(String parentId, List<Long> folderIds, String entityKey);

    Response addTestsToFolder(Long folderId, List<Long> issueIds);

    /**
     * Takes issue keys scoped to an entity, where addTestsToFolder takes issue ids.
     */
    Response addTestsToFolderByKeys(String entityKey, Long folderId, List<String> keyNames);

    /**
     * Moves the tests out of their folders, to the entity's root.
     */
    Response addTestsToEntity(String entityKey, List<Long> issueIds);

    Response rankFolder(Long newParentId, Long prevSiblingId, Long movingFolderId);

    /**
     * Names the repository by its database id, not by an entity key like the other methods.
     */
    Response moveTestsToFolder(Integer testRepoDbId, Long folderId, List<Long> issueIds);

    Response findIssueIdsByJql(String jql);

    /**
     * Here the folder id arrives as text, unlike the Long ids of the other folder methods.
     */
    Response getTestsTree(FolderContentBeanFactory folderContentFactory, String entityKey, String folderId);

    Response getEntityStatusCounts(String entityKey, TestEnvironment testEnvironment);

    /**
     * The folder id is a primitive here, so it can never be null.
     */
    Response getFolderStatusCounts(String entityKey, long folderId, TestEnvironment testEnvironment);

    /**
     * The content of the folder named by folderName (or of the all-tests / orphan pseudo folders)
     * of the entity, flattened.
     */
    Response getFlatFolderContent(FolderContentBeanFactory folderContentFactory, String folderName, String filter, int page, int pageSize, String entityKey);

    Response getEntityFolder(@Nullable String entityKey, @Nullable Long folderId);

    Response getFolders(@Nullable String entityKey);

    Response getTestKeysInFolders(@Nullable String entityKey, List<Long> foldersId);

    Response getFolder(@Nullable Long folderId);

    /**
     * The entity key may be null here, while fixIntegrity and getIntegrityFixerState do not mark
     * theirs as nullable.
     */
    Response checkIntegrity(@Nullable String entityKey, FolderType folderType);

    Response fixIntegrity(String entityKey, FolderType folderType);

    Response getIntegrityFixerState(String entityKey, FolderType folderType);
}
