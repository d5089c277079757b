/*
 * Builds the template context for a test plan's test-executions panel. It starts from the base
 * provider's map for the user and helper and copies it into a new builder. It then adds the issue
 * key and whether the permission service allows editing that issue.
 */
package com.soldara.raven.issue.view.testplan;

import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.plugin.webfragment.model.JiraHelper;
import com.atlassian.jira.security.JiraAuthenticationContext;
import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.jira.util.I18nHelper;
import com.atlassian.jira.util.collect.MapBuilder;
import com.soldara.raven.issue.view.AbstractRavenContextProvider;
import com.soldara.raven.license.LicenseService;
import com.soldara.raven.service.PermissionService;
import com.soldara.raven.service.RavenIssueTypeService;

import java.util.Arrays;
import java.util.List;
import java.util.Map;

public class TestPlanTestExecsContextProvider extends AbstractRavenContextProvider
{
    private final List<String> expectedRequiredFields = Arrays.asList("summary", "assignee", "reporter");
    private final RavenIssueTypeService issueTypeService;

    public TestPlanTestExecsContextProvider(LicenseService licenseService, PermissionService permissionService,
            JiraAuthenticationContext authenticationContext, RavenIssueTypeService issueTypeService, I18nHelper i18n)
    {
        super(licenseService, permissionService, authenticationContext, i18n);
        this.issueTypeService = issueTypeService;
    }

    @Override
    public Map<String, Object> getContextMap(ApplicationUser user, JiraHelper jiraHelper)
    {
        Map<String, Object> map = super.getContextMap(user, jiraHelper);

        MapBuilder<String, Object> builder = MapBuilder.newBuilder();

        builder.addAll(map);

        // Expects the helper's context params to hold the issue under the key issue; if it is
        // missing, the getKey call below throws NullPointerException.
        Issue issue = (Issue) jiraHelper.getContextParams().get("issue");

        // canEdit comes from the permissionService inherited from the superclass.
        builder.add("testplan-issue-key", issue.getKey())
                .add("canEdit", permissionService.canEditIssue(issue));

        return builder.toMap();
    }
}
