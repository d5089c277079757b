/*
 * Hands out cluster-wide locks named from an operation type and an entity id, so callers using the
 * same pair share one lock.
 */
package com.soldara.raven.service.impl;

import com.atlassian.beehive.ClusterLock;
import com.atlassian.beehive.ClusterLockService;
import com.soldara.raven.service.TestRepositoryLockService;
import com.soldara.raven.service.TestRepositoryManager;

public class TestRepositoryLockServiceImpl implements TestRepositoryLockService {

	private final ClusterLockService clusterLockService;

	public TestRepositoryLockServiceImpl(ClusterLockService clusterLockService) {
		this.clusterLockService = clusterLockService;
	}

	@Override
	public ClusterLock getLock(String operationType, long entityId) {
		// Example: operationType "move" with entityId 42 gives a lock name ending in "move-42".
		return clusterLockService.getLockForName("xray." + TestRepositoryManager.class + "." + operationType + "-" + entityId);
	}
}
