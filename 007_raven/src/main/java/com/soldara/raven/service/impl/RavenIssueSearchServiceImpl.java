package com.soldara.raven.service.impl;

import com.atlassian.jira.bc.issue.search.SearchService;
import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.issue.IssueManager;
import com.atlassian.jira.issue.search.SearchException;
import com.atlassian.jira.issue.search.SearchRequest;
import com.atlassian.jira.issue.search.SearchRequestManager;
import com.atlassian.jira.jql.builder.JqlClauseBuilder;
import com.atlassian.jira.jql.builder.JqlQueryBuilder;
import com.atlassian.jira.project.Project;
import com.atlassian.jira.security.JiraAuthenticationContext;
import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.jira.web.bean.PagerFilter;
import com.atlassian.query.Query;
import com.atlassian.query.operator.Operator;
import com.soldara.raven.RavenComponent;
import com.soldara.raven.issuetype.RavenIssueType;
import com.soldara.raven.service.RavenIssueSearchService;
import com.soldara.raven.service.RavenIssueTypeService;
import com.soldara.wrapper.IssueSearcher;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Implementation of the {@link RavenIssueSearchService} interface over the JQL search of the host.
 * JQL given as text is parsed for the logged-in user; text that does not parse finds no issues.
 * A Raven issue type without a Jira issue type finds no issues either.
 */
@RavenComponent
public class RavenIssueSearchServiceImpl implements RavenIssueSearchService
{
    private static final Logger logger = LoggerFactory.getLogger(RavenIssueSearchServiceImpl.class);

    /**
     * JQL field holding the parent issue of a sub-task.
     */
    private static final String PARENT_CLAUSE = "parent";

    private final IssueSearcher issueSearcher;
    private final SearchService searchService;
    private final SearchRequestManager searchRequestManager;
    private final RavenIssueTypeService issueTypeService;
    private final IssueManager issueManager;
    private final JiraAuthenticationContext authenticationContext;

    public RavenIssueSearchServiceImpl(final IssueSearcher issueSearcher, final SearchService searchService,
                                       final SearchRequestManager searchRequestManager,
                                       final RavenIssueTypeService issueTypeService, final IssueManager issueManager,
                                       final JiraAuthenticationContext authenticationContext)
    {
        this.issueSearcher = issueSearcher;
        this.searchService = searchService;
        this.searchRequestManager = searchRequestManager;
        this.issueTypeService = issueTypeService;
        this.issueManager = issueManager;
        this.authenticationContext = authenticationContext;
    }

    @Override
    public List<Issue> findIssuesByType(final RavenIssueType issueType, final ApplicationUser user, final Project project)
            throws SearchException
    {
        return findIssuesByTypeAndKey(issueType, user, project, null);
    }

    @Override
    public Set<Long> collectIssueIds(final Collection<Long> ids)
    {
        // Keeps the first-seen order and drops duplicate ids; a null collection throws.
        return new LinkedHashSet<>(ids);
    }

    @Override
    public List<Issue> findIssuesByTypeAndKey(final RavenIssueType issueType, final ApplicationUser user,
                                              final Project project, final String key) throws SearchException
    {
        final Optional<String> issueTypeId = issueTypeService.safeGetStoredIssueTypeId(issueType);
        // With no stored issue type the search is skipped, since dropping the type clause would
        // match every type.
        if (!issueTypeId.isPresent()) {
            return Collections.emptyList();
        }
        // Each optional clause is ANDed on, giving "type AND project AND key".
        final JqlClauseBuilder builder = JqlQueryBuilder.newBuilder().where().issueType(issueTypeId.get());
        if (project != null) {
            builder.and().project(project.getId());
        }
        if (key != null) {
            builder.and().issue(key);
        }
        // The unlimited pager loads every matching issue at once.
        return issueSearcher.searchIssues(builder.buildQuery(), user, PagerFilter.getUnlimitedFilter());
    }

    @Override
    public List<Issue> findIssuesOfType(final RavenIssueType issueType, final ApplicationUser user) throws SearchException
    {
        return findIssuesByTypeAndKey(issueType, user, null, null);
    }

    /**
     * The ids of every issue, whatever the permissions of the logged-in user.
     */
    @Override
    public List<Long> getAllIssueIds()
    {
        try {
            // A query with no where clause matches every issue.
            return issueSearcher.searchIssueIdsOverrideSecurity(JqlQueryBuilder.newBuilder().buildQuery(),
                    authenticationContext.getLoggedInUser(), PagerFilter.getUnlimitedFilter());
        } catch (SearchException e) {
            logger.error("Unable to search the ids of all issues", e);
            return Collections.emptyList();
        }
    }

    @Override
    public List<Long> searchIssueIds(final SearchRequest searchRequest, final ApplicationUser user)
    {
        try {
            return issueSearcher.searchIssueIds(searchRequest.getQuery(), user);
        } catch (SearchException e) {
            logger.error("Unable to search the issues of the filter {}", searchRequest.getId(), e);
            return Collections.emptyList();
        }
    }

    /**
     * The issues of the saved filter with this id that the user can see; none when the user
     * cannot see the filter.
     */
    @Override
    public List<Issue> findIssuesForUser(final long filterId, final ApplicationUser user) throws SearchException
    {
        // Looked up as the user, so a filter they cannot see gives no issues.
        final SearchRequest filter = searchRequestManager.getSearchRequestById(user, filterId);
        if (filter == null || filter.getQuery() == null) {
            return Collections.emptyList();
        }
        return issueSearcher.searchIssues(filter.getQuery(), user, PagerFilter.getUnlimitedFilter());
    }

    @Override
    public Set<Long> getIdsByJql(final String jql)
    {
        // JQL that does not parse and a failed search both give an empty set, the same as no
        // matches.
        return parse(jql).map(query -> {
            try {
                return issueSearcher.searchIssueIdsSet(query, authenticationContext.getLoggedInUser());
            } catch (SearchException e) {
                logger.error("Unable to search the issues of the JQL {}", jql, e);
                return Collections.<Long>emptySet();
            }
        }).orElse(Collections.emptySet());
    }

    /**
     * The sub-tasks of the issue, when the issue is of the root type; for an execution issue only
     * its sub test executions.
     */
    @Override
    public Optional<Set<Long>> findChildIds(final long issueId, final RavenIssueType rootType, final boolean isExecutionIssue)
    {
        final Issue issue = issueManager.getIssueObject(issueId);
        // Anything but an issue of the root type gives empty without searching.
        if (issue == null || !issueTypeService.isIssueOfType(issue, rootType)) {
            return Optional.empty();
        }
        final JqlClauseBuilder builder = JqlQueryBuilder.newBuilder().where()
                .addNumberCondition(PARENT_CLAUSE, Operator.EQUALS, issueId);
        if (isExecutionIssue) {
            final Optional<String> subTaskTypeId = issueTypeService.safeGetStoredIssueTypeId(RavenIssueType.SUBTASKTESTEXECUTION);
            // Without a stored sub test execution type the search is skipped rather than returning
            // every sub-task.
            if (!subTaskTypeId.isPresent()) {
                return Optional.empty();
            }
            builder.and().issueType(subTaskTypeId.get());
        }
        try {
            final Set<Long> childIds = issueSearcher.searchIssueIdsSet(builder.buildQuery(), authenticationContext.getLoggedInUser());
            // Empty means no children, so a present value always holds at least one id.
            return childIds.isEmpty() ? Optional.empty() : Optional.of(childIds);
        } catch (SearchException e) {
            logger.error("Unable to search the sub-tasks of the issue {}", issueId, e);
            return Optional.empty();
        }
    }

    @Override
    public Set<Long> searchIdsPaged(final String jql, final PagerFilter pagerFilter)
    {
        return parse(jql).map(query -> {
            try {
                // The cast makes both branches Set<Long>, so orElse(Collections.emptySet())
                // type-checks; only the page the pager selects is returned, in result order.
                return (Set<Long>) new LinkedHashSet<>(issueSearcher.searchIds(query, authenticationContext.getLoggedInUser(),
                        pagerFilter).getResults());
            } catch (SearchException e) {
                logger.error("Unable to search the issues of the JQL {}", jql, e);
                return Collections.<Long>emptySet();
            }
        }).orElse(Collections.emptySet());
    }

    /**
     * The id itself when the issue is of the type, or, with specializations, of a type that
     * specializes it (a sub test execution is a test execution).
     */
    @Override
    public Optional<Long> findFirstId(final long id, final RavenIssueType issueType, final boolean considerSpecializations)
    {
        final List<RavenIssueType> types = new ArrayList<>();
        types.add(issueType);
        // Only a test execution has a specialization.
        if (considerSpecializations && issueType == RavenIssueType.TESTEXECUTION) {
            types.add(RavenIssueType.SUBTASKTESTEXECUTION);
        }
        final String[] typeIds = types.stream()
                .map(issueTypeService::safeGetStoredIssueTypeId)
                .flatMap(typeId -> typeId.map(Stream::of).orElseGet(Stream::empty))
                .toArray(String[]::new);
        if (typeIds.length == 0) {
            return Optional.empty();
        }
        final Query query = JqlQueryBuilder.newBuilder().where()
                .issue().eq(id)
                .and().issueType(typeIds)
                .buildQuery();
        try {
            // The issue clause fixes the id, so one result is enough; an issue the user cannot see
            // gives empty.
            return issueSearcher.searchIssueIds(query, authenticationContext.getLoggedInUser(), new PagerFilter(0, 1))
                    .stream().findFirst();
        } catch (SearchException e) {
            logger.error("Unable to search the issue {}", id, e);
            return Optional.empty();
        }
    }

    @Override
    public long countIssuesByJql(final String jql)
    {
        // JQL that does not parse or fails to search counts as 0.
        return parse(jql).map(query -> {
            try {
                return issueSearcher.count(query, authenticationContext.getLoggedInUser());
            } catch (SearchException e) {
                logger.error("Unable to count the issues of the JQL {}", jql, e);
                return 0L;
            }
        }).orElse(0L);
    }

    /**
     * The same count as {@link #countIssuesByJql(String)}.
     */
    @Override
    public long countIssuesMatching(final String jql)
    {
        return countIssuesByJql(jql);
    }

    @Override
    public Optional<List<Long>> findIdsOfType(final SearchRequest issueIdsSearch, final RavenIssueType issueType)
    {
        final Optional<String> issueTypeId = issueTypeService.safeGetStoredIssueTypeId(issueType);
        if (!issueTypeId.isPresent()) {
            return Optional.empty();
        }
        final JqlQueryBuilder queryBuilder = JqlQueryBuilder.newBuilder(issueIdsSearch.getQuery());
        // With no where clause the type is the only condition; otherwise it is ANDed on, so
        // "project = ABC" becomes "project = ABC AND issuetype = <id>".
        final JqlClauseBuilder builder = issueIdsSearch.getQuery() == null || issueIdsSearch.getQuery().getWhereClause() == null
                ? queryBuilder.where()
                : queryBuilder.where().and();
        try {
            final List<Long> ids = issueSearcher.searchIssueIds(builder.issueType(issueTypeId.get()).buildQuery(),
                    authenticationContext.getLoggedInUser());
            // An empty result maps to empty, so a present list is never empty.
            return ids.isEmpty() ? Optional.empty() : Optional.of(ids);
        } catch (SearchException e) {
            logger.error("Unable to search the {} issues of the filter {}", issueType, issueIdsSearch.getId(), e);
            return Optional.empty();
        }
    }

    /**
     * The ids of the projects of the issues the query finds.
     */
    @Override
    public Set<Long> getIdsForQuery(final String query)
    {
        return parse(query).map(parsed -> {
            try {
                return issueSearcher.searchIssues(parsed, authenticationContext.getLoggedInUser(),
                        PagerFilter.getUnlimitedFilter())
                        .stream()
                        .map(Issue::getProjectId)
                        .collect(Collectors.toCollection(LinkedHashSet::new));
            } catch (SearchException e) {
                logger.error("Unable to search the issues of the JQL {}", query, e);
                return Collections.<Long>emptySet();
            }
        }).orElse(Collections.emptySet());
    }

    private Optional<Query> parse(final String jql)
    {
        final SearchService.ParseResult parseResult = searchService.parseQuery(authenticationContext.getLoggedInUser(), jql);
        if (!parseResult.isValid()) {
            logger.debug("The JQL {} does not parse: {}", jql, parseResult.getErrors());
            return Optional.empty();
        }
        // A valid parse without a query still gives empty.
        return Optional.ofNullable(parseResult.getQuery());
    }
}
