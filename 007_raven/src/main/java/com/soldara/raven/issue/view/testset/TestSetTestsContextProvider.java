/*
 * Builds the template context for a test set's list of tests. It begins from the base provider's
 * context, follows the test set's outward test links and turns each live target issue into a
 * TestBean with the link's rank. It then adds edit permission, the test set key, its project, the
 * Test issue type id, the test sets custom field id, the reporter name and a fixed summary for the
 * template.
 */
package com.soldara.raven.issue.view.testset;

import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.issue.IssueManager;
import com.atlassian.jira.issue.fields.CustomField;
import com.atlassian.jira.plugin.webfragment.model.JiraHelper;
import com.atlassian.jira.security.JiraAuthenticationContext;
import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.jira.util.I18nHelper;
import com.atlassian.jira.util.collect.MapBuilder;
import com.soldara.raven.beans.TestBean;
import com.soldara.raven.customfield.CustomFieldKey;
import com.soldara.raven.datatable.DataTablePreferences;
import com.soldara.raven.issue.view.AbstractRavenContextProvider;
import com.soldara.raven.issuetype.RavenIssueType;
import com.soldara.raven.license.LicenseService;
import com.soldara.raven.service.PermissionService;
import com.soldara.raven.service.RavenIssueLinkManager;
import com.soldara.raven.service.RavenIssueLinkType;
import com.soldara.raven.service.RavenIssueTypeService;
import com.soldara.raven.util.CustomFieldUtil;

import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;

public class TestSetTestsContextProvider extends AbstractRavenContextProvider {
    private final IssueManager issueManager;
    private final RavenIssueLinkManager issueLinkManager;
    private final RavenIssueTypeService issueTypeService;
    private final DataTablePreferences dataTableManager;

    public TestSetTestsContextProvider(
            LicenseService licenseService, PermissionService permissionService,
            JiraAuthenticationContext authenticationContext, IssueManager issueManager,
            RavenIssueLinkManager issueLinkManager, RavenIssueTypeService issueTypeService, DataTablePreferences dataTableManager,
            I18nHelper i18nHelper) {
        super(licenseService, permissionService, authenticationContext, i18nHelper);
        this.issueManager = issueManager;
        this.issueLinkManager = issueLinkManager;
        this.issueTypeService = issueTypeService;
        this.dataTableManager = dataTableManager;
    }

    @Override
    public Map<String, Object> getContextMap(ApplicationUser user,
                                             JiraHelper jiraHelper) {
        // The shared entries from the base provider are copied in first, and the test set specific
        // keys are added after them.
        Map<String, Object> defaultContext = super.getContextMap(user, jiraHelper);
        MapBuilder builder = MapBuilder.newBuilder();
        builder.addAll(defaultContext);
        Issue issue = (Issue) jiraHelper.getContextParams().get("issue");
        // The list keeps the order that getOutwardIssueLinkObjects returns. Each TestBean takes
        // its rank from the link, not from the issue.
        List<TestBean> tests = issueLinkManager.getOutwardIssueLinkObjects(issue, RavenIssueLinkType.TESTSET_TEST)
                .stream()
                .map(l -> {
                    Issue testIssue = issueManager.getIssueObject(Long.valueOf(l.getTargetIssue()));
                    // A link whose target can no longer be loaded, or is not created, maps to null
                    // and is removed by the filter, so such tests are left out of the list without
                    // error.
                    if (testIssue == null || !testIssue.isCreated())
                        return null;
                    return new TestBean(testIssue.getId(), l.getRank(), testIssue.getKey(), testIssue.getSummary());
                })
                .filter(Objects::nonNull)
                .collect(Collectors.toList());

        // The Test issue type's id is a string parsed to a long, and a non-numeric id throws
        // NumberFormatException.
        long testIssueTypeId = Long.parseLong(issueTypeService.getIssueType(RavenIssueType.TEST).getId());
        // The field may not exist, which is why its id is passed as null in that case below.
        CustomField testTestSetsCustomField = CustomFieldUtil.getCustomField(CustomFieldKey.TEST_TESTSETS);

        builder.add("tests", tests)
                .add("canEditTestSetTest", permissionService.canEdit(issue))
                .add("testset-issue-key", issue.getKey())
                .add("projectId", issue.getProjectObject().getId())
                .add("issueTypeId", testIssueTypeId)
                .add("testSetsCustomFieldId", testTestSetsCustomField != null ? testTestSetsCustomField.getId() : null)
                .add("reporter", user != null ? user.getName() : "")
                .add("summary", "New Test Issue");
        return builder.toMap();
    }
}
