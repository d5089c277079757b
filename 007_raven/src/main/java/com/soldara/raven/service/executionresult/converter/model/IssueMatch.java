package com.soldara.raven.service.executionresult.converter.model;

import com.atlassian.jira.issue.Issue;

/**
 * A test issue found for an imported result, with the test version it matched (null when the
 * match did not come from a version's definition).
 */
public class IssueMatch {
    private final Issue issue;
    private final Integer testVersionId;

    public IssueMatch(Issue issue, Integer testVersionId) {
        this.issue = issue;
        this.testVersionId = testVersionId;
    }

    public Issue getIssue() {
        return issue;
    }

    public Integer getTestVersionId() {
        return testVersionId;
    }

    /**
     * A match without an issue yields a null key instead of throwing.
     */
    public String getTestKey() {
        return issue == null ? null : issue.getKey();
    }
}
