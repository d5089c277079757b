/*
 * Jira event that carries only a project id and is marked as preferring asynchronous delivery;
 * listeners read the id through getProjectId.
 */
package com.soldara.raven.event;

import com.atlassian.event.api.AsynchronousPreferred;
import com.atlassian.jira.event.AbstractEvent;
import com.soldara.raven.DoNotObfuscate;

@AsynchronousPreferred
@DoNotObfuscate
public class ProjectMiscellaneousDisableEvent extends AbstractEvent {

    private final long projectId;

    public ProjectMiscellaneousDisableEvent(long projectId) {
        this.projectId = projectId;
    }

    public long getProjectId() {
        return projectId;
    }
}
