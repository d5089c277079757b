// Stand-in for the Jira host: in-memory cluster locks.
package com.atlassian.jira.startup;

import com.atlassian.beehive.ClusterLock;
import com.atlassian.beehive.ClusterLockService;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.locks.ReentrantLock;

/**
 * One node, so a cluster lock is a reentrant lock per name.
 */
public class InMemoryClusterLockService implements ClusterLockService {

    private final Map<String, ClusterLock> locks = new ConcurrentHashMap<>();

    @Override
    public ClusterLock getLockForName(String lockName) {
        return locks.computeIfAbsent(lockName, name -> {
            HostTables.write(HostTables.sql("INSERT INTO clusterlockstatus (id, lock_name, update_time) VALUES (?, ?, ?)",
                    HostTables.nextId(), name, System.currentTimeMillis()));
            return new NamedLock();
        });
    }

    private static class NamedLock extends ReentrantLock implements ClusterLock {
    }
}
