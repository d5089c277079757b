package com.soldara.raven.issuetype;

import com.atlassian.jira.issue.fields.config.FieldConfigScheme;
import com.atlassian.jira.project.Project;
import com.soldara.raven.RavenComponent;

/**
 * The issue type schemes of projects that use the Raven issue types.
 */
@RavenComponent
public interface RavenIssueTypeSchemeManager
{
    /**
     * A new issue type scheme of that name holding the Raven issue types.
     */
    FieldConfigScheme createIssueTypeScheme(String name);

    /**
     * Moves the project from its current issue type scheme to the given one.
     */
    void associateProject(Project project, FieldConfigScheme scheme);

    /**
     * Takes the project off its current scheme, leaving it on the default one.
     */
    void removeIssueTypeSchemeAssociation(Project project);
}
