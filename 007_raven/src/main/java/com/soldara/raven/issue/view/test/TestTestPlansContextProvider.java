/*
 * Builds the template context for the test plans section of a test issue's view. It copies the
 * inherited entries and adds the issue key, whether the current user may edit the issue, the test
 * plan issue type id and the stored id of the test plan filter custom field. Unlike the other test
 * sections, it adds no missing-field warning.
 */
package com.soldara.raven.issue.view.test;

import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.plugin.webfragment.model.JiraHelper;
import com.atlassian.jira.security.JiraAuthenticationContext;
import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.jira.util.I18nHelper;
import com.atlassian.jira.util.collect.MapBuilder;
import com.soldara.raven.customfield.CustomFieldKey;
import com.soldara.raven.issue.view.AbstractRavenContextProvider;
import com.soldara.raven.issuetype.RavenIssueType;
import com.soldara.raven.license.LicenseService;
import com.soldara.raven.service.PermissionService;
import com.soldara.raven.service.RavenIssueTypeService;
import com.soldara.raven.util.CustomFieldUtil;

import java.util.Map;

/**
 * Context provider for the section "Test Plans"
 *
 */
public class TestTestPlansContextProvider extends AbstractRavenContextProvider {

    /**
     * Used only to look up the test plan issue type whose id goes into the context.
     */
    private final RavenIssueTypeService issueTypeService;

    public TestTestPlansContextProvider(LicenseService licenseService, PermissionService permissionService,
                                        JiraAuthenticationContext jiraAuthenticationContext, RavenIssueTypeService issueTypeService,
                                        I18nHelper i18n) {
        super(licenseService, permissionService, jiraAuthenticationContext, i18n);
        this.issueTypeService = issueTypeService;
    }


    @Override
    public Map<String, Object> getContextMap(ApplicationUser user, JiraHelper jiraHelper) {

        final Map<String, Object> superMap = super.getContextMap(user, jiraHelper);
        final MapBuilder mb = MapBuilder.newBuilder();
        mb.addAll(superMap);

        final Issue issue = (Issue) jiraHelper.getContextParams().get("issue");

        // Get ID of test plan issueType
        final Long testPlanIssueTypeId = Long.parseLong(this.issueTypeService.getIssueType(RavenIssueType.TESTPLAN).getId());

        // The filter field id comes from stored configuration through getStoredCustomFieldId
        // rather than from a looked-up CustomField object, so no null check on a field is needed
        // here.
        mb.add("test-issue-key", issue.getKey())
                .add("canEditTestTestPlans", permissionService.canEdit(issue))
                .add("testPlanIssueTypeId", testPlanIssueTypeId)
                .add("testPlanFilterTestsCfId", CustomFieldUtil.getStoredCustomFieldId(CustomFieldKey.TEST_PLAN_FILTER));

        return mb.toMap();
    }
}
