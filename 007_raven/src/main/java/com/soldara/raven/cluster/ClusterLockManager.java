package com.soldara.raven.cluster;

import com.soldara.raven.RavenComponent;

/**
 * Service that provides logic to clean up cluster locks.
 */
@RavenComponent
public interface ClusterLockManager {

    /**
     * Cleanups xray cluster locks in jira.
     */
    public void cleanupLocks();

    /**
     * Checks if xray has more locks than the given threshold.
     * @param threshold Amount to check for.
     * @return True if the count is greater than threshold.
     */
    public boolean hasExcessLocks(int threshold);

    /**
     * Checks if the cleanup should be performed.
     * It is only enabled for data center licenses when the dark feature is enabled for all users.
     * @return True if the cleanup should be performed.
     */
    boolean isCleanupEnabled();
}
