/*
 * Jira JQL list function taking one argument that names either a requirement issue or a saved
 * filter, and returning the ids of the tests linked to the requirements. parseArguments resolves
 * that text into a Resolution2 holding the issue, the filter and any error messages; validate
 * returns only those errors. getValues runs parseArguments again. For a requirement issue it asks
 * RequirementService for the test ids directly. Otherwise it narrows the filter to requirement
 * issue types, searches as the querying user and merges the test ids of every match into one set.
 */
package com.soldara.raven.jqlfunc;

import com.atlassian.jira.JiraDataType;
import com.atlassian.jira.JiraDataTypes;
import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.issue.IssueManager;
import com.atlassian.jira.issue.issuetype.IssueType;
import com.atlassian.jira.issue.search.SearchException;
import com.atlassian.jira.issue.search.SearchRequest;
import com.atlassian.jira.issue.search.SearchRequestManager;
import com.atlassian.jira.jql.builder.JqlQueryBuilder;
import com.atlassian.jira.jql.operand.QueryLiteral;
import com.atlassian.jira.jql.query.QueryCreationContext;
import com.atlassian.jira.plugin.jql.function.JqlFunction;
import com.atlassian.jira.plugin.jql.function.JqlFunctionModuleDescriptor;
import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.jira.util.MessageSet;
import com.atlassian.jira.util.MessageSetImpl;
import com.atlassian.query.Query;
import com.atlassian.query.clause.TerminalClause;
import com.atlassian.query.operand.FunctionOperand;
import com.soldara.raven.service.IssueTypeMappingManager;
import com.soldara.raven.service.RequirementService;
import com.soldara.wrapper.IssueSearcher;

import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import javax.annotation.Nonnull;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class RequirementTestsFunction implements JqlFunction {

    private static final Logger LOG = LoggerFactory.getLogger(RequirementTestsFunction.class);
    public static final String FUNC_NAME = "requirementTests";

    /**
     * Also used as the exact argument count: parseArguments rejects any size other than one.
     */
    private static final int MIN_ARGS = 1;

    /**
     * volatile so that a descriptor set through init or the package-private constructor is visible
     * to later validate and getValues calls.
     */
    private volatile JqlFunctionModuleDescriptor moduleDescriptor;

    private final IssueManager issueManager;
    private final IssueTypeMappingManager issueTypeMappingManager;
    private final RequirementService requirementService;
    private final SearchRequestManager searchRequestManager;
    private final IssueSearcher issueSearcher;

    public RequirementTestsFunction(IssueManager issueManager, IssueTypeMappingManager issueTypeMappingManager, RequirementService requirementService,
                                    SearchRequestManager searchRequestManager, IssueSearcher issueSearcher) {
        this.issueManager = issueManager;
        this.issueTypeMappingManager = issueTypeMappingManager;
        this.requirementService = requirementService;
        this.searchRequestManager = searchRequestManager;
        this.issueSearcher = issueSearcher;
    }

    /**
     * Package-private constructor that supplies the descriptor directly, so objects built this way
     * can produce messages without init being called.
     */
    RequirementTestsFunction(IssueManager issueManager, IssueTypeMappingManager issueTypeMappingManager, RequirementService requirementService,
                                    SearchRequestManager searchRequestManager, JqlFunctionModuleDescriptor moduleDescriptor,
                                    IssueSearcher issueSearcher) {
        this(issueManager, issueTypeMappingManager, requirementService, searchRequestManager, issueSearcher);
        this.moduleDescriptor = moduleDescriptor;
    }

    @Nonnull
    @Override
    public JiraDataType getDataType() {
        return JiraDataTypes.ISSUE;
    }

    @Nonnull
    @Override
    public String getFunctionName() {
        return FUNC_NAME;
    }

    @Override
    public int getMinimumNumberOfExpectedArguments() {
        return MIN_ARGS;
    }

    @Nonnull
    @Override
    public List<QueryLiteral> getValues(@Nonnull QueryCreationContext queryCreationContext, @Nonnull FunctionOperand operand, @Nonnull TerminalClause terminalClause) {
        Resolution2 resolution = parseArguments(operand);

        // Argument errors are logged and produce an empty result instead of failing the query.
        if (resolution.errors.hasAnyErrors()) {
            resolution.errors.getErrorMessages().forEach(LOG::error);
            return Collections.emptyList();
        }

        final Set<Long> requirementTestIds;
        // A resolution without errors holds either a requirement issue or a non-null
        // searchRequest. If the argument matched an issue that is not a requirement, the filter
        // branch is taken.
        if (!isRequirementIssue(resolution.issue)) {
            requirementTestIds = findRequirementTestIds(queryCreationContext.getApplicationUser(), resolution.searchRequest);
        } else {
            requirementTestIds = requirementService.getAllRequirementTestIds(resolution.issue);
        }

        // Each test id becomes a numeric literal. The order follows the set's iteration order.
        return requirementTestIds.stream().map(l -> new QueryLiteral(operand, l)).collect(Collectors.toList());
    }

    @Override
    public void init(@Nonnull JqlFunctionModuleDescriptor moduleDescriptor) {
        this.moduleDescriptor = moduleDescriptor;
    }

    @Override
    public boolean isList() {
        return true;
    }

    @Nonnull
    @Override
    public MessageSet validate(ApplicationUser user, @Nonnull FunctionOperand operand, @Nonnull TerminalClause terminalClause) {
        Resolution2 resolution = parseArguments(operand);
        return resolution.errors;
    }

    /**
     * Finds the requirement issues returned by the saved filter and collects the test ids of all
     * of them.
     */
    private Set<Long> findRequirementTestIds(ApplicationUser user, SearchRequest filter) {

        List<IssueType> requirementIssueTypes = issueTypeMappingManager.getRequirementIssueTypes();
        if (requirementIssueTypes == null) {
            LOG.error("Found null when fetching the Requirement Issue Types");
            return Collections.emptySet();
        }

        JqlQueryBuilder baseQueryBuilder = JqlQueryBuilder.newBuilder();
        // Builds the equivalent of "filter = <filterId> AND issuetype in (<typeIds>)". distinct
        // drops a type id that appears more than once in the mapping.
        baseQueryBuilder
                .where().savedFilter().eq().number(filter.getId())
                .and().issueType().in().strings(requirementIssueTypes
                        .stream()
                        .map(IssueType::getId)
                        .distinct()
                        .collect(Collectors.toList()));
        final Query query = baseQueryBuilder.buildQuery();

        try {
            // Passes the querying user into the search.
            Set<Long> requirementIds = issueSearcher.searchIssueIdsSet(query, user);
            // Collecting into a set means a test linked to two matching requirements appears only
            // once.
            return requirementIds.stream()
                    .map(requirementService::getAllRequirementTestIds)
                    .flatMap(Collection::stream)
                    .collect(Collectors.toSet());

        } catch (SearchException e) {
            // A failed search is logged and treated as having no matches, so getValues returns an
            // empty list.
            LOG.error("Error applying search filter", e);
            return Collections.emptySet();
        }
    }

    /**
     * Resolves the argument in a fixed order. For example, the text "10001" is first tried as an
     * issue id. Filters are looked up only if that issue is missing or is not a requirement, first
     * as filter id 10001 and then as a filter named "10001".
     */
    private Resolution2 parseArguments(FunctionOperand functionOperand) {
        Resolution2 resolution = new Resolution2();

        List<String> args = functionOperand.getArgs();

        // Compares against the minimum, which makes the argument count exactly one.
        if (args.size() != getMinimumNumberOfExpectedArguments()) {
            resolution.errors.addErrorMessage(moduleDescriptor.getI18nBean().getText("jqlfunc.requirement.bad-num-arguments", functionOperand.getName()));
            return resolution;
        }

        // Trimmed first, so an argument made only of spaces is reported as empty.
        String param = args.get(0).trim();
        if (param.isEmpty()) {
            resolution.errors.addErrorMessage(moduleDescriptor.getI18nBean().getText("jqlfunc.requirement.param.empty"));
            return resolution;
        }

        // The issue stays set even when it is not a requirement. Every later check goes through
        // isRequirementIssue rather than a null test.
        findIssue(param).ifPresent(i -> resolution.issue = i);
        if (!isRequirementIssue(resolution.issue)) {
            findSearchRequest(param, resolution.errors).ifPresent(f -> resolution.searchRequest = f);
        }
        // Reached when neither lookup succeeded. If several filters shared the name, the
        // multiple-filters message is already in errors, so two messages are returned.
        if (!isRequirementIssue(resolution.issue) && resolution.searchRequest == null) {
            resolution.errors.addErrorMessage(moduleDescriptor.getI18nBean().getText("jqlfunc.requirement.param.invalid", param));
            return resolution;
        }

        return resolution;
    }

    /**
     * false for a null issue, or when the mapping returns null.
     */
    private boolean isRequirementIssue(Issue issue) {
        if (issue != null) {
            final List<IssueType> requirementIssueTypes = issueTypeMappingManager.getRequirementIssueTypes();
            return requirementIssueTypes != null && requirementIssueTypes.contains(issue.getIssueType());
        }
        return false;
    }

    /**
     * Numeric text is used only as an issue id, and an unmatched number is not retried as a key.
     * Text that does not parse as a number is looked up as an issue key.
     */
    private Optional<Issue> findIssue(String param) {
        try {
            final long issueId = Long.parseLong(param);
            return Optional.ofNullable(issueManager.getIssueObject(issueId));
        } catch (NumberFormatException e) {
            return Optional.ofNullable(issueManager.getIssueObject(param)); // try resolving by key
        }
    }

    /**
     * Returns the filter with the matching numeric id when there is one. Otherwise, including when
     * a numeric id matches no filter, it falls back to a lookup by name.
     */
    private Optional<SearchRequest> findSearchRequest(String param, MessageSet errors) {

        // First try finding by id
        Optional<SearchRequest> request;
        try {
            final long id = Long.parseLong(param);
            request = Optional.ofNullable(searchRequestManager.getSearchRequestById(id));
        } catch (NumberFormatException e) {
            // Tried and failed getting by id lets try later on searching by name
            request = Optional.empty();
        }

        return request.isPresent() ? request : findSearchRequestByName(param, errors);
    }

    /**
     * Matching by name ignores case. Exactly one hit is used. Several hits add an error and yield
     * empty. No hit yields empty without a message, leaving the error to parseArguments.
     */
    private Optional<SearchRequest> findSearchRequestByName(String param, MessageSet errors) {
        List<SearchRequest> searches = searchRequestManager.findByNameIgnoreCase(param);
        if (searches.size() == 1) {
            return Optional.ofNullable(searches.get(0));
        } else if (searches.size() > 1) {
            errors.addErrorMessage(moduleDescriptor.getI18nBean().getText("jqlfunc.requirement.param.multiple-filters", param));
        }

        return Optional.empty();
    }

    /**
     * Mutable holder filled in by parseArguments. errors is created in the constructor, so it is
     * never null, while issue and searchRequest may stay null.
     */
    class Resolution2 {
        Issue issue;
        SearchRequest searchRequest;
        MessageSet errors;

        Resolution2() {
            errors = new MessageSetImpl();
        }
    }
}
