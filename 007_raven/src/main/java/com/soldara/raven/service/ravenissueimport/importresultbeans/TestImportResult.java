package com.soldara.raven.service.ravenissueimport.importresultbeans;

import com.atlassian.jira.issue.Issue;

import java.util.Collections;
import java.util.Set;

/**
 * Outcome of importing one test: the issue and its result, or the error.
 */
public class TestImportResult {
    /**
     * The constructor is private, so only the two factories build instances: the issue and its
     * result on success, the error otherwise.
     */
    private final Issue testIssue;
    private final TestIssueImportResult testIssueResult;
    private final TestImportError error;
    private Set<String> requirements = Collections.emptySet();

    private TestImportResult(Issue testIssue, TestIssueImportResult testIssueResult, TestImportError error) {
        this.testIssue = testIssue;
        this.testIssueResult = testIssueResult;
        this.error = error;
    }

    public static TestImportResult success(Issue testIssue, TestIssueImportResult testIssueResult) {
        return new TestImportResult(testIssue, testIssueResult, null);
    }

    public static TestImportResult error(TestImportError error) {
        // Both success fields stay null here, so read getTestIssue and getTestIssueResult only
        // when isSuccessful.
        return new TestImportResult(null, null, error);
    }

    public boolean isSuccessful() {
        return error == null;
    }

    public boolean hasErrors() {
        return error != null;
    }

    public Issue getTestIssue() {
        return testIssue;
    }

    public TestIssueImportResult getTestIssueResult() {
        return testIssueResult;
    }

    public TestImportError getError() {
        return error;
    }

    public Set<String> getRequirements() {
        return requirements;
    }

    public void setRequirements(Set<String> requirements) {
        // Null is stored as an empty set, so getRequirements never returns null.
        this.requirements = requirements == null ? Collections.emptySet() : requirements;
    }
}
