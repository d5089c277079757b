package com.soldara.raven.service;

import com.atlassian.jira.issue.Issue;
import com.soldara.raven.RavenComponent;
import com.soldara.raven.rest.api.v1.issue.response.IssueResponse;
import com.soldara.raven.rest.internal.jira.IssueUpdateBean;

/**
 * Creates and updates issues from issue update beans.
 */
@RavenComponent
public interface IssueCreatorService {
    /**
     * Changes the given existing issue; createIssue makes a new one from the same kind of bean.
     */
    IssueResponse updateIssue(Issue issue, IssueUpdateBean updateBean);

    IssueResponse createIssue(IssueUpdateBean updateBean);
}
