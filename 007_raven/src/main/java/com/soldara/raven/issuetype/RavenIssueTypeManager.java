package com.soldara.raven.issuetype;

import com.soldara.raven.RavenComponent;

/**
 * Sets up the Jira issue types of the Raven issue types.
 */
@RavenComponent
public interface RavenIssueTypeManager
{
    /**
     * Creates the issue types that do not exist yet and stores the id of each.
     */
    void createIssueTypes();
}
