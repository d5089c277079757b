// Stand-in for the Atlassian cluster lock API (com.atlassian.beehive).
package com.atlassian.beehive;

import java.util.concurrent.locks.Lock;

/**
 * A lock named across the nodes of a cluster.
 */
public interface ClusterLock extends Lock {

    boolean isHeldByCurrentThread();
}
