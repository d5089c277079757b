package com.soldara.raven.service.impl;

import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.issue.IssueManager;
import com.atlassian.jira.issue.MutableIssue;
import com.atlassian.jira.issue.fields.CustomField;
import com.atlassian.jira.issue.label.Label;
import com.soldara.raven.customfield.CustomFieldKey;
import com.soldara.raven.model.TestEnvironment;
import com.soldara.raven.model.TestRun;
import com.soldara.raven.service.RavenIssueLinkManager;
import com.soldara.raven.service.RavenIssueLinkType;
import com.soldara.raven.service.TestRunManager;
import com.soldara.raven.statuses.NativeTestRunStatus;
import com.soldara.raven.statuses.TestRunStatus;
import com.soldara.raven.statuses.TestStatusManager;
import com.soldara.raven.util.CustomFieldUtil;

import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.Set;
import java.util.stream.Collectors;

/**
 * The status of a test in a test plan: the status of its latest run (by finish, then start date) in the
 * test executions of the plan, TODO when it has none.
 */
public class TestStatusHelper {

    /**
     * Nulls sort first here, and LATEST_FIRST reverses the order. A run with no finish date is
     * therefore picked only when no run in the set has one.
     */
    private static final Comparator<Date> DATES = Comparator.nullsFirst(Comparator.naturalOrder());
    /** The latest run first: by finish date, then start date, then id. */
    public static final Comparator<TestRun> LATEST_FIRST = Comparator.comparing(TestRun::getFinishDate, DATES)
            .thenComparing(TestRun::getStartDate, DATES)
            .thenComparingInt(TestRun::getID)
            .reversed();

    private final RavenIssueLinkManager issueLinkManager;
    private final TestRunManager testRunManager;
    private final TestStatusManager testStatusManager;
    private final IssueManager issueManager;

    public TestStatusHelper(final RavenIssueLinkManager issueLinkManager, final TestRunManager testRunManager,
                            final TestStatusManager testStatusManager, final IssueManager issueManager) {
        this.issueLinkManager = issueLinkManager;
        this.testRunManager = testRunManager;
        this.testStatusManager = testStatusManager;
        this.issueManager = issueManager;
    }

    /**
     * As {@link #getTestPlanStatus}, counting only the executions of the environment.
     */
    public TestRunStatus getStatusInTestPlan(Issue testPlan, Issue test, TestEnvironment environment) {
        // Null or "all" keeps every execution linked to the plan. Any other environment loads each
        // execution issue once to read its labels.
        final Set<Long> executionIds = issueLinkManager.getInwardIssueIdLinks(testPlan.getId(), RavenIssueLinkType.TESTEXECUTION_TESTPLAN)
                .stream()
                .filter(executionId -> environment == null || environment.isAll() || inEnvironment(executionId, environment))
                .collect(Collectors.toSet());
        return testRunManager.getTestRunsForTest(test).stream()
                .filter(run -> executionIds.contains(run.getTestExecIssue()))
                .min(LATEST_FIRST)
                .map(run -> testStatusManager.getStatus(run.getStatus()))
                .orElse(NativeTestRunStatus.TODO);
    }

    public TestRunStatus getTestPlanStatus(Issue testPlan, Issue test) {
        // all() turns off environment filtering, so every execution of the plan counts.
        return getStatusInTestPlan(testPlan, test, TestEnvironment.all());
    }

    /**
     * Same as {@link #getTestPlanStatus}.
     */
    public TestRunStatus getLatestStatus(Issue testPlan, Issue test) {
        return getTestPlanStatus(testPlan, test);
    }

    /**
     * Same as {@link #getTestPlanStatus}.
     */
    public TestRunStatus getTestStatus(Issue testPlan, Issue test) {
        return getTestPlanStatus(testPlan, test);
    }

    /**
     * Same as {@link #getTestPlanStatus}.
     */
    public TestRunStatus getTestRunStatus(MutableIssue testPlan, Issue test) {
        return getTestPlanStatus(testPlan, test);
    }

    /**
     * The execution has the environment (compared without case), or none when runs without one are asked for.
     */
    @SuppressWarnings("unchecked")
    private boolean inEnvironment(Long executionId, TestEnvironment environment) {
        final MutableIssue execution = issueManager.getIssueObject(executionId);
        final CustomField field = CustomFieldUtil.getCustomField(CustomFieldKey.TEST_ENVIRONMENTS);
        // An execution issue that cannot be loaded matches no environment, not even "none".
        if (execution == null) {
            return false;
        }
        // A missing field, or a value that is not a collection, counts as no labels. Such an
        // execution then matches only the "none" environment.
        final Object value = field == null ? null : execution.getCustomFieldValue(field);
        final Collection<Label> labels = value instanceof Collection ? (Collection<Label>) value : Collections.emptyList();
        if (environment.isNone()) {
            return labels.isEmpty();
        }
        // Label names are compared ignoring case. For example, environment "Chrome" matches label
        // "chrome".
        return labels.stream().anyMatch(label -> label.getLabel().equalsIgnoreCase(environment.getName()));
    }
}
