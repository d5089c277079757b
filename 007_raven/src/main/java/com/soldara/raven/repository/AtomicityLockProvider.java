package com.soldara.raven.repository;

import com.atlassian.beehive.ClusterLock;

import java.util.function.Supplier;

/**
 * Runs work while holding a cluster-wide lock, so that find-or-create and replace operations
 * do not interleave across nodes.
 */
public interface AtomicityLockProvider {

    ClusterLock getAtomicityLock();

    default <T> T atomically(Supplier<T> work) {
        final ClusterLock lock = getAtomicityLock();
        // The lock is taken before the try, so a lock() that fails never reaches the unlock in
        // finally.
        lock.lock();
        try {
            return work.get();
        } finally {
            lock.unlock();
        }
    }

    default void runAtomically(Runnable work) {
        // The Runnable is wrapped as a Supplier that returns null, so both forms share one locked
        // path.
        atomically(() -> {
            work.run();
            return null;
        });
    }
}
