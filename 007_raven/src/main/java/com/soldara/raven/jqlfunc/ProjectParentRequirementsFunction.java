/*
 * Answers a JQL list function that takes a project key or name, or the literal "__ALL__", plus an
 * optional saved filter name or ID. It returns the issue IDs that requirementService reports as
 * parent requirements for that project. When a filter is given, the result is cut down to the
 * issues that filter also returns for the query context user. validate checks the argument count,
 * the project and the filter. getValues re-checks the count and the project but expects the filter
 * to exist.
 */
package com.soldara.raven.jqlfunc;

import com.atlassian.jira.JiraDataType;
import com.atlassian.jira.JiraDataTypes;
import com.atlassian.jira.issue.search.SearchException;
import com.atlassian.jira.issue.search.SearchRequest;
import com.atlassian.jira.issue.search.SearchRequestManager;
import com.atlassian.jira.jql.builder.JqlQueryBuilder;
import com.atlassian.jira.jql.operand.QueryLiteral;
import com.atlassian.jira.jql.query.QueryCreationContext;
import com.atlassian.jira.plugin.jql.function.JqlFunction;
import com.atlassian.jira.plugin.jql.function.JqlFunctionModuleDescriptor;
import com.atlassian.jira.project.Project;
import com.atlassian.jira.project.ProjectManager;
import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.jira.util.MessageSet;
import com.atlassian.query.Query;
import com.atlassian.query.clause.TerminalClause;
import com.atlassian.query.operand.FunctionOperand;
import com.soldara.raven.service.RequirementService;
import com.soldara.raven.util.JQLUtils;
import com.soldara.wrapper.IssueSearcher;

import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import javax.annotation.Nonnull;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.math.NumberUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ProjectParentRequirementsFunction implements JqlFunction {

    private static final Logger LOG = LoggerFactory.getLogger(ProjectParentRequirementsFunction.class);

    public static final String FUNC_NAME = "ProjectParentRequirements";
    private static final int MIN_ARGS = 1;
    private static final int MAX_ARGS = 2;
    private static final int ZERO_ARGS = 0;
    private static final int ONE_ARG = 1;

    /**
     * Set by init and used by validate to build error texts.
     */
    private volatile JqlFunctionModuleDescriptor moduleDescriptor;
    private final ProjectManager projectManager;
    private final SearchRequestManager searchRequestManager;
    private final IssueSearcher issueSearcher;
    private final RequirementService requirementService;

    public ProjectParentRequirementsFunction(ProjectManager projectManager, SearchRequestManager searchRequestManager,
                                             IssueSearcher issueSearcher, RequirementService requirementService) {
        this.projectManager = projectManager;
        this.searchRequestManager = searchRequestManager;
        this.issueSearcher = issueSearcher;
        this.requirementService = requirementService;
    }

    @Override
    public void init(@Nonnull final JqlFunctionModuleDescriptor moduleDescriptor) {
        this.moduleDescriptor = moduleDescriptor;
    }

    @Nonnull
    @Override
    public MessageSet validate(final ApplicationUser searcher, @Nonnull final FunctionOperand operand,
                               @Nonnull final TerminalClause terminalClause) {
        final List<String> functionArguments = operand.getArgs();
        final int numArgs = functionArguments.size();

        // The checks run as an else-if chain, so only the first failure is reported; three
        // arguments give just the count error.
        if (!isArgCountValid(numArgs)) {
            return JQLUtils.createError(moduleDescriptor.getI18nBean().getText(
                    "jqlfunc.project-parent-requirements.bad-num-arguments", operand.getName()));
        } else if (!isValidProjectKey(functionArguments.get(0))) {
            return JQLUtils.createError(moduleDescriptor.getI18nBean().getText(
                    "jqlfunc.project-parent-requirements.invalid-project-key", functionArguments.get(0)));
        } else if (numArgs > ONE_ARG && !hasSavedFilter(functionArguments.get(1))) {
            return JQLUtils.createError(moduleDescriptor.getI18nBean().getText(
                    "jqlfunc.project-parent-requirements.invalid-saved-filter", functionArguments.get(1)));
        }

        return JQLUtils.successMessage();
    }

    /**
     * Tries a case-insensitive name match first; only when no filter has that name and the text is
     * all digits is it treated as an ID. For example, "10400" with no filter of that name looks up
     * filter 10400.
     */
    private boolean hasSavedFilter(final String savedFilter) {
        Collection<SearchRequest> searchRequests = searchRequestManager.findByNameIgnoreCase(savedFilter);
        if (searchRequests.size() == 0) {
            if (NumberUtils.isDigits(savedFilter)) {
                return searchRequestManager.getSearchRequestById(Long.parseLong(savedFilter)) != null;
            }
            return false;
        }

        return true;
    }

    private boolean isArgCountValid(final int argCount) {
        // Accepts one or two arguments; the lower bound comes from
        // getMinimumNumberOfExpectedArguments, so changing MIN_ARGS moves both.
        return argCount >= getMinimumNumberOfExpectedArguments() && argCount <= MAX_ARGS;
    }

    private boolean isValidProjectKey(final String projectKey) {
        // The "__ALL__" comparison is exact and case-sensitive.
        return StringUtils.equals(projectKey, "__ALL__") ? true : findProject(projectKey).isPresent();
    }

    @Nonnull
    @Override
    public List<QueryLiteral> getValues(@Nonnull QueryCreationContext queryCreationContext,
                                        @Nonnull FunctionOperand functionOperand,
                                        @Nonnull TerminalClause terminalClause) {
        //sanity check
        List<String> functionArguments = functionOperand.getArgs();

        if (!isArgCountValid(functionArguments.size())) {
            return Collections.emptyList();
        }

        final String projectKey = functionArguments.get(0).trim();

        // Repeats validate's project check so that an unknown project yields no results instead of
        // a service call.
        if (!StringUtils.equals(projectKey, "__ALL__") && !findProject(projectKey).isPresent()) {
            return Collections.emptyList();
        }

        // The argument is passed as given, so "__ALL__" or a project name reaches the service
        // unchanged.
        Set<Long> parentRequirementIdList = requirementService.getProjectParentRequirements(projectKey);

        // Apply saved filter.
        if (functionArguments.size() == MAX_ARGS) {
            // The filter is applied only when exactly two arguments were given.
            return filterBySavedFilter(parentRequirementIdList, functionArguments.get(1), functionOperand,
                    queryCreationContext.getApplicationUser());
        }

        return toQueryLiterals(parentRequirementIdList, functionOperand);
    }

    private List<QueryLiteral> filterBySavedFilter(final Set<Long> parentRequirementIdList,
                                                   final String savedFilterName, final FunctionOperand functionOperand,
                                                   final ApplicationUser user) {
        Optional<SearchRequest> optionalSearchRequest = findSavedFilter(savedFilterName);
        // validate normally ensures the filter exists; if it has vanished by the time the search
        // runs, this throws instead of returning an empty list.
        SearchRequest searchRequest = optionalSearchRequest.orElseThrow(() ->
                new IllegalStateException("Unable to find saved filter " + savedFilterName));

        // Computes the intersection of the filter's results with the parent requirements. For
        // example, requirements {1, 2, 3} and filter results [2, 3, 5] give literals for 2 and 3.
        // Collecting to a set drops duplicates and leaves the order unspecified.
        return toQueryLiterals(searchIssueIdsByFilter(searchRequest, user).parallelStream()
                .filter(parentRequirementIdList::contains)
                .collect(Collectors.toSet()), functionOperand);
    }

    /**
     * Uses the same name-then-ID rule as hasSavedFilter; when several filters share the name, the
     * first one the collection yields is used.
     */
    private Optional<SearchRequest> findSavedFilter(final String filterName) {
        Collection<SearchRequest> searchRequests = searchRequestManager.findByNameIgnoreCase(filterName);
        if (searchRequests.size() == 0) {
            if (NumberUtils.isDigits(filterName)) {
                return Optional.of(searchRequestManager.getSearchRequestById(Long.valueOf(filterName)));
            }
            return Optional.empty();
        }

        return searchRequests.stream().findFirst();
    }

    /**
     * Wraps the filter in a "savedFilter = id" clause so that it is run through the same searcher
     * as other queries.
     */
    private List<Long> searchIssueIdsByFilter(final SearchRequest searchRequest, final ApplicationUser user) {
        Query searchQuery;
        JqlQueryBuilder builder = JqlQueryBuilder.newBuilder();
        builder.where()
                .savedFilter().eq().number(searchRequest.getId());
        searchQuery = builder.buildQuery();

        try {
            // The search runs as the query context user.
            return issueSearcher.searchIssueIds(searchQuery, user);
        } catch (SearchException e) {
            // A failed search is logged and gives an empty list, which makes the intersection
            // empty.
            LOG.error("Error searching issues by saved filter", e);
        }
        return Collections.emptyList();
    }

    private List<QueryLiteral> toQueryLiterals(final Collection<Long> issuesIds, final FunctionOperand functionOperand) {
        // Each ID becomes a numeric literal, keeping the order of the collection passed in.
        return issuesIds.stream().map(l -> new QueryLiteral(functionOperand, l)).collect(Collectors.toList());
    }

    @Override
    public boolean isList() {
        return true;
    }

    @Override
    public int getMinimumNumberOfExpectedArguments() {
        return MIN_ARGS;
    }

    @Nonnull
    @Override
    public String getFunctionName() {
        return FUNC_NAME;
    }

    @Nonnull
    @Override
    public JiraDataType getDataType() {
        return JiraDataTypes.ISSUE;
    }

    /**
     * Looks the argument up as a project key first and falls back to a project name; an empty
     * Optional means neither matched.
     */
    private Optional<Project> findProject(final String projectArg) {
        // First try to find the project by key
        return Optional.ofNullable(Optional.ofNullable(projectManager.getProjectObjByKey(projectArg))
                // If necessary, try to find the project by name
                .orElse(projectManager.getProjectObjByName(projectArg)));
    }
}
