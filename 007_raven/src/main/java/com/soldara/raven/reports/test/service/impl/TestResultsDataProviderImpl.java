/*
 * For each test run status known to the status manager, counts how many issues of a saved filter
 * match that status within a requirement scope. It returns one bean per status with its name,
 * color, count and the matching JQL text. getStatusResults first resolves the test run status
 * custom field and fails at once if it is absent. Each status then goes through
 * buildStatusResults, which builds one status clause and uses it both for a structured query count
 * and for a JQL string. Searches run as the logged-in user, and a failed search counts as zero
 * instead of stopping the report.
 */
package com.soldara.raven.reports.test.service.impl;

import com.atlassian.jira.issue.fields.CustomField;
import com.atlassian.jira.issue.search.SearchException;
import com.atlassian.jira.jql.builder.JqlQueryBuilder;
import com.atlassian.jira.jql.util.JqlStringSupport;
import com.atlassian.jira.util.I18nHelper;
import com.atlassian.query.Query;
import com.soldara.raven.RavenException;
import com.soldara.raven.customfield.CustomFieldKey;
import com.soldara.raven.customfield.searchers.teststatus.search.jql.TestStatusJqlHelper;
import com.soldara.raven.reports.test.beans.StatusResultsBean;
import com.soldara.raven.reports.test.service.TestResultsDataProvider;
import com.soldara.raven.requirement.scope.RequirementScope;
import com.soldara.raven.statuses.TestRunStatus;
import com.soldara.raven.statuses.TestStatusManager;
import com.soldara.raven.util.CustomFieldUtil;
import com.soldara.raven.util.UserUtil;
import com.soldara.wrapper.IssueSearcher;

import java.util.List;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class TestResultsDataProviderImpl implements TestResultsDataProvider {

    private final Logger logger = LoggerFactory.getLogger(TestResultsDataProviderImpl.class);

    private final TestStatusManager statusManager;

    private final IssueSearcher issueSearcher;

    private final JqlStringSupport jqlStringSupport;

    private final I18nHelper i18nHelper;

    public TestResultsDataProviderImpl(TestStatusManager statusManager, IssueSearcher issueSearcher, JqlStringSupport jqlStringSupport, I18nHelper i18nHelper) {
        this.statusManager = statusManager;
        this.issueSearcher = issueSearcher;
        this.jqlStringSupport = jqlStringSupport;
        this.i18nHelper = i18nHelper;
    }

    @Override
    public List<StatusResultsBean> getStatusResults(String filterId, RequirementScope testsScope) throws RavenException {
        final CustomField customField = CustomFieldUtil.getCustomField(CustomFieldKey.TEST_RUN_STATUS);
        // Checked once before the loop, so a missing field produces a single localized
        // RavenException instead of one failure per status.
        if (customField == null) {
            logger.error("Test Run Status custom field was not found");

            final String customFieldName = i18nHelper.getText("test-run-status-custom-field.name");
            // The field's localized name fills the placeholder of the not-found message, and the
            // exception receives the resolved text.
            final String errorMessageI18nKey = i18nHelper.getText("common.error.notfound", customFieldName);
            throw new RavenException(errorMessageI18nKey);
        }

        // The result order follows getAllStatuses, and an empty status list gives an empty result.
        return statusManager.getAllStatuses().stream()
                .map(status -> buildStatusResults(filterId, testsScope, status, customField))
                .collect(Collectors.toList());
    }

    private StatusResultsBean buildStatusResults(String filterId, RequirementScope testsScope, TestRunStatus status, CustomField customField) {
        // Built once, so the count and the filter text use the same clause.
        final String statusQuery = TestStatusJqlHelper.buildStatusClause(status, testsScope);

        return new StatusResultsBean(
                status.getName(),
                status.getColor(),
                countIssues(filterId, statusQuery, customField),
                buildFilterText(filterId, statusQuery, customField));
    }

    private long countIssues(String filterId, String statusQuery, CustomField customField) {
        Query query = buildQuery(filterId, statusQuery, customField);

        try {
            // The search runs as the user returned by UserUtil.getLoggedInUser.
            return issueSearcher.count(query, UserUtil.getLoggedInUser());
        } catch (SearchException e) {
            logger.error("Error searching issues with filter '{}' and test run status '{}'", filterId, statusQuery, e);
            // A search error is logged and counted as 0, so one failing status leaves the other
            // counts in place.
            return 0L;
        }
    }

    private Query buildQuery(String filterId, String statusQuery, CustomField customField) {
        JqlQueryBuilder jqlQueryBuilder = JqlQueryBuilder.newBuilder();
        // Builds the equivalent of filter in (filterId) AND cf[id] = statusQuery: the saved filter
        // limits the issues, and the custom field must equal the whole status clause as one value.
        jqlQueryBuilder.where()
                .savedFilter(new String[]{filterId}).and()
                .customField(customField.getIdAsLong()).eq(statusQuery);

        return jqlQueryBuilder.buildQuery();
    }

    private String buildFilterText(String filter, String statusQuery, CustomField customField) {
        // Both values are encoded as JQL string literals, so spaces or quotes in them do not break
        // the query text.
        String filterEncoded = jqlStringSupport.encodeStringValue(filter);
        String statusFilterEncoded = jqlStringSupport.encodeStringValue(statusQuery);
        // Mirrors the clause from buildQuery in text form, writing the custom field as cf[id] with
        // its numeric id.
        return "filter in (" + filterEncoded + ") AND cf[" + customField.getIdAsLong() + "] = " + statusFilterEncoded;
    }
}
