// Stand-in for the Jira host: the statuses of the in-memory issue constants.
package com.atlassian.jira.startup;

import com.atlassian.jira.config.ConstantsManager;
import com.atlassian.jira.config.StatusManager;
import com.atlassian.jira.issue.status.Status;

import java.util.Collection;

/**
 * Reads the statuses the constants manager holds.
 */
public class InMemoryStatusManager implements StatusManager {

    private final ConstantsManager constantsManager;

    public InMemoryStatusManager(ConstantsManager constantsManager) {
        this.constantsManager = constantsManager;
    }

    @Override
    public Status getStatus(String id) {
        return id == null ? null : constantsManager.getStatuses().stream().filter(status -> id.equals(status.getId()))
                .findFirst().orElse(null);
    }

    @Override
    public Collection<Status> getStatuses() {
        return constantsManager.getStatuses();
    }
}
