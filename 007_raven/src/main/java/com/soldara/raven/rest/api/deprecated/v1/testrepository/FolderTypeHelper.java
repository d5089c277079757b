package com.soldara.raven.rest.api.deprecated.v1.testrepository;

import com.soldara.raven.RavenComponent;
import com.soldara.raven.util.OperationResult;

import java.util.Optional;
import java.util.Set;

/**
 * Resolves the owner of a test repository (a project or a test plan) by key or id, and the tests
 * that belong in it.
 */
@RavenComponent
public interface FolderTypeHelper {

    Optional<FolderType> getFolderTypeByKey(String key);

    Optional<FolderType> getFolderTypeById(long id);

    Optional<String> getEntityKey(long id);

    Optional<String> getFolderJqlByKey(String key);

    Optional<String> getFolderJqlById(long id);

    String getTestPlanTestsJql(String key);

    String getTestsJqlForProject(String key);

    /**
     * The test ids come as an OperationResult rather than an Optional, so a failed lookup can
     * carry messages, while an empty set only means no tests.
     */
    OperationResult<Set<Long>> getProjectTestIds(long id);

    OperationResult<Set<Long>> getTestPlanTestIds(long id);

    Optional<Long> getEntityId(String key);

    Optional<Long> getProjectId(String key);

    Optional<Long> getTestPlanId(String key);

    OperationResult<Set<Long>> getProjectTestIdsByKey(String key);

    OperationResult<Set<Long>> getTestPlanTestIdsByKey(String key);
}
