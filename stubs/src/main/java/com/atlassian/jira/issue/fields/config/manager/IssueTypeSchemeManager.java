// Stand-in for the Jira host API (com.atlassian.jira.issue.fields.config.manager).
package com.atlassian.jira.issue.fields.config.manager;

import com.atlassian.jira.issue.fields.config.FieldConfigScheme;
import com.atlassian.jira.issue.issuetype.IssueType;
import com.atlassian.jira.project.Project;
import java.util.Collection;
import java.util.List;

/**
 * Reads and changes the issue type schemes of projects.
 */
public interface IssueTypeSchemeManager {

    FieldConfigScheme getConfigScheme(Project project);

    Collection<IssueType> getIssueTypesForProject(Project project);

    FieldConfigScheme create(String name, String description, List<String> optionIds);

    FieldConfigScheme update(FieldConfigScheme scheme, Collection<String> optionIds);
}
