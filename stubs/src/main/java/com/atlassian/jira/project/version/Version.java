// Stand-in for the Jira host API (com.atlassian.jira.project).
package com.atlassian.jira.project.version;

import com.atlassian.jira.project.Project;
import java.util.Date;

/**
 * A version of a project.
 */
public interface Version {
    Long getId();

    String getName();

    String getDescription();

    Long getProjectId();

    Project getProject();

    Project getProjectObject();

    Long getSequence();

    Date getStartDate();

    Date getReleaseDate();

    boolean isReleased();

    boolean isArchived();
}
