package com.soldara.raven.testrunlockservice.impl;

import com.atlassian.beehive.ClusterLock;
import com.atlassian.beehive.ClusterLockService;
import com.soldara.raven.testrunlockservice.TestRunLockService;

public class TestRunLockServiceImpl implements TestRunLockService {

    /**
     * The name is built only from the interface name and the run id, so it is the same on every
     * node; run 42 gives "...TestRunLockService.testRun.42".
     */
    private static final String LOCK_PREFIX = TestRunLockService.class.getName() + ".testRun.";

    private final ClusterLockService clusterLockService;

    public TestRunLockServiceImpl(ClusterLockService clusterLockService) {
        this.clusterLockService = clusterLockService;
    }

    @Override
    public ClusterLock getLock(int testRunId) {
        // The same name gives the same cluster lock.
        return clusterLockService.getLockForName(LOCK_PREFIX + testRunId);
    }
}
