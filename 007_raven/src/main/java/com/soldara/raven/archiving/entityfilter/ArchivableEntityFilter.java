package com.soldara.raven.archiving.entityfilter;

import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.project.Project;
import com.soldara.raven.RavenComponent;
import com.soldara.raven.model.TestRun;
import com.soldara.raven.model.TestRunAdapter;
import com.soldara.raven.requirement.scope.TestPlanScope;

import java.util.Collection;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

/**
 * Tells archived issues, projects and test runs apart from active ones.
 */
@RavenComponent
public interface ArchivableEntityFilter {

    boolean isArchived(Issue issue);

    boolean isArchived(Project project);

    boolean isArchived(TestRun testRun);

    /**
     * Ids of the given projects that exist and are not archived.
     */
    Set<Long> filterNonArchived(Collection<Long> projectIds);

    /**
     * A null scope counts as not archived; otherwise the scope takes the archived state of its
     * test plan.
     */
    default boolean isArchived(TestPlanScope scope) {
        return scope != null && isArchived(scope.getTestPlan());
    }

    default boolean isIssueArchived(Issue issue) {
        return isArchived(issue);
    }

    default boolean isProjectArchived(Project project) {
        return isArchived(project);
    }

    default boolean isTestRunArchived(TestRun testRun) {
        return isArchived(testRun);
    }

    /**
     * Each of the following negates isArchived(Issue); they differ only in name.
     */
    default boolean isIssueNotArchived(Issue issue) {
        return !isArchived(issue);
    }

    default boolean isNotArchived(Issue issue) {
        return !isArchived(issue);
    }

    default boolean isNotArchived(TestRun testRun) {
        return !isArchived(testRun);
    }

    default boolean isUnarchived(Issue issue) {
        return !isArchived(issue);
    }

    default boolean isIncluded(Issue issue) {
        return !isArchived(issue);
    }

    default boolean accept(Issue issue) {
        return !isArchived(issue);
    }

    /**
     * A null mode keeps every issue, the same as NO_FILTER.
     */
    default boolean accepts(ArchiveFilterMode mode, Issue issue) {
        return mode == null || mode.accepts(isArchived(issue));
    }

    default boolean isAccepted(ArchiveFilterMode mode, TestRun testRun) {
        return mode == null || mode.accepts(isArchived(testRun));
    }

    /**
     * Returns a new list in input order; a null collection throws NullPointerException, and a null
     * mode keeps everything.
     */
    default List<Issue> filter(ArchiveFilterMode mode, Collection<? extends Issue> issues) {
        return issues.stream().filter(issue -> accepts(mode, issue)).collect(Collectors.toList());
    }

    default List<Issue> filterUnarchived(Collection<? extends Issue> issues) {
        return filter(ArchiveFilterMode.NOT_ARCHIVED_ENTITIES_ONLY, issues);
    }

    default List<Issue> filterNotArchivedIssues(Collection<? extends Issue> issues) {
        return filterUnarchived(issues);
    }

    /**
     * Tests the entity wrapped by each adapter, not the adapter itself.
     */
    default List<TestRunAdapter> filterNotArchivedRecords(Collection<TestRunAdapter> testRuns) {
        return testRuns.stream().filter(run -> !isArchived(run.getEntity())).collect(Collectors.toList());
    }
}
