package com.soldara.raven.jqlfunc.helper.impl;

import com.atlassian.jira.bc.issue.search.SearchService;
import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.issue.IssueManager;
import com.atlassian.jira.issue.search.SearchException;
import com.atlassian.jira.issue.search.SearchRequest;
import com.atlassian.jira.jql.builder.JqlClauseBuilder;
import com.atlassian.jira.jql.builder.JqlQueryBuilder;
import com.atlassian.jira.project.Project;
import com.atlassian.jira.project.version.Version;
import com.atlassian.jira.project.version.VersionManager;
import com.atlassian.query.Query;
import com.google.common.collect.Iterables;
import com.soldara.raven.RavenException;
import com.soldara.raven.jqlfunc.helper.RequirementsJQLSearcher;
import com.soldara.raven.model.TestEnvironment;
import com.soldara.raven.requirement.CachedRequirementCoverageService;
import com.soldara.raven.requirement.JqlFilterCriteria;
import com.soldara.raven.requirement.RequirementJQLFactory;
import com.soldara.raven.requirement.RequirementStatus;
import com.soldara.raven.requirement.scope.RequirementScope;
import com.soldara.raven.requirement.scope.TestExecutionScopeFactory;
import com.soldara.raven.service.RavenIssueTypeService;
import com.soldara.raven.util.DocumentIssueSearcher;
import com.soldara.raven.util.UserUtil;
import com.soldara.wrapper.IssueSearcher;

import java.util.EnumSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Optional;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Selects requirements with the requirement JQL of the settings, narrowed by project and saved
 * filter. The statuses cannot be searched in JQL without calling the requirement functions again,
 * so they are worked out here from the cached coverage of each requirement in the scope, and the
 * query of the status search names the matching requirements by id.
 */
public class RequirementsJQLSearcherImpl implements RequirementsJQLSearcher {

    private static final Logger log = LoggerFactory.getLogger(RequirementsJQLSearcherImpl.class);

    /**
     * Number of ids loaded per batch. For example, 2500 candidates are loaded as 1000, 1000 and
     * 500.
     */
    private static final int PARTITION_SIZE = 1000;

    private final RequirementJQLFactory requirementJqlFactory;
    private final SearchService searchService;
    private final IssueSearcher issueSearcher;
    private final CachedRequirementCoverageService coverageService;
    private final TestExecutionScopeFactory scopeFactory;
    private final VersionManager versionManager;
    private final IssueManager issueManager;
    private final RavenIssueTypeService ravenIssueTypeService;

    public RequirementsJQLSearcherImpl(final RequirementJQLFactory requirementJqlFactory,
                                       final SearchService searchService,
                                       final IssueSearcher issueSearcher,
                                       final CachedRequirementCoverageService coverageService,
                                       final TestExecutionScopeFactory scopeFactory,
                                       final VersionManager versionManager,
                                       final IssueManager issueManager,
                                       final RavenIssueTypeService ravenIssueTypeService) {
        this.requirementJqlFactory = requirementJqlFactory;
        this.searchService = searchService;
        this.issueSearcher = issueSearcher;
        this.coverageService = coverageService;
        this.scopeFactory = scopeFactory;
        this.versionManager = versionManager;
        this.issueManager = issueManager;
        this.ravenIssueTypeService = ravenIssueTypeService;
    }

    @Override
    public Query buildQuery(final EnumSet<RequirementStatus> statuses, final String scopeName,
                            final TestEnvironment environment, final Project project,
                            final SearchRequest searchRequest) throws RavenException {
        // The scope is resolved first, so an unknown scope name fails before any requirement is
        // searched or loaded.
        return buildStatusQuery(statuses, resolveScope(scopeName, environment, project), scopeName, project,
                searchRequest);
    }

    private Query buildStatusQuery(final EnumSet<RequirementStatus> statuses, final RequirementScope<?> scope,
                                   final String scopeName, final Project project,
                                   final SearchRequest searchRequest) throws RavenException {
        // Candidates are the requirements of the settings JQL, narrowed by project and filter,
        // that the logged-in user can see.
        final Set<Long> candidateIds = searchIds(buildFilterQuery(project, searchRequest));

        // Requirements are loaded and evaluated in batches of 1000, in the order of the id set.
        final Set<Long> matchingIds = new LinkedHashSet<>();
        for (final List<Long> batch : Iterables.partition(candidateIds, PARTITION_SIZE)) {
            for (final Issue requirement : DocumentIssueSearcher.getDocumentIssues(batch, issueSearcher)) {
                // Only the overall status of the cached coverage in this scope is compared with
                // the requested statuses.
                final RequirementStatus status = coverageService.getCoverage(requirement, scope).getOverallStatus();
                if (statuses.contains(status)) {
                    matchingIds.add(requirement.getId());
                }
            }
        }
        log.debug("Found '{}' of '{}' requirements with statuses {} in scope '{}'.", matchingIds.size(),
                candidateIds.size(), statuses, scopeName);

        // An empty "in" list is not valid JQL, so no match is reported to the caller as an error,
        // which it turns into an empty result.
        if (matchingIds.isEmpty()) {
            throw new RavenException("No requirement has one of the statuses " + statuses + " in scope '" + scopeName + "'");
        }
        // The query lists the matching ids, so its results reflect the statuses at build time, not
        // when the query runs.
        return JqlQueryBuilder.newBuilder().where().issue().in().numbers(matchingIds).buildQuery();
    }

    @Override
    public Query buildFilterQuery(final Project project, final SearchRequest searchRequest) throws RavenException {
        final String jql = requirementJqlFactory.buildJql("", new JqlFilterCriteria().withDefaults());
        // Without any mapping, the settings give no JQL to search with.
        if (StringUtils.isBlank(jql)) {
            throw new RavenException("No requirement issue types or requirement projects are mapped");
        }
        final SearchService.ParseResult parseResult = searchService.parseQuery(UserUtil.getLoggedInUser(), jql);
        // A parse failure or a missing query is reported together with the JQL and the parser
        // errors.
        if (!parseResult.isValid() || parseResult.getQuery() == null) {
            throw new RavenException("The requirement JQL does not parse: " + jql + " " + parseResult.getErrors());
        }

        // defaultAnd joins the project and filter clauses to the requirement JQL with AND, so they
        // can only narrow it.
        final JqlClauseBuilder builder = JqlQueryBuilder.newBuilder(parseResult.getQuery()).where().defaultAnd();
        if (project != null) {
            builder.project(project.getId());
        }
        if (searchRequest != null) {
            // The saved filter is matched by id, so renaming it does not change the clause.
            builder.savedFilter().eq().number(searchRequest.getId());
        }
        return builder.buildQuery();
    }

    @Override
    public Query createQuery(final EnumSet<RequirementStatus> statuses, final String testPlanKey,
                             final TestEnvironment environment) throws RavenException {
        // Looked up by key only. Unlike resolveScope, this never tries a version.
        final Issue testPlan = issueManager.getIssueObject(testPlanKey);
        if (testPlan == null || !ravenIssueTypeService.isTestPlan(testPlan)) {
            throw new RavenException("No Test Plan with key '" + testPlanKey + "'");
        }
        // No project or filter is applied, so every requirement of the settings is checked against
        // the plan.
        return buildStatusQuery(statuses, scopeFactory.createTestPlanScope(testPlan, environment), testPlanKey,
                null, null);
    }

    @Override
    public Set<Long> searchIds(final Query query) throws RavenException {
        try {
            // Search failures are wrapped in RavenException, so callers handle a single exception
            // type.
            return issueSearcher.searchIssueIdsSet(query, UserUtil.getLoggedInUser());
        } catch (SearchException e) {
            throw new RavenException("Error searching the requirements", e);
        }
    }

    @Override
    public long countIssues(final Query query) throws RavenException {
        try {
            return issueSearcher.count(query, UserUtil.getLoggedInUser());
        } catch (SearchException e) {
            throw new RavenException("Error counting the requirements", e);
        }
    }

    /**
     * A blank name is the scope of all test executions. Otherwise a version of that name (in the
     * project when one is given) is tried first, then a Test Plan with that key.
     */
    private RequirementScope<?> resolveScope(final String scopeName, final TestEnvironment environment,
                                             final Project project) throws RavenException {
        if (StringUtils.isBlank(scopeName)) {
            // The cast selects the overload that takes a Version. A null version stands for all
            // test executions.
            return scopeFactory.createScope((Version) null, environment);
        }
        // With a project, the version must belong to it. Without one, the first version of that
        // name in any project is used, and same-named versions elsewhere are ignored.
        final Optional<Version> version = project != null
                ? Optional.ofNullable(versionManager.getVersion(project.getId(), scopeName))
                : versionManager.getVersionsByName(scopeName).stream().findFirst();
        if (version.isPresent()) {
            return scopeFactory.createVersionScope(version.get(), environment);
        }
        // Tried after versions, so a version whose name equals a Test Plan key takes precedence
        // over the plan.
        final Issue testPlan = issueManager.getIssueObject(scopeName);
        if (testPlan != null && ravenIssueTypeService.isTestPlan(testPlan)) {
            return scopeFactory.createTestPlanScope(testPlan, environment);
        }
        throw new RavenException("No version or Test Plan named '" + scopeName + "'");
    }
}
