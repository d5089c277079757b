/*
 * Builds the template context map for the test-sets panel of a test issue, starting from the base
 * class's map. It finds the test sets linked inward to the test and, for each, counts the tests
 * linked outward from that set. It then adds the issue key, those test set beans, the edit
 * permission and the Test Set issue type id.
 */
package com.soldara.raven.issue.view.test;

import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.plugin.webfragment.model.JiraHelper;
import com.atlassian.jira.security.JiraAuthenticationContext;
import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.jira.util.I18nHelper;
import com.atlassian.jira.util.collect.MapBuilder;
import com.google.common.base.Function;
import com.google.common.collect.Iterables;
import com.google.common.collect.Lists;
import com.soldara.raven.beans.TestSetBean;
import com.soldara.raven.issue.view.AbstractRavenContextProvider;
import com.soldara.raven.issuetype.RavenIssueType;
import com.soldara.raven.license.LicenseService;
import com.soldara.raven.service.PermissionService;
import com.soldara.raven.service.RavenIssueLinkManager;
import com.soldara.raven.service.RavenIssueLinkType;
import com.soldara.raven.service.RavenIssueTypeService;

import java.util.Map;

import javax.annotation.Nullable;

public class TestTestSetsContextProvider extends AbstractRavenContextProvider {

    private final RavenIssueLinkManager issueLinkManager;
    private final RavenIssueTypeService issueTypeService;

    public TestTestSetsContextProvider(
            final LicenseService licenseService,
            final PermissionService permissionService,
            final JiraAuthenticationContext jiraAuthenticationContext,
            final RavenIssueLinkManager issueLinkManager,
            final RavenIssueTypeService issueTypeService,
            final I18nHelper helper) {

        super(licenseService, permissionService, jiraAuthenticationContext, helper);
        this.issueLinkManager = issueLinkManager;
        this.issueTypeService = issueTypeService;
    }

    /**
     * The context params must hold an Issue under "issue"; if that entry is missing, the cast
     * gives null and the first call on it throws NullPointerException.
     */
    @Override
    public Map<String, Object> getContextMap(final ApplicationUser user, final JiraHelper jiraHelper) {
        Map<String, Object> parent = super.getContextMap(user, jiraHelper);
        MapBuilder<String, Object> builder = MapBuilder.newBuilder();
        builder.addAll(parent);

        // Get this issue, add it to the context of velocity
        final Issue issue = (Issue) jiraHelper.getContextParams().get("issue");

        // find testsets
        final Iterable<TestSetBean> testSets = Iterables.transform(
                issueLinkManager.getInwardIssueLinks(issue, RavenIssueLinkType.TESTSET_TEST),
                new Function<Issue, TestSetBean>() {
                    // Inside this function, issue is the test set being converted, and it shadows
                    // the test issue from the enclosing method.
                    @Override
                    public TestSetBean apply(@Nullable final Issue issue) {
                        // The set's own outward TESTSET_TEST links are the tests it holds, so each
                        // set costs one more link lookup.
                        int numberOfTests = issueLinkManager.getOutwardIssueLinks(issue, RavenIssueLinkType.TESTSET_TEST)
                                .size();
                        return new TestSetBean(issue.getId(), issue.getKey(), issue.getSummary(), numberOfTests);
                    }

                });

        // The Test Set issue type's string id is parsed as a long, so a non-numeric id would throw
        // NumberFormatException.
        final long testSetIssueTypeId = Long
                .parseLong(issueTypeService.getIssueType(RavenIssueType.TESTSET).getId());
        // The transform above is lazy, so the link lookups and counts actually run when
        // Lists.newArrayList builds the list here.
        builder.add("test-issue-key", issue.getKey())
                .add("testsets", Lists.newArrayList(testSets))
                .add("canEditTestTestSets", permissionService.canEditIssue(issue))
                .add("testSetIssueTypeId", testSetIssueTypeId);

        return builder.toMap();
    }

}
