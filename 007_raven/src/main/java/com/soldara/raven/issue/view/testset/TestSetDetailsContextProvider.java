/*
 * Builds the template context for a test set's details panel, giving the test set's key and
 * whether the current issue may be edited.
 */
package com.soldara.raven.issue.view.testset;

import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.plugin.webfragment.contextproviders.AbstractJiraContextProvider;
import com.atlassian.jira.plugin.webfragment.model.JiraHelper;
import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.jira.util.collect.MapBuilder;
import com.soldara.raven.service.PermissionService;

import java.util.Map;

public class TestSetDetailsContextProvider extends AbstractJiraContextProvider {
    private final PermissionService permissionService;

    public TestSetDetailsContextProvider(
            PermissionService permissionService) {
        this.permissionService = permissionService;
    }

    @Override
    public Map<String, Object> getContextMap(ApplicationUser user,
                                             JiraHelper jiraHelper) {
        // Expects an Issue under the context key issue, and if none is present the getKey call
        // below throws a NullPointerException.
        Issue issue = (Issue) jiraHelper.getContextParams().get("issue");

        MapBuilder builder = MapBuilder.newBuilder();
        builder.add("testset-issue-key", issue.getKey())
                .add("canEditTestSet", permissionService.canEdit(issue));
        return builder.toMap();
    }
}
