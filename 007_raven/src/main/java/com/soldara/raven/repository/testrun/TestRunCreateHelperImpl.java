package com.soldara.raven.repository.testrun;

import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.issue.IssueManager;
import com.atlassian.jira.user.ApplicationUser;
import com.soldara.raven.issue.view.testexec.beans.IssueKeyTestVersion;
import com.soldara.raven.model.testversion.TestVersion;
import com.soldara.raven.service.testversion.TestVersionManager;

import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;
import java.util.stream.Stream;

public class TestRunCreateHelperImpl implements TestRunCreateHelper {

    private final TestVersionManager testVersionManager;
    private final IssueManager issueManager;

    public TestRunCreateHelperImpl(TestVersionManager testVersionManager, IssueManager issueManager) {
        this.testVersionManager = testVersionManager;
        this.issueManager = issueManager;
    }

    @Override
    public TestRunCreation prepare(Issue testExecIssue, Issue testIssue, ApplicationUser assignee) {
        // A null version id makes resolveVersion fall back to the test's default version.
        return prepareWithVersion(testExecIssue, testIssue, null, assignee);
    }

    @Override
    public TestRunCreation prepareWithVersion(Issue testExecIssue, Issue testIssue, Integer testVersionId,
            ApplicationUser assignee) {
        return new TestRunCreation(testExecIssue.getId(), testIssue.getId(), testIssue.getKey(),
                resolveVersion(testIssue, testVersionId), userKey(assignee));
    }

    @Override
    public List<TestRunCreation> prepareFromMap(Issue testExecIssue, Map<Long, String> testIssueVersionMap) {
        return testIssueVersionMap.entrySet().stream()
                .map(entry -> {
                    Issue testIssue = issueManager.getIssueObject(entry.getKey());
                    if (testIssue == null) {
                        return null;
                    }
                    // A null name, or a name the test doesn't have, leaves the id null. The run
                    // then gets the test's default version.
                    Integer versionId = entry.getValue() == null ? null : testVersionManager
                            .findTestVersion(testIssue, entry.getValue()).map(TestVersion::getID).orElse(null);
                    // Runs prepared from the map never get an assignee.
                    return prepareWithVersion(testExecIssue, testIssue, versionId, null);
                })
                .filter(Objects::nonNull)
                .collect(Collectors.toList());
    }

    @Override
    public TestRunBatchCreation prepareForVersions(Issue testExecIssue, List<IssueKeyTestVersion> testIssueVersions,
            ApplicationUser assignee) {
        // A key that doesn't resolve gives a null issue. item turns that into null, and the filter
        // drops it.
        List<TestRunCreationItem> items = testIssueVersions.stream()
                .map(version -> item(issueManager.getIssueObject(version.getIssueKey()), version.getVersion()))
                .filter(Objects::nonNull)
                .collect(Collectors.toList());
        return new TestRunBatchCreation(testExecIssue.getId(), userKey(assignee), items);
    }

    @Override
    public TestRunBatchCreation prepareBatch(Issue testExecIssue, Long[] testIssueIds, ApplicationUser assignee) {
        List<TestRunCreationItem> items = Stream.of(testIssueIds)
                .map(id -> item(issueManager.getIssueObject(id), null))
                .filter(Objects::nonNull)
                .collect(Collectors.toList());
        return new TestRunBatchCreation(testExecIssue.getId(), userKey(assignee), items);
    }

    private TestRunCreationItem item(Issue testIssue, Integer testVersionId) {
        // No issue means no item, so callers filter out nulls.
        return testIssue == null ? null
                : new TestRunCreationItem(testIssue.getId(), testIssue.getKey(), resolveVersion(testIssue, testVersionId));
    }

    private Integer resolveVersion(Issue testIssue, Integer testVersionId) {
        // An explicit version id takes precedence. Otherwise the version manager resolves the
        // default version from the test issue id.
        return testVersionId != null ? testVersionId : testVersionManager.resolveVersionId(testIssue.getId());
    }

    private static String userKey(ApplicationUser user) {
        // A null user means the run has no assignee.
        return user == null ? null : user.getKey();
    }
}
