package com.soldara.raven.maintenance.impl;

import com.atlassian.activeobjects.external.ActiveObjects;
import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.issue.IssueManager;
import com.atlassian.jira.issue.issuetype.IssueType;
import com.atlassian.jira.issue.search.SearchException;
import com.atlassian.jira.jql.builder.JqlQueryBuilder;
import com.atlassian.jira.permission.ProjectPermissions;
import com.atlassian.jira.project.Project;
import com.atlassian.jira.security.JiraAuthenticationContext;
import com.atlassian.jira.security.PermissionManager;
import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.jira.web.bean.PagerFilter;
import com.google.common.collect.Lists;
import com.soldara.raven.archiving.entityfilter.ArchivableEntityFilter;
import com.soldara.raven.dao.DAOContext;
import com.soldara.raven.issuetype.RavenIssueType;
import com.soldara.raven.maintenance.IssueDAO;
import com.soldara.raven.model.Attachment;
import com.soldara.raven.model.RavenIssueLink;
import com.soldara.raven.model.TestPlanTestLink;
import com.soldara.raven.model.modulartests.TestCall;
import com.soldara.raven.service.RavenIssueTypeService;
import com.soldara.raven.util.OperationResult;
import com.soldara.wrapper.IssueSearcher;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import net.java.ao.Query;
import net.java.ao.RawEntity;

import org.ofbiz.core.entity.GenericEntityException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Reads issue ids, keys and projects through the Jira IssueManager, and plugin rows by issue id
 * through Active Objects.
 */
public class IssueDAOImpl implements IssueDAO {

    private static final Logger LOG = LoggerFactory.getLogger(IssueDAOImpl.class);

    /**
     * The largest number of ids bound in one IN clause; findIn splits longer lists so that no
     * single query goes over it.
     */
    private static final int BATCH_SIZE = 1000;

    private final DAOContext daoContext;
    private final ActiveObjects ao;
    private final IssueManager issueManager;
    private final PermissionManager permissionManager;
    private final JiraAuthenticationContext authenticationContext;
    private final ArchivableEntityFilter archivableEntityFilter;
    private final RavenIssueTypeService issueTypeService;
    private final IssueSearcher issueSearcher;

    public IssueDAOImpl(DAOContext daoContext, ActiveObjects ao, IssueManager issueManager,
                        PermissionManager permissionManager, JiraAuthenticationContext authenticationContext,
                        ArchivableEntityFilter archivableEntityFilter, RavenIssueTypeService issueTypeService,
                        IssueSearcher issueSearcher) {
        this.daoContext = daoContext;
        this.ao = ao;
        this.issueManager = issueManager;
        this.permissionManager = permissionManager;
        this.authenticationContext = authenticationContext;
        this.archivableEntityFilter = archivableEntityFilter;
        this.issueTypeService = issueTypeService;
        this.issueSearcher = issueSearcher;
    }

    @Override
    public DAOContext getDaoContext() {
        return daoContext;
    }

    @Override
    public Set<Long> filterAllowedIssueIds(Set<Long> issueIds) {
        // Permission is checked for the logged-in user. Ids that are null, repeated or have no
        // issue are dropped before the check.
        ApplicationUser user = authenticationContext.getLoggedInUser();
        return issues(issueIds)
                .filter(issue -> permissionManager.hasPermission(ProjectPermissions.BROWSE_PROJECTS, issue, user))
                .map(Issue::getId)
                .collect(Collectors.toSet());
    }

    @Override
    public Set<Long> getExistingIssueIds(Collection<Long> issueIds) {
        // The LinkedHashSet keeps the caller's order and drops duplicates; only ids reported as
        // missing are removed.
        Set<Long> existing = new LinkedHashSet<>(issueIds);
        existing.removeAll(issueManager.getIdsOfMissingIssues(new HashSet<>(issueIds)));
        return existing;
    }

    @Override
    public Set<Long> getUnarchivedIssueIds(Collection<Long> issueIds) {
        // Keeps the input order. Unknown ids are dropped along with archived ones.
        return issues(issueIds)
                .filter(archivableEntityFilter::isNotArchived)
                .map(Issue::getId)
                .collect(Collectors.toCollection(LinkedHashSet::new));
    }

    @Override
    public Optional<Set<String>> getIssueKeys(Set<Long> issueIds) {
        // The Optional is always present; unknown ids simply add no key.
        return Optional.of(issues(issueIds).map(Issue::getKey).collect(Collectors.toSet()));
    }

    @Override
    public Set<String> getProjectKeys(Set<Long> issueIds) {
        return issues(issueIds).map(issue -> issue.getProjectObject().getKey()).collect(Collectors.toSet());
    }

    @Override
    public Map<Long, Long> getProjectIdsByIssueIds(Set<Long> issueIds) {
        // Issues arrive distinct by id; the merge function keeps the first value should two ever
        // share one.
        return issues(issueIds).collect(Collectors.toMap(Issue::getId, Issue::getProjectId, (first, second) -> first));
    }

    @Override
    public Map<Long, Set<Long>> getIssuesByProject(Set<Long> projectIds) {
        Map<Long, Set<Long>> issuesByProject = new HashMap<>();
        // Projects with no issues, or whose read failed, get no entry in the map.
        for (Long projectId : projectIds) {
            List<Long> issueIds = findIssueIds(projectId);
            if (!issueIds.isEmpty()) {
                issuesByProject.put(projectId, new HashSet<>(issueIds));
            }
        }
        return issuesByProject;
    }

    @Override
    public Set<Integer> getAttachmentIds(Set<Project> projects) {
        // All issue ids of all projects are loaded before the batched attachment query runs.
        List<Long> issueIds = projects.stream()
                .flatMap(project -> findIssueIds(project).stream())
                .collect(Collectors.toList());
        return findIn(Attachment.class, "ISSUE_ID", issueIds)
                .map(Attachment::getID)
                .collect(Collectors.toSet());
    }

    @Override
    public List<Long> findIssueIds(Project project) {
        return findIssueIds(project.getId());
    }

    @Override
    public List<Long> findIssueIds(Long projectId) {
        try {
            // Copied, so the caller gets a list of its own.
            return new ArrayList<>(issueManager.getIssueIdsForProject(projectId));
        } catch (GenericEntityException e) {
            // A failed read is logged and gives an empty list, the same as a project with no
            // issues.
            LOG.error("Error reading the issues of project {}", projectId, e);
            return Collections.emptyList();
        }
    }

    @Override
    public Optional<List<Long>> findTestIssueIds(Project project) {
        IssueType testType = issueTypeService.getIssueType(RavenIssueType.TEST);
        // Without a test issue type there is nothing to search for. Empty here means unknown, not
        // "no tests".
        if (testType == null) {
            return Optional.empty();
        }
        JqlQueryBuilder builder = JqlQueryBuilder.newBuilder();
        // Matches only this project's issues of the test type, by type id.
        builder.where().project(project.getId()).and().issueType(testType.getId());
        try {
            // With the unlimited page filter, all matching ids come back in one call.
            return Optional.of(issueSearcher.searchIssueIdsOverrideSecurity(builder.buildQuery(),
                    authenticationContext.getLoggedInUser(), PagerFilter.getUnlimitedFilter()));
        } catch (SearchException e) {
            // A failed search also gives empty, so callers cannot tell it apart from a missing
            // test type.
            LOG.error("Error searching the tests of project {}", project.getKey(), e);
            return Optional.empty();
        }
    }

    @Override
    public Optional<List<Long>> findTestCallIds(Project project) {
        // Empty when the tests could not be read. A present but empty list means the project has
        // no test calls.
        return findTestIssueIds(project).map(testIds -> findIn(TestCall.class, TestCall.COLUMN_PARENT_TEST_ISSUE_ID, testIds)
                .map(testCall -> (long) testCall.getID())
                .collect(Collectors.toList()));
    }

    @Override
    public OperationResult<Set<Long>> findProjectTestIds(Project project) {
        // Both a missing test type and a failed search become a failed result.
        return findTestIssueIds(project)
                .map(testIds -> OperationResult.<Set<Long>>success(new LinkedHashSet<>(testIds)))
                .orElseGet(() -> OperationResult.fail("Could not read the tests of project " + project.getKey()));
    }

    @Override
    public OperationResult<Set<Long>> findTestPlanTestIds(Issue testPlan) {
        // Ordered by rank. The LinkedHashSet keeps that order, and a test linked twice keeps its
        // first rank.
        return OperationResult.success(findIn(TestPlanTestLink.class, "SOURCE_ISSUE", Collections.singletonList(testPlan.getId()))
                .sorted(Comparator.comparingInt(RavenIssueLink::getRank))
                .map(RavenIssueLink::getTargetIssue)
                .collect(Collectors.toCollection(LinkedHashSet::new)));
    }

    private Stream<Issue> issues(Collection<Long> issueIds) {
        // Drops null ids, repeated ids and ids with no issue object.
        return issueIds.stream()
                .filter(Objects::nonNull)
                .distinct()
                .<Issue>map(issueManager::getIssueObject)
                .filter(Objects::nonNull);
    }

    private <T extends RawEntity<Integer>> Stream<T> findIn(Class<T> type, String column, Collection<Long> values) {
        // Example: 2,500 values run as three queries of 1,000, 1,000 and 500 ids. No values means
        // no batches and no query.
        return Lists.partition(new ArrayList<>(values), BATCH_SIZE).stream().flatMap(batch -> {
            // One bound placeholder per value. The column name goes into the SQL text as given, so
            // callers pass fixed names.
            String placeholders = String.join(", ", Collections.nCopies(batch.size(), "?"));
            Query query = Query.select().where(column + " IN (" + placeholders + ")", batch.toArray());
            return Arrays.stream(ao.find(type, query));
        });
    }
}
