/*
 * Supplies a web fragment's rendering context with the key of the issue currently in view, taken
 * from the Jira helper's context parameters.
 */
package com.soldara.raven.context.provider;

import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.plugin.webfragment.contextproviders.AbstractJiraContextProvider;
import com.atlassian.jira.plugin.webfragment.model.JiraHelper;
import com.atlassian.jira.user.ApplicationUser;
import com.soldara.raven.RavenComponent;

import java.util.Collections;
import java.util.Map;

@RavenComponent
public class IssueProvider extends AbstractJiraContextProvider {

    @Override
    public Map getContextMap(final ApplicationUser applicationUser, final JiraHelper jiraHelper) {
        // The "issue" context parameter is cast straight to Issue, so this provider expects to
        // render only where Jira places an issue in the context.
        final Issue issue = (Issue) jiraHelper.getContextParams().get("issue");

        return Collections.singletonMap("issueKey", issue.getKey());
    }

}
