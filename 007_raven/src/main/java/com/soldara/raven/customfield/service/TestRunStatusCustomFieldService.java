package com.soldara.raven.customfield.service;

import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.project.version.Version;
import com.soldara.raven.RavenComponent;
import com.soldara.raven.customfield.bean.StatusResultBundle;
import com.soldara.raven.customfield.bean.TestStatusCustomFieldValue;
import com.soldara.raven.model.TestRunAdapter;
import com.soldara.raven.requirement.scope.RequirementScope;
import com.soldara.raven.statuses.TestRunStatus;

import java.util.Collection;
import java.util.Optional;
import java.util.Set;

/**
 * Calculates and keeps the value of the Test Run Status custom field of tests: one status bundle per
 * version, test plan or analysis group.
 */
@RavenComponent
public interface TestRunStatusCustomFieldService {

    /** Calculates the value of the field for the test at the given time, without storing it. */
    TestStatusCustomFieldValue calculateTestRunStatus(Issue testIssue, long timeMillis);

    /** Recalculates and stores the statuses of the tests for the given versions and related issues. */
    void updateStatusesForVersions(Collection<Issue> testIssues, Collection<Version> versions, Collection<Issue> cachedRelatedIssues, long timestamp);

    /** Recalculates and stores the statuses of the tests for the related issues (test plans). */
    void updateStatusesForIssues(Collection<Issue> testIssues, Set<Issue> relatedIssues, long timestamp);

    /**
     * The statuses recalculated from the given run records; the timestamp is boxed, unlike the
     * other updates.
     */
    void updateStatusesByRecords(Collection<Issue> testIssues, Collection<TestRunAdapter> records, Long timestamp);

    /** Recalculates and stores the whole value of each test, now. */
    void refreshStatuses(Collection<Issue> testIssues);

    /**
     * As refreshStatuses, but calculated at the given time instead of now.
     */
    void refreshStatusesAt(Collection<Issue> testIssues, long timestamp);

    /**
     * Recalculates and stores the value of one test at the given time.
     */
    void recalculateStatus(Issue issue, long timestamp);

    /**
     * The stored value of the field for the test, if it has one.
     */
    Optional<TestStatusCustomFieldValue> findStatusValue(Issue testIssue);

    /** Moves the bundle of a group to a new group name; true when it was changed. */
    boolean migrateGroup(Issue testIssue, String oldGroup, String newGroup);

    /**
     * The stored bundle of the scope's version, test plan or group, if the test has one.
     */
    Optional<StatusResultBundle> findGroupBundle(Issue testIssue, RequirementScope scope);

    /**
     * The status of the test within the scope.
     */
    TestRunStatus resolveStatus(RequirementScope scope, Issue testIssue);
}
