package com.soldara.raven.datatable;

import com.atlassian.jira.issue.CustomFieldManager;
import com.atlassian.jira.issue.fields.FieldManager;
import com.atlassian.jira.security.JiraAuthenticationContext;
import com.soldara.raven.model.RavenIssueLink;
import com.soldara.wrapper.IssueSearcher;

import java.util.function.Function;

/**
 * Each method builds a new data set that keeps the user logged in at the time of the call.
 */
public class DataSetFactoryImpl implements DataSetFactory {

    private final CustomFieldManager customFieldManager;
    private final FieldManager fieldManager;
    private final JiraAuthenticationContext authenticationContext;
    private final IssueSearcher issueSearcher;

    public DataSetFactoryImpl(CustomFieldManager customFieldManager, FieldManager fieldManager,
                              JiraAuthenticationContext authenticationContext, IssueSearcher issueSearcher) {
        this.customFieldManager = customFieldManager;
        this.fieldManager = fieldManager;
        this.authenticationContext = authenticationContext;
        this.issueSearcher = issueSearcher;
    }

    @Override
    public IssueLinkDataSet create() {
        // Same target mapping as getPreConditionLinkDataSet.
        return linkDataSet(RavenIssueLink::getTargetIssue);
    }

    @Override
    public IssueDataSource createDataSet() {
        return new IssueDataSource(customFieldManager, fieldManager, authenticationContext.getLoggedInUser(),
                issueSearcher);
    }

    @Override
    public IssueLinkDataSet getPreConditionLinkDataSet() {
        return linkDataSet(RavenIssueLink::getTargetIssue);
    }

    @Override
    public IssueLinkDataSet getTestTestSetDataSet() {
        // Same source mapping as getDataSetProcessor.
        return linkDataSet(RavenIssueLink::getSourceIssue);
    }

    @Override
    public IssueLinkDataSet getDataSetProcessor() {
        return linkDataSet(RavenIssueLink::getSourceIssue);
    }

    /**
     * linkedIssue picks which end of each link is the listed issue.
     */
    private IssueLinkDataSet linkDataSet(Function<RavenIssueLink, Long> linkedIssue) {
        return new IssueLinkDataSet(customFieldManager, fieldManager, authenticationContext.getLoggedInUser(),
                issueSearcher, linkedIssue);
    }
}
