/*
 * Answers requirement JQL functions along two paths, chosen by whether a date is given. Without a
 * date, statuses, scope name, environment, project and search request are folded into one JQL
 * query by requirementsSearcher. Its ids become query literals directly, or through
 * findSubRequirementIds when flattening is off. With a date, only project and filter narrow the
 * search. The candidates are then processed in batches of PARTITION_SIZE, and each requirement is
 * kept only if a HistoricRequirementCoverageService finds its status at that date among the
 * requested ones. Failures are logged and give empty results or a count of 0.
 */
package com.soldara.raven.jqlfunc.service.impl;

import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.issue.search.SearchRequest;
import com.atlassian.jira.jql.operand.QueryLiteral;
import com.atlassian.jira.project.Project;
import com.atlassian.query.Query;
import com.atlassian.query.operand.FunctionOperand;
import com.google.common.collect.Iterables;
import com.soldara.raven.RavenException;
import com.soldara.raven.dao.IssueLinkDAO;
import com.soldara.raven.jqlfunc.bean.FunctionArgumentsResult;
import com.soldara.raven.jqlfunc.helper.RequirementsJQLSearcher;
import com.soldara.raven.jqlfunc.service.RequirementsJQLService;
import com.soldara.raven.requirement.HistoricRequirementCoverageService;
import com.soldara.raven.requirement.HistoricRequirementCoverageServiceFactory;
import com.soldara.raven.requirement.RequirementStatus;
import com.soldara.raven.requirement.scope.RequirementScope;
import com.soldara.raven.requirement.scope.TestExecutionScopeFactory;
import com.soldara.raven.util.DocumentIssueSearcher;
import com.soldara.wrapper.IssueSearcher;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.commons.collections.CollectionUtils;
import org.jetbrains.annotations.NotNull;
import org.joda.time.DateTime;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class RequirementsJQLServiceImpl implements RequirementsJQLService {

    private static final Logger log = LoggerFactory.getLogger(RequirementsJQLServiceImpl.class);

    /**
     * Example: 2500 requirement ids on the historic path are evaluated as batches of 1000, 1000
     * and 500.
     */
    private static final int PARTITION_SIZE = 1000;

    private final HistoricRequirementCoverageServiceFactory historicCoverageFactory;
    private final TestExecutionScopeFactory scopeFactory;
    private final RequirementsJQLSearcher requirementsSearcher;
    private final IssueLinkDAO issueLinkDao;
    private final IssueSearcher issueSearcher;

    public RequirementsJQLServiceImpl(final HistoricRequirementCoverageServiceFactory historicCoverageFactory,
                                      final TestExecutionScopeFactory scopeFactory,
                                      final RequirementsJQLSearcher requirementsSearcher,
                                      final IssueLinkDAO issueLinkDao,
                                      final IssueSearcher issueSearcher) {
        this.historicCoverageFactory = historicCoverageFactory;
        this.scopeFactory = scopeFactory;
        this.requirementsSearcher = requirementsSearcher;
        this.issueLinkDao = issueLinkDao;
        this.issueSearcher = issueSearcher;
    }

    @Override
    public List<QueryLiteral> buildQueryLiterals(@NotNull final FunctionOperand operand,
                                                 final FunctionArgumentsResult args) {
        // A date switches to the historic path, where each requirement's status is computed at
        // that time instead of being part of the JQL query.
        if (args.getDate() != null) {
            return searchRequirementsInBatches(operand, args);
        }
        return collectLiterals(operand, args);
    }

    @Override
    public Long countRequirements(@NotNull final FunctionOperand operand, final FunctionArgumentsResult args) {
        // With a date, the count comes from the filter-only query before any status evaluation, so
        // it counts candidates. Without a date, it counts the full status query.
        return (args.getDate() != null) ? countRequirementsByRequest(args.getProject(), args.getSearchRequest()) :
                countRequirementsQuery(args);
    }

    @NotNull
    private List<QueryLiteral> collectLiterals(final FunctionOperand operand,
                                               final FunctionArgumentsResult args) {
        Set<Long> ids = searchRequirementIds(args);
        // No matches skip the sub-requirement lookup entirely.
        if (CollectionUtils.isEmpty(ids)) {
            return Collections.emptyList();
        }
        // Example: with flattening off and ids {A, B}, the literals come from the ids
        // findSubRequirementIds returns for {A, B}, not from A and B directly.
        return args.isFlattenRequirements() ? flattenToLiterals(operand, ids) : filterEpicLiterals(operand, ids);
    }

    private Set<Long> searchRequirementIds(final FunctionArgumentsResult args) {
        try {
            // The scope name from resolveScopeType is the version name, the test plan key, or an
            // empty string.
            Query query = requirementsSearcher.buildQuery(args.getStatuses(), resolveScopeType(args).getScopeName(args),
                    args.getEnvironment(), args.getProject(), args.getSearchRequest());
            return requirementsSearcher.searchIds(query);
        }
        catch (RavenException ex) {
            log.error("Error building JQL search query.", ex);
            return Collections.emptySet();
        }
    }

    @NotNull
    private List<QueryLiteral> flattenToLiterals(final FunctionOperand operand, final Set<Long> reqs) {
        log.debug("Flatten Requirements is set to true.");
        return reqs.stream()
                .map(requirementId -> new QueryLiteral(operand, requirementId))
                .collect(Collectors.toList());
    }

    @NotNull
    private List<QueryLiteral> filterEpicLiterals(final FunctionOperand operand, final Set<Long> ids) {
        log.debug("Flatten Requirements is set to false. Filtering epic requirements...");
        return issueLinkDao.findSubRequirementIds(ids)
                .stream()
                .map(requirementId -> new QueryLiteral(operand, requirementId))
                .collect(Collectors.toList());
    }

    private List<QueryLiteral> searchRequirementsInBatches(final FunctionOperand operand, final FunctionArgumentsResult args) {
        log.debug("Searching requirements...");
        // Candidates are narrowed by project and filter only. Statuses are checked per batch
        // below.
        Set<Long> requirementIds = searchRequirementIdsByRequest(args.getProject(), args.getSearchRequest());
        List<QueryLiteral> queryLiterals = new ArrayList<>();
        // Batches are handled independently, so a failing batch loses only its own ids while the
        // others are still added in order.
        Iterables.partition(requirementIds, PARTITION_SIZE).forEach(batch ->
                queryLiterals.addAll(filterRequirementBatch(batch, args)
                        .stream()
                        .map(requirementId -> new QueryLiteral(operand, requirementId))
                        .collect(Collectors.toList())));
        return queryLiterals;
    }

    private List<Long> filterRequirementBatch(final List<Long> batch, final FunctionArgumentsResult args) {
        // Loads the batch ids as issues for status evaluation.
        final List<Issue> requirementIssues = DocumentIssueSearcher.getDocumentIssues(batch, issueSearcher);

        // The scope is rebuilt for each batch from the same arguments.
        final RequirementScope scope = resolveScopeType(args).createScope(scopeFactory, args);
        final List<Issue> filteredReq;
        if (!args.isFlattenRequirements()) {
            log.debug("Flatten Requirements is set to false. Filtering epic requirements...");
            // With flattening off, only batch issues whose ids appear in
            // findSubRequirementIds(batch) survive.
            filteredReq = retainLinkedIssues(requirementIssues, batch);
        } else {
            filteredReq = requirementIssues;
        }
        log.debug("Calculating requirement statuses...");
        // try-with-resources closes the coverage service once the batch is done. preloadCoverage
        // receives the whole filtered list before statuses are read one issue at a time.
        try (final HistoricRequirementCoverageService service = historicCoverageFactory.create()) {
            service.preloadCoverage(filteredReq);
            final List<Long> result = filteredReq.stream()
                    .filter(issue -> {
                        final RequirementStatus status = evaluateStatus(service, issue, scope, args.getDate());
                        // An issue stays only if its status at args.getDate() is one of the
                        // requested statuses.
                        return args.getStatuses().contains(status);
                    })
                    .map(Issue::getId)
                    .collect(Collectors.toList());
            log.debug("Finished requirements batch. Found '{}' requirement issues.", result.size());
            return result;
        } catch (Exception ex) {
            // Any exception, including one thrown while closing the service, empties only this
            // batch's result.
            log.error("Error calculating requirements", ex);
            return Collections.emptyList();
        }
    }

    private List<Issue> retainLinkedIssues(final Collection<Issue> children, final Collection<Long> parentIds) {
        // A single sub-requirement lookup covers all parents, so the children are then filtered
        // against one set rather than queried one by one.
        final Set<Long> linkedIds = issueLinkDao.findSubRequirementIds(parentIds);
        return children.stream().filter(issue -> linkedIds.contains(issue.getId())).collect(Collectors.toList());
    }

    private RequirementStatus evaluateStatus(final HistoricRequirementCoverageService service, final Issue reqIssue,
                                             final RequirementScope scope, final DateTime time) {
        return service.getRequirementStatus(reqIssue, scope, time);
    }

    private Set<Long> searchRequirementIdsByRequest(final Project project, final SearchRequest searchRequest) {
        try {
            Query query = requirementsSearcher.buildFilterQuery(project, searchRequest);
            return requirementsSearcher.searchIds(query);
        }
        catch (RavenException ex) {
            log.error("Error building JQL search query.", ex);
            return Collections.emptySet();
        }
    }

    /**
     * Runs the same filter-only query as searchRequirementIdsByRequest, so statuses and scope play
     * no part in the count.
     */
    private Long countRequirementsByRequest(final Project project, final SearchRequest searchRequest) {
        try {
            Query query = requirementsSearcher.buildFilterQuery(project, searchRequest);
            return requirementsSearcher.countIssues(query);
        }
        catch (RavenException ex) {
            log.error("Error building JQL search query.", ex);
            return 0L;
        }
    }

    private Long countRequirementsQuery(final FunctionArgumentsResult args) {
        try {
            Query query = requirementsSearcher.buildQuery(args.getStatuses(), resolveScopeType(args).getScopeName(args),
                    args.getEnvironment(), args.getProject(), args.getSearchRequest());
            return requirementsSearcher.countIssues(query);
        } catch (RavenException ex) {
            log.error("Error building JQL search query.", ex);
            return 0L;
        }
    }

    /**
     * Version takes precedence: when both a version and a test plan are given, the scope is
     * VERSION.
     */
    private ScopeType resolveScopeType(final FunctionArgumentsResult args) {
        if (args.getVersion() != null) {
            return ScopeType.VERSION;
        }
        if (args.getTestPlan() != null) {
            return ScopeType.TEST_PLAN;
        }
        return ScopeType.NONE;
    }

    /**
     * Each constant supplies the scope object for historic evaluation through createScope, and the
     * scope name passed into the JQL query through getScopeName.
     */
    enum ScopeType {

        VERSION {
            @Override
            public RequirementScope createScope(TestExecutionScopeFactory factory, FunctionArgumentsResult args) {
                return factory.createVersionScope(args.getVersion(), args.getEnvironment());
            }

            @Override
            public String getScopeName(FunctionArgumentsResult args) {
                if(args.getVersion() != null) {
                    return args.getVersion().getName();
                }
                return "";
            }
        },
        TEST_PLAN {
            @Override
            public RequirementScope createScope(TestExecutionScopeFactory factory, FunctionArgumentsResult args) {
                return factory.createTestPlanScope(args.getTestPlan(), args.getEnvironment());
            }

            @Override
            public String getScopeName(FunctionArgumentsResult args) {
                if(args.getTestPlan() != null) {
                    return args.getTestPlan().getKey();
                }
                return "";
            }
        },
        NONE {
            @Override
            public RequirementScope createScope(TestExecutionScopeFactory factory, FunctionArgumentsResult args) {
                return factory.createGlobalScope();
            }

            @Override
            public String getScopeName(FunctionArgumentsResult args) {
                // resolveScopeType picks NONE only when no test plan is set, so on that path this
                // returns an empty string.
                if(args.getTestPlan() != null) {
                    return args.getTestPlan().getKey();
                }
                return "";
            }
        };

        public abstract RequirementScope createScope(final TestExecutionScopeFactory factory, final FunctionArgumentsResult args);
        public abstract String getScopeName(final FunctionArgumentsResult args);
    }
}
