package com.soldara.raven.maintenance;

import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.project.Project;
import com.soldara.raven.RavenComponent;
import com.soldara.raven.dao.DAOContext;
import com.soldara.raven.util.OperationResult;

import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

/**
 * Reads the host's issue rows in bulk for maintenance and migration work.
 */
@RavenComponent
public interface IssueDAO {

    /**
     * Methods signal unreadable rows in different ways: plain results, an empty Optional or a
     * failed OperationResult; callers must check the one their method returns.
     */
    DAOContext getDaoContext();

    /**
     * The ids among the given ones that the current user may browse.
     */
    Set<Long> filterAllowedIssueIds(Set<Long> issueIds);

    /**
     * The ids among the given ones whose issue exists.
     */
    Set<Long> getExistingIssueIds(Collection<Long> issueIds);

    /**
     * The ids among the given ones whose issue is not archived.
     */
    Set<Long> getUnarchivedIssueIds(Collection<Long> issueIds);

    /**
     * Keys of the issues; empty when they cannot be read.
     */
    Optional<Set<String>> getIssueKeys(Set<Long> issueIds);

    /**
     * Keys of the projects the issues belong to.
     */
    Set<String> getProjectKeys(Set<Long> issueIds);

    /**
     * Project id of each issue, by issue id.
     */
    Map<Long, Long> getProjectIdsByIssueIds(Set<Long> issueIds);

    /**
     * Issue ids of each project, by project id.
     */
    Map<Long, Set<Long>> getIssuesByProject(Set<Long> projectIds);

    /**
     * Ids of the Xray attachments of the projects' issues.
     */
    Set<Integer> getAttachmentIds(Set<Project> projects);

    /**
     * Overloads by Project and by project id; unlike the Optional and OperationResult methods
     * below, these give no sign when the rows cannot be read.
     */
    List<Long> findIssueIds(Project project);

    List<Long> findIssueIds(Long projectId);

    /**
     * Ids of the project's Test issues; empty when they cannot be read.
     */
    Optional<List<Long>> findTestIssueIds(Project project);

    /**
     * Ids of the project's Tests that are called from steps of other Tests; empty when they cannot
     * be read.
     */
    Optional<List<Long>> findTestCallIds(Project project);

    /**
     * Ids of the project's Test issues; failed when they cannot be read.
     */
    OperationResult<Set<Long>> findProjectTestIds(Project project);

    /**
     * Ids of the tests of the test plan, in their rank order.
     */
    OperationResult<Set<Long>> findTestPlanTestIds(Issue testPlan);
}
