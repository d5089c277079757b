package com.soldara.raven.service;

import com.atlassian.beehive.ClusterLock;
import com.soldara.raven.RavenComponent;

/**
 * Cluster locks of the test repository.
 */
@RavenComponent
public interface TestRepositoryLockService {
    /**
     * One cluster lock per operation type and entity id.
     */
    ClusterLock getLock(String operationType, long entityId);
}
