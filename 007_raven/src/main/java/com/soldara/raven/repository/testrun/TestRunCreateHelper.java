package com.soldara.raven.repository.testrun;

import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.user.ApplicationUser;
import com.soldara.raven.RavenComponent;
import com.soldara.raven.issue.view.testexec.beans.IssueKeyTestVersion;

import java.util.List;
import java.util.Map;

/**
 * Prepares the runs to create for tests in an execution: the test version (the test's default one
 * unless given) and the assignee (the user given, may be null).
 */
@RavenComponent
public interface TestRunCreateHelper {

    /**
     * Uses the test's default version.
     */
    TestRunCreation prepare(Issue testExecIssue, Issue testIssue, ApplicationUser assignee);

    TestRunCreation prepareWithVersion(Issue testExecIssue, Issue testIssue, Integer testVersionId, ApplicationUser assignee);

    /**
     * Test issue id to test version name; tests that don't exist are left out.
     */
    List<TestRunCreation> prepareFromMap(Issue testExecIssue, Map<Long, String> testIssueVersionMap);

    /**
     * Issue keys that don't resolve to an issue are left out of the batch.
     */
    TestRunBatchCreation prepareForVersions(Issue testExecIssue, List<IssueKeyTestVersion> testIssueVersions, ApplicationUser assignee);

    /**
     * Each test gets its default version. Ids that don't resolve to an issue are skipped.
     */
    TestRunBatchCreation prepareBatch(Issue testExecIssue, Long[] testIssueIds, ApplicationUser assignee);
}
