// Stand-in for the Atlassian cluster lock API (com.atlassian.beehive).
package com.atlassian.beehive;

/**
 * Gives the cluster locks by name.
 */
public interface ClusterLockService {

    ClusterLock getLockForName(String lockName);
}
