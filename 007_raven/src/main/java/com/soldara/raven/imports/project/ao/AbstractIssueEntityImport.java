package com.soldara.raven.imports.project.ao;

import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.issue.IssueManager;
import com.soldara.raven.imports.project.ImportEntityTypes.EntityType;
import com.soldara.raven.imports.project.KeyToKeyRankMapper;
import com.soldara.raven.imports.project.OverviewHandler;

import java.util.Map;
import java.util.Optional;
import java.util.Set;

import net.java.ao.RawEntity;

/**
 * Base of the handlers of rows that tie a test execution to its tests, which keep the rank of
 * each test within its execution.
 */
public abstract class AbstractIssueEntityImport extends AbstractEntityImport {

    /**
     * Used to look up executions and tests by key on this system when their ranks are applied.
     */
    protected final IssueManager issueManager;

    protected AbstractIssueEntityImport(final Class<? extends RawEntity<?>> entityClass, final IssueManager issueManager) {
        super(entityClass);
        this.issueManager = issueManager;
    }

    /**
     * Keys of the tests that have a run in the given test execution on this system.
     */
    abstract Set<String> getIssueKeysForTestRuns(Issue issue);

    /**
     * Takes int ids, so callers narrow issue ids with intValue before passing them.
     */
    abstract void updateRank(int executionId, int testId, int rank);

    /**
     * True for a test execution of another project that the backup project's data points to.
     */
    protected boolean isTestExecutionId(final Long testExecutionIssueId) {
        return isReferencedBy(EntityType.TEST_RUN, testExecutionIssueId);
    }

    /**
     * True when the run joins the backup project with an issue of another project, so it may
     * already exist on this system.
     */
    protected boolean isTestRunMapped(final Long oldTestRunId) {
        // A row without a run id is never treated as mapped.
        if (oldTestRunId == null) {
            return false;
        }
        // Example: execution 10 is in the backup project and test 20 is not, so the run crosses
        // projects and this returns true. With both in the project it returns false; with either
        // id unknown it also returns false.
        final OverviewHandler overview = OverviewHandler.forProject(backupProject);
        final Optional<Long> testExecutionId = overview.getTestExecutionIssueId(oldTestRunId);
        final Optional<Long> testId = overview.getTestIssueId(oldTestRunId);
        return testExecutionId.isPresent() && testId.isPresent()
                && !(backupProject.containsIssue(testExecutionId.get().toString()) && backupProject.containsIssue(testId.get().toString()));
    }

    /**
     * Gives the tests of each handled test execution the ranks they had in the backup.
     */
    protected void addRankMappings(final KeyToKeyRankMapper rankMapper, final Set<String> handledIssueKeys) {
        // The ranks map is keyed by execution key, then test key, giving the rank the test had in
        // the backup.
        for (final Map.Entry<String, Map<String, Integer>> execution : rankMapper.getRanks().entrySet()) {
            // Only executions this handler dealt with are ranked; the rest stay as they are.
            if (!handledIssueKeys.contains(execution.getKey())) {
                continue;
            }
            final Issue executionIssue = issueManager.getIssueObject(execution.getKey());
            if (executionIssue == null) {
                continue;
            }
            final Set<String> testKeys = getIssueKeysForTestRuns(executionIssue);
            for (final Map.Entry<String, Integer> test : execution.getValue().entrySet()) {
                // A test is ranked only if it has a run in this execution on this system, so ranks
                // never reach tests outside it.
                final Issue testIssue = testKeys.contains(test.getKey()) ? issueManager.getIssueObject(test.getKey()) : null;
                if (testIssue != null) {
                    updateRank(executionIssue.getId().intValue(), testIssue.getId().intValue(), test.getValue());
                }
            }
        }
    }
}
