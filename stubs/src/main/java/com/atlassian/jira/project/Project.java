// Stand-in for the Jira host API (com.atlassian.jira.project).
package com.atlassian.jira.project;

import com.atlassian.jira.avatar.Avatar;
import com.atlassian.jira.bc.project.component.ProjectComponent;
import com.atlassian.jira.issue.issuetype.IssueType;
import com.atlassian.jira.project.type.ProjectTypeKey;
import com.atlassian.jira.project.version.Version;
import java.util.Collection;

/**
 * A project.
 */
public interface Project {
    Long getId();

    String getKey();

    String getOriginalKey();

    String getName();

    Avatar getAvatar();

    ProjectCategory getProjectCategory();

    Collection<ProjectComponent> getComponents();

    String getLeadUserName();

    Collection<IssueType> getIssueTypes();

    Collection<Version> getVersions();

    ProjectTypeKey getProjectTypeKey();

    boolean isArchived();
}
