// Stand-in for the Jira host: in-memory issue security levels.
package com.atlassian.jira.startup;

import com.atlassian.jira.issue.security.IssueSecurityLevel;
import com.atlassian.jira.issue.security.IssueSecurityLevelManager;

import java.util.Map;
import java.util.TreeMap;

/**
 * Holds the security levels created through it, by id (from 10000 on, as on the host); the host starts with none.
 */
public class InMemoryIssueSecurityLevelManager implements IssueSecurityLevelManager {

    private final Map<Long, IssueSecurityLevel> levels = new TreeMap<>();
    private long nextId = 10000;

    /** Creates a security level with the name under the next free id. */
    public synchronized IssueSecurityLevel createSecurityLevel(String name) {
        IssueSecurityLevel level = new Level(nextId++, name);
        levels.put(level.getId(), level);
        return level;
    }

    @Override
    public synchronized IssueSecurityLevel getSecurityLevel(Long id) {
        return id == null ? null : levels.get(id);
    }

    private static final class Level implements IssueSecurityLevel {

        private final Long id;
        private final String name;

        private Level(Long id, String name) {
            this.id = id;
            this.name = name;
        }

        @Override
        public Long getId() {
            return id;
        }

        @Override
        public String getName() {
            return name;
        }
    }
}
