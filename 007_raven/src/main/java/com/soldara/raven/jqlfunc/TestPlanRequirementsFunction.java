/*
 * Resolves the JQL function testPlanRequirements into the ids of requirement issues for one test
 * plan, or for every accessible test plan found in a saved filter. parseOperand is shared by
 * validate and getValues. It reads the single argument as a test plan id or key first and only
 * then as a filter id or unique filter name, collecting errors in a message set. getValues
 * refreshes a named plan's tests, builds a requirements query per plan and streams the matching
 * ids in batches as the calling user.
 */
package com.soldara.raven.jqlfunc;

import com.atlassian.jira.JiraDataType;
import com.atlassian.jira.JiraDataTypes;
import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.issue.IssueManager;
import com.atlassian.jira.issue.MutableIssue;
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
import com.soldara.raven.RavenException;
import com.soldara.raven.dynamictestplan.DynamicTestPlanService;
import com.soldara.raven.issuetype.RavenIssueType;
import com.soldara.raven.jqlfunc.helper.RequirementsJQLSearcher;
import com.soldara.raven.model.TestEnvironment;
import com.soldara.raven.requirement.RequirementStatus;
import com.soldara.raven.service.RavenIssueTypeService;
import com.soldara.raven.util.spliterators.DataAccessStreams;
import com.soldara.wrapper.IssueSearcher;

import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.EnumSet;
import java.util.List;
import java.util.Optional;
import java.util.function.Function;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javax.annotation.Nonnull;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class TestPlanRequirementsFunction implements JqlFunction {

    private static final Logger LOG = LoggerFactory.getLogger(TestPlanRequirementsFunction.class);

    private static final String FUNCTION_NAME = "testPlanRequirements";

    /**
     * The function takes exactly this many arguments; parseOperand rejects any other count.
     */
    private static final int MIN_ARGUMENT_COUNT = 1;

    private final RavenIssueTypeService ravenIssueTypeService;
    private final IssueManager issueManager;
    private final SearchRequestManager searchRequestManager;
    private final IssueSearcher issueSearcher;
    private final RequirementsJQLSearcher requirementsJqlSearcher;
    private final DynamicTestPlanService dynamicTestPlanService;
    /**
     * Set by init; parseOperand reads it to build every error message, so it must be set before
     * validate or getValues runs.
     */
    private volatile JqlFunctionModuleDescriptor moduleDescriptor;

    public TestPlanRequirementsFunction(IssueManager issueManager,
                                        RavenIssueTypeService ravenIssueTypeService,
                                        SearchRequestManager searchRequestManager,
                                        IssueSearcher issueSearcher,
                                        RequirementsJQLSearcher requirementsJqlSearcher,
                                        DynamicTestPlanService dynamicTestPlanService) {
        this.issueManager = issueManager;
        this.ravenIssueTypeService = ravenIssueTypeService;
        this.searchRequestManager = searchRequestManager;
        this.issueSearcher = issueSearcher;
        this.requirementsJqlSearcher = requirementsJqlSearcher;
        this.dynamicTestPlanService = dynamicTestPlanService;
    }

    @Override
    public void init(@Nonnull JqlFunctionModuleDescriptor jqlFunctionModuleDescriptor) {
        this.moduleDescriptor = jqlFunctionModuleDescriptor;
    }

    @Override
    @Nonnull
    public JiraDataType getDataType() {
        return JiraDataTypes.ISSUE;
    }

    @Override
    @Nonnull
    public String getFunctionName() {
        return FUNCTION_NAME;
    }

    @Override
    public int getMinimumNumberOfExpectedArguments() {
        return MIN_ARGUMENT_COUNT;
    }

    @Nonnull
    @Override
    public List<QueryLiteral> getValues(@Nonnull QueryCreationContext queryCreationContext,
                                        @Nonnull FunctionOperand operand,
                                        @Nonnull TerminalClause terminalClause) {
        // Parsing runs again because getValues can be called apart from validate; any error is
        // logged and the query matches nothing.
        ParsedOperand parsed = parseOperand(operand);
        if (parsed.messages.hasAnyErrors()) {
            parsed.messages.getErrorMessages().forEach(LOG::error);
            return Collections.emptyList();
        }

        // Only a plan named directly in the argument has its tests refreshed before the query;
        // plans reached through a filter are not refreshed.
        Optional.ofNullable(parsed.issue)
                .map(Issue::getId)
                .ifPresent(dynamicTestPlanService::refreshTests);

        if (parsed.issue != null && !dynamicTestPlanService.isFilterAccessible(parsed.issue)) {
            LOG.debug("Test plan configured with private filter {}", parsed.issue.getKey());
            return Collections.emptyList();
        }

        // When parsing has no errors, exactly one of issue and searchRequest is set, and the plan
        // takes precedence.
        final Stream<Long> idStream;
        if (parsed.issue != null) {
            idStream = requirementIdsForPlan(parsed.issue, queryCreationContext.getApplicationUser());
        } else {
            idStream = searchIdsFromFilter(queryCreationContext.getApplicationUser(), parsed.searchRequest);
        }
        // The batch searches are lazy and run only when this collect consumes the stream.
        return idStream.map(i -> new QueryLiteral(operand, i)).collect(Collectors.toList());
    }

    /**
     * Builds a query of the form "filter = id AND issuetype = test plan type", so filter issues of
     * other types are dropped. Each accessible plan then adds its requirement ids; ids are not
     * de-duplicated, so a requirement reached through two plans appears twice.
     */
    private Stream<Long> searchIdsFromFilter(ApplicationUser appUser, SearchRequest searchRequest) {
        JqlQueryBuilder jqlQueryBuilder = JqlQueryBuilder.newBuilder();
        jqlQueryBuilder.where().savedFilter().eq().number(searchRequest.getId()).and()
                .issueType().eq().string(ravenIssueTypeService.getIssueType(RavenIssueType.TESTPLAN).getId());
        Query jqlQuery = jqlQueryBuilder.buildQuery();
        return DataAccessStreams.jqlIssuesBatchStream(issueSearcher, appUser, jqlQuery)
                .filter(dynamicTestPlanService::isFilterAccessible)
                .map(issue -> requirementIdsForPlan(issue, appUser))
                .flatMap(Function.identity());
    }

    /**
     * Asks for requirements in every status except UNCOVERED, with no environment, so requirements
     * reported as uncovered for this plan are left out.
     */
    private Stream<Long> requirementIdsForPlan(Issue issue, ApplicationUser appUser) {
        List<RequirementStatus> requirementStatuses = Arrays.stream(RequirementStatus.values())
                .filter(status -> !status.equals(RequirementStatus.UNCOVERED))
                .collect(Collectors.toList());

        final Query jqlQuery;
        try {
            // EnumSet.copyOf needs a non-empty collection, so this relies on RequirementStatus
            // having values besides UNCOVERED. A query that cannot be built is logged and gives an
            // empty stream for this plan only, so other plans from a filter still contribute.
            jqlQuery = requirementsJqlSearcher.createQuery(EnumSet.copyOf(requirementStatuses), issue.getKey(),
                    TestEnvironment.empty());
        } catch (RavenException e) {
            LOG.error("Could not create query.", e);
            return Stream.empty();
        }

        // The search runs as the given user, which is the query's user.
        return DataAccessStreams.jqlIdsBatchStream(issueSearcher, appUser, jqlQuery);
    }

    @Override
    public boolean isList() {
        return true;
    }

    @Nonnull
    @Override
    public MessageSet validate(ApplicationUser applicationUser, @Nonnull FunctionOperand functionOperand, @Nonnull TerminalClause terminalClause) {
        // Returns the parse messages directly, so validate and getValues accept exactly the same
        // inputs.
        return parseOperand(functionOperand).messages;
    }

    /**
     * Fills a ParsedOperand step by step and returns early on an error, except in one case: a name
     * matching several filters gets both the multiple-filters message and the invalid-parameter
     * message.
     */
    private ParsedOperand parseOperand(FunctionOperand functionOperand) {
        ParsedOperand parsed = new ParsedOperand();
        List<String> args = functionOperand.getArgs();
        if (args.size() != getMinimumNumberOfExpectedArguments()) {
            parsed.messages.addErrorMessage(moduleDescriptor.getI18nBean()
                    .getText("jqlfunc.testplan-requirements.bad-num-arguments", functionOperand.getName()));
            return parsed;
        }
        String param = args.get(0).trim();
        if (param.isEmpty()) {
            parsed.messages.addErrorMessage(moduleDescriptor.getI18nBean().getText("jqlfunc.testplan-requirements.param.empty"));
            return parsed;
        }

        // A plan match wins: for numeric text, an issue with that id that is a test plan is used
        // even if a filter has the same id.
        findTestPlanIssue(param).ifPresent(issue -> parsed.issue = issue);

        if (parsed.issue == null) {
            findFilter(param, parsed.messages).ifPresent(searchRequest -> parsed.searchRequest = searchRequest);
        } else {
            if (!dynamicTestPlanService.isFilterAccessible(parsed.issue)) {
                parsed.messages.addErrorMessage(moduleDescriptor.getI18nBean().getText("jqlfunc.testplan-requirements.param.test-plan.private-filter", param));
                return parsed;
            }
        }
        if (parsed.issue == null && parsed.searchRequest == null) {
            parsed.messages.addErrorMessage(moduleDescriptor.getI18nBean().getText("jqlfunc.testplan-requirements.param.invalid", param));
            return parsed;
        }

        return parsed;
    }

    /**
     * Numeric text is looked up as an issue id and anything else as an issue key; either way the
     * issue is kept only if it is a test plan.
     */
    private Optional<Issue> findTestPlanIssue(String param) {
        try {
            long issueId = Long.parseLong(param);
            MutableIssue mutableIssue = issueManager.getIssueObject(issueId);
            return ravenIssueTypeService.isTestPlan(mutableIssue) ? Optional.of(mutableIssue) : Optional.empty();
        } catch (NumberFormatException e) {
            MutableIssue mutableIssue = issueManager.getIssueObject(param);
            return ravenIssueTypeService.isTestPlan(mutableIssue) ? Optional.of(mutableIssue) : Optional.empty();
        }
    }

    /**
     * Numeric text is first tried as a filter id; if it is not numeric, or no filter has that id,
     * the text is tried as a filter name.
     */
    private Optional<SearchRequest> findFilter(String param, MessageSet messages) {
        Optional<SearchRequest> searchRequest;
        try {
            long filterId = Long.parseLong(param);
            SearchRequest searchRequestById = searchRequestManager.getSearchRequestById(filterId);
            searchRequest = Optional.ofNullable(searchRequestById);
        } catch (NumberFormatException e) {
            searchRequest = Optional.empty();
        }
        return searchRequest.isPresent() ? searchRequest : findFilterByName(param, messages);
    }

    /**
     * The name lookup ignores case and must be unique: one match is used, several add an error,
     * and none returns empty without a message.
     */
    private Optional<SearchRequest> findFilterByName(String name, MessageSet messages) {
        Collection<SearchRequest> searchRequests = searchRequestManager.findByNameIgnoreCase(name);
        if (searchRequests.size() == 1) {
            return Optional.ofNullable(searchRequests.iterator().next());
        }
        if (searchRequests.size() > 1) {
            messages.addErrorMessage(moduleDescriptor.getI18nBean().getText("jqlfunc.testplan-requirements.param.multiple-filters", name));
        }
        return Optional.empty();
    }

    /**
     * Result of parseOperand: holds the plan issue or the filter, never both, plus the messages;
     * both stay null when parsing stopped on an error.
     */
    class ParsedOperand {
        Issue issue;
        SearchRequest searchRequest;
        MessageSet messages = new MessageSetImpl();
    }
}
