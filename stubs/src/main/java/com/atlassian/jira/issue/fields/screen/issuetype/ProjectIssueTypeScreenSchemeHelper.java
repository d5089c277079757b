// Stand-in for the Jira host API (com.atlassian.jira.issue.fields.screen.issuetype).
package com.atlassian.jira.issue.fields.screen.issuetype;

import com.atlassian.jira.issue.fields.screen.FieldScreenScheme;
import com.atlassian.jira.project.Project;
import java.util.List;

/**
 * Finds the projects that use screen schemes.
 */
public interface ProjectIssueTypeScreenSchemeHelper {

    List<Project> getProjectsForScheme(IssueTypeScreenScheme issueTypeScreenScheme);

    List<Project> getProjectsForFieldScreenScheme(FieldScreenScheme fieldScreenScheme);
}
