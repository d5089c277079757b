package com.soldara.raven.archiving.services;

import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.project.Project;
import com.atlassian.jira.user.ApplicationUser;
import com.soldara.raven.RavenComponent;
import com.soldara.raven.beans.TestRunBean;
import com.soldara.raven.model.TestRun;

import java.util.List;
import java.util.Set;

/**
 * Keeps the archived state of test runs and test repository leaves in line with the archived state
 * of their Jira issues and projects.
 */
@RavenComponent
public interface RavenEntityArchiver {

    /**
     * Called by JiraProjectArchivingEventListener with the user from the event.
     */
    void archiveProject(ApplicationUser user, Project project);

    void restoreProject(ApplicationUser user, Project project);

    void enforceTestRunIntegrity(Issue execIssue, Issue testIssue, TestRun testRun);

    /**
     * Takes issue ids, not run ids; the issue listener passes one id per event.
     */
    void archiveTestRuns(ApplicationUser user, Set<Long> archivedIssueIds);

    void restoreTestRuns(ApplicationUser user, Set<Long> restoredIssueIds);

    Set<TestRunBean> findInconsistentArchivedTestRuns();

    void restoreInconsistentTestRuns();

    Set<TestRunBean> findInconsistentRestoredTestRuns();

    void archiveInconsistentTestRuns();

    List<Integer> findInconsistentArchivedLeafIds();

    void restoreInconsistentLeaves();

    List<Integer> findInconsistentRestoredLeafIds();

    void archiveInconsistentLeaves();
}
