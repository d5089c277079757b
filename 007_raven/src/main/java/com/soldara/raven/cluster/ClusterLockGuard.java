package com.soldara.raven.cluster;

import com.atlassian.beehive.ClusterLock;

/**
 * Holds a cluster lock for a try-with-resources block: lock takes it, and closing releases it when
 * it was taken.
 */
public class ClusterLockGuard implements AutoCloseable {

    private final ClusterLock lock;
    /**
     * Set only after lock returns, so close unlocks only a lock this guard has taken.
     */
    private boolean locked;

    public ClusterLockGuard(ClusterLock lock) {
        this.lock = lock;
    }

    /**
     * Waits until the lock is free and takes it.
     */
    public void lock() {
        lock.lock();
        locked = true;
    }

    @Override
    public void close() {
        if (locked) {
            // Cleared first so that a second close does nothing.
            locked = false;
            lock.unlock();
        }
    }
}
