package com.soldara.raven.dao;

import com.soldara.raven.RavenComponent;
import com.soldara.raven.model.Folder;
import com.soldara.raven.rest.api.repository.RepositoryKey;

import java.util.Map;
import java.util.Set;

/**
 * Reads the folders and leaves of the test repositories with plain SQL.
 */
@RavenComponent
public interface TestRepositoryDAO {

    /**
     * The tests that have more than one leaf in the repository of the entity.
     */
    Set<Long> findDuplicatedTestIds(long entityId, Folder.FolderKind kind);

    /**
     * The tests placed in the repository of the key.
     */
    Set<Long> findLeafTestIds(RepositoryKey key);

    /**
     * The projects that have a test repository.
     */
    Set<Long> findProjectIds();

    /**
     * The test plans that have a repository.
     */
    Set<Long> findTestPlanIds();

    /**
     * The folder tree of the test plan's repository: the parent (null at the top) of each folder.
     */
    Map<Long, Long> findTests(long testPlanId);

    /**
     * The folder (null at the top) of each test of the test plan's repository, in rank order.
     */
    Map<Long, Long> findTestSets(long testPlanId);
}
