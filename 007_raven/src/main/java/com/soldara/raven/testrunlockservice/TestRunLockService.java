package com.soldara.raven.testrunlockservice;

import com.atlassian.beehive.ClusterLock;
import com.soldara.raven.RavenComponent;

/**
 * Hands out the cluster lock that guards changes to one test run.
 */
@RavenComponent
public interface TestRunLockService {

    /**
     * The same lock for the same run on every node of the cluster.
     */
    ClusterLock getLock(int testRunId);
}
