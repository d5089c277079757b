package com.soldara.raven.service;

import com.atlassian.jira.issue.MutableIssue;
import com.soldara.raven.RavenComponent;
import com.soldara.raven.issuetype.RavenIssueType;
import com.soldara.raven.model.PreCondResult;
import com.soldara.raven.model.TestMemento;

/**
 * Creates issue objects of Raven types for issues that are no longer in Jira (e.g. a deleted test a test run
 * still refers to); they are not stored.
 */
@RavenComponent
public interface RavenIssueService {
    /**
     * Creates an issue of the given type whose key and summary are resultName.
     */
    MutableIssue createIssue(RavenIssueType issueType, String resultName);

    /**
     * Creates the test that the test run's copy was taken from (key and summary of the copy).
     */
    MutableIssue createIssueFromMemento(TestMemento memento);

    /**
     * Creates the pre-condition that the test run's copy was taken from (key and summary of the copy).
     */
    MutableIssue createIssueFromResult(PreCondResult preCondResult);
}
