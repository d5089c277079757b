package com.soldara.raven.service;

import com.atlassian.jira.issue.MutableIssue;
import com.soldara.raven.RavenComponent;
import com.soldara.raven.issuetype.RavenIssueType;
import com.soldara.raven.model.PreCondResult;
import com.soldara.raven.model.TestMemento;

/**
 * Creates Jira issues for Raven types.
 */
@RavenComponent
public interface RavenIssueService {
    /**
     * Creates an issue of the given type named by resultName.
     */
    MutableIssue createIssue(RavenIssueType issueType, String resultName);

    MutableIssue createIssueFromMemento(TestMemento memento);

    MutableIssue createIssueFromResult(PreCondResult preCondResult);
}
