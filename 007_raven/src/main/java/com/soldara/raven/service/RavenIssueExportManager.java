package com.soldara.raven.service;

import com.atlassian.jira.issue.Issue;
import com.soldara.raven.RavenComponent;
import com.soldara.raven.beans.export.TestBean;

import java.io.File;

import org.apache.commons.lang3.tuple.Pair;

/**
 * Exports tests: as Cucumber feature files, and as test beans.
 */
@RavenComponent
public interface RavenIssueExportManager {
    /**
     * A plain boolean check; exportIssue marks the case where nothing can be exported by returning
     * null, so its callers still have to check for null.
     */
    boolean isExportableAsCucumber(Issue issue);

    /**
     * The feature file(s) of the issue: file name and file; null when nothing can be exported.
     */
    Pair<String, File> exportIssue(String issueKey, boolean zip);

    /**
     * As {@link #exportIssue(String, boolean)}, for the test within the main issue.
     */
    Pair<String, File> exportIssues(String mainIssueKey, String testIssueKey, boolean zip);

    /**
     * The test with its definition at the version; null when the issue is not a test.
     */
    TestBean buildTestBean(Issue issue, Integer versionId);
}
