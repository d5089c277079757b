package com.soldara.raven.service.impl.export;

import com.atlassian.jira.issue.Issue;
import com.soldara.raven.model.testversion.TestVersion;

/**
 * The test issue and the version of it whose definition an export shows.
 */
public class ExportTarget {

    private final Issue issue;
    private final TestVersion testVersion;

    /**
     * Both values are held as given, with no null check, and together they fix which version of
     * the issue is exported.
     */
    public ExportTarget(Issue issue, TestVersion testVersion) {
        this.issue = issue;
        this.testVersion = testVersion;
    }

    public Issue getIssue() {
        return issue;
    }

    public TestVersion getTestVersion() {
        return testVersion;
    }
}
