/*
 * Answers a JQL list function that returns the IDs of Test issues whose test type belongs to the
 * steps kind and whose manual steps count is 0, optionally narrowed to one saved filter named by a
 * single argument. Both validate and getValues parse the operand through resolveOperand into a
 * SearchState. getValues then picks one of two chains of lookups. Each chain resolves the test
 * type field, the steps count field and the Test issue type in that order, and stops with an empty
 * set at the first one missing. It then builds and runs a JQL search as the query context user.
 * Error texts come from the module descriptor, so init must have run before any message is built.
 */
package com.soldara.raven.jqlfunc;

import com.atlassian.jira.JiraDataType;
import com.atlassian.jira.JiraDataTypes;
import com.atlassian.jira.issue.fields.CustomField;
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
import com.atlassian.jira.web.bean.PagerFilter;
import com.atlassian.query.clause.TerminalClause;
import com.atlassian.query.operand.FunctionOperand;
import com.soldara.raven.customfield.CustomFieldKey;
import com.soldara.raven.issuetype.RavenIssueType;
import com.soldara.raven.jqlfunc.helper.ArgumentHelper;
import com.soldara.raven.model.customtesttype.CustomTestTypeKind;
import com.soldara.raven.service.RavenIssueTypeService;
import com.soldara.raven.service.customtesttype.CustomTestTypeManager;
import com.soldara.raven.util.CustomFieldUtil;
import com.soldara.wrapper.IssueSearcher;

import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import org.jetbrains.annotations.NotNull;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ManualTestsWithoutStepsFunction implements JqlFunction {

    private static final Logger LOG = LoggerFactory.getLogger(ManualTestsWithoutStepsFunction.class);
    private static final String FUNCTION_NAME = "manualTestsWithoutSteps";

    /**
     * Set only by init and read by every message helper; it is null until then, so building a
     * message earlier would throw a NullPointerException.
     */
    private volatile JqlFunctionModuleDescriptor moduleDescriptor;

    private final RavenIssueTypeService issueTypeService;
    private final IssueSearcher issueSearcher;
    private final ArgumentHelper argumentHelper;
    private final CustomTestTypeManager customTestTypeManager;

    public ManualTestsWithoutStepsFunction(RavenIssueTypeService issueTypeService,
                                           IssueSearcher issueSearcher,
                                           SearchRequestManager searchRequestManager,
                                           ArgumentHelper argumentHelper,
                                           CustomTestTypeManager customTestTypeManager) {
        this.issueTypeService = issueTypeService;
        this.issueSearcher = issueSearcher;
        this.argumentHelper = argumentHelper;
        this.customTestTypeManager = customTestTypeManager;
    }

    @Override
    public void init(@NotNull JqlFunctionModuleDescriptor moduleDescriptor) {
        this.moduleDescriptor = moduleDescriptor;
    }

    @Override
    public boolean isList() {
        return true;
    }

    @NotNull
    @Override
    public JiraDataType getDataType() {
        return JiraDataTypes.ISSUE;
    }

    @NotNull
    @Override
    public String getFunctionName() {
        return FUNCTION_NAME;
    }

    @Override
    public int getMinimumNumberOfExpectedArguments() {
        // Zero arguments are allowed here because the argument is optional; the upper limit of one
        // is enforced in resolveOperand, not by the framework.
        return 0;
    }

    /**
     * Turns the raw arguments into a SearchState: more than one argument gives a count error, none
     * clears useFilter, and one is trimmed and looked up as a saved filter name. For example,
     * manualTestsWithoutSteps(" Sprint ") with two saved filters named Sprint gives the
     * more-than-one-filter error and leaves filter null.
     */
    private SearchState resolveOperand(final FunctionOperand operand) {

        SearchState searchState = new SearchState();

        List<String> functionArguments = operand.getArgs();

        // Checked first so that a call with two or more arguments never reaches the filter lookup.
        if (functionArguments.size() > 1) {
            searchState.messages.addErrorMessage(badArgumentCountMessage(operand));
            return searchState;
        }

        if (functionArguments.isEmpty()) {
            // SearchState starts with useFilter true, so the no-argument case must clear it
            // explicitly to choose the unfiltered search.
            searchState.useFilter = false;
            return searchState;
        }

        String searchArg = functionArguments.get(0).trim();

        List<SearchRequest> srList = argumentHelper.findSavedFilters(searchArg);
        // Only an exact single match is accepted; zero or several matches each add an error and
        // leave filter null.
        if (srList.size() == 1) {
            searchState.filter = srList.get(0);
        } else if (srList.size() == 0) {
            searchState.messages.addErrorMessage(filterNotFoundMessage(searchArg));
        } else {
            searchState.messages.addErrorMessage(moreThanOneFilterMessage(searchArg));
        }

        return searchState;
    }

    @NotNull
    @Override
    public MessageSet validate(ApplicationUser user, @NotNull FunctionOperand operand, @NotNull TerminalClause terminalClause) {

        // The resolved state is thrown away here, so getValues resolves the operand again and the
        // saved filter lookup runs once per call of each method.
        SearchState state = resolveOperand(operand);

        return state.messages;
    }

    @NotNull
    @Override
    public List<QueryLiteral> getValues(@NotNull QueryCreationContext queryCreationContext,
                                        @NotNull FunctionOperand operand,
                                        @NotNull TerminalClause terminalClause) {

        LOG.debug("Fetching all manual Test issues without steps...");

        SearchState state = resolveOperand(operand);

        // This guard matters because an error from the filter lookup leaves useFilter true with a
        // null filter; without it, findEmptyTestsInFilter would receive that null.
        if (state.messages.hasAnyErrors()) {
            return Collections.emptyList();
        }

        Set<Long> issueIds;
        if (state.useFilter) {
            issueIds = findEmptyTestsInFilter(state.filter, queryCreationContext);
        } else {
            issueIds = findEmptyTests(queryCreationContext);
        }

        LOG.debug("Manual Test issues without steps retrieved.");
        // Each Long ID becomes one literal; the IDs come from a HashSet, so their order is
        // unspecified.
        return issueIds.stream().map(l -> new QueryLiteral(operand, l)).collect(Collectors.toList());
    }

    private Set<Long> findEmptyTestsInFilter(SearchRequest filter, QueryCreationContext creationContext) {
        // First link of the filtered chain, resolving the test type field that the query matches
        // against the steps kind.
        Optional<CustomField> customFieldOption = CustomFieldUtil.getCustomFieldSafe(CustomFieldKey.TEST_TYPE);

        if (!customFieldOption.isPresent()) {
            LOG.debug(invalidCustomFieldMessage(CustomFieldKey.TEST_TYPE));
            return Collections.emptySet();
        }
        // The isPresent check above means get() here cannot fail; map only forwards the field to
        // the next step of the chain.
        return customFieldOption.map(customField -> findEmptyTestsInFilterByTestType(customField, filter, creationContext)).get();
    }

    private Set<Long> findEmptyTestsInFilterByTestType(CustomField customField, SearchRequest filter, QueryCreationContext creationContext) {
        Optional<CustomField> customFieldOption = CustomFieldUtil.getCustomFieldSafe(CustomFieldKey.MANUAL_TEST_STEPS_COUNT);

        if (!customFieldOption.isPresent()) {
            LOG.debug(invalidCustomFieldMessage(CustomFieldKey.MANUAL_TEST_STEPS_COUNT));
            return Collections.emptySet();
        }
        return customFieldOption.map(stepCountField -> findEmptyTestsInFilterByStepsCount(customField, stepCountField, filter, creationContext)).get();
    }

    private Set<Long> findEmptyTestsInFilterByStepsCount(CustomField customField, CustomField stepCountField, SearchRequest filter, QueryCreationContext creationContext) {
        // Last lookup of the chain; without the Test issue type the query cannot be built, so the
        // result is an empty set rather than an error message.
        Optional<IssueType> issueTypeOp = issueTypeService.safeGetIssueType(RavenIssueType.TEST);
        if (!issueTypeOp.isPresent()) {
            LOG.debug(invalidIssueTypeMessage());
            return Collections.emptySet();
        }
        return issueTypeOp.map(issueType -> searchEmptyTestsInFilter(customField, stepCountField, issueType,
                filter, creationContext)).get();
    }

    private Set<Long> searchEmptyTestsInFilter(CustomField customField,
                                               CustomField stepCountField,
                                               IssueType issueType,
                                               SearchRequest filter,
                                               QueryCreationContext creationContext) {

        // The testTypesOfKind call is placed inside the query as a nested JQL function, so the
        // options for the steps kind are worked out when the search runs, not in this class.
        JqlQueryBuilder builder = JqlQueryBuilder.newBuilder();

        // saved filter = <filterId> AND issueType = "<issueType>" AND cf[id] in testTypesOfKind(STEPS_TESTTYPE_KIND) AND "Manual Test Steps Count" = 0
        builder.where().savedFilter().eq().number(filter.getId()).and()
                .issueType().eq().string(issueType.getId()).and()
                .customField(customField.getIdAsLong()).in().function("testTypesOfKind", CustomTestTypeKind.STEPS.getValue()).and()
                .customField(stepCountField.getIdAsLong()).eq(0L).buildQuery();

        // The unlimited pager returns every match rather than one page, and the IDs are copied
        // into a HashSet so duplicates collapse. A SearchException is only logged at debug level,
        // so a failed search looks the same to the caller as no matches.
        try {
            return new HashSet<>(issueSearcher.searchIssueIds(builder.buildQuery(),
                    creationContext.getApplicationUser(), PagerFilter.getUnlimitedFilter()));
        } catch (SearchException e) {
            LOG.debug("Problem when searching for Empty Manual Tests", e);
            return Collections.emptySet();
        }
    }

    /**
     * Unfiltered counterpart of findEmptyTestsInFilter, with the same three lookups in the same
     * order and the same empty-set result when any is missing.
     */
    private Set<Long> findEmptyTests(QueryCreationContext creationContext) {
        Optional<CustomField> customFieldOption = CustomFieldUtil.getCustomFieldSafe(CustomFieldKey.TEST_TYPE);
        if (!customFieldOption.isPresent()) {
            LOG.debug(invalidCustomFieldMessage(CustomFieldKey.TEST_TYPE));
            return Collections.emptySet();
        }
        return customFieldOption.map(cf -> findEmptyTestsByTestType(cf, creationContext)).get();
    }

    private Set<Long> findEmptyTestsByTestType(CustomField customField, QueryCreationContext creationContext) {
        Optional<CustomField> customFieldOption = CustomFieldUtil.getCustomFieldSafe(CustomFieldKey.MANUAL_TEST_STEPS_COUNT);
        if (!customFieldOption.isPresent()) {
            LOG.debug(invalidCustomFieldMessage(CustomFieldKey.MANUAL_TEST_STEPS_COUNT));
            return Collections.emptySet();
        }
        return customFieldOption.map(stepCount -> findEmptyTestsByStepsCount(customField, stepCount, creationContext)).get();
    }

    private Set<Long> findEmptyTestsByStepsCount(CustomField customField, CustomField stepCount, QueryCreationContext creationContext) {
        Optional<IssueType> issueTypeOp = issueTypeService.safeGetIssueType(RavenIssueType.TEST);
        if (!issueTypeOp.isPresent()) {
            LOG.debug(invalidIssueTypeMessage());
            return Collections.emptySet();
        }
        return issueTypeOp.map(issueType -> searchEmptyTests(customField, stepCount, issueType, creationContext)).get();
    }

    /**
     * Same query as searchEmptyTestsInFilter minus the saved filter clause, so it searches every
     * issue the context user can see.
     */
    private Set<Long> searchEmptyTests(CustomField customField, CustomField stepsCountField, IssueType issueType, QueryCreationContext creationContext) {
        JqlQueryBuilder builder = JqlQueryBuilder.newBuilder();
        //        issueType = "<issueType>" AND cf[id] in testTypesOfKind(STEPS_TESTTYPE_KIND) AND "Manual Test Steps Count" = 0
        builder.where().issueType().eq().string(issueType.getId()).and()
                .customField(customField.getIdAsLong()).in().function("testTypesOfKind", CustomTestTypeKind.STEPS.getValue()).and()
                .customField(stepsCountField.getIdAsLong()).eq(0L).buildQuery();
        try {
            return new HashSet<>(issueSearcher.searchIssueIds(builder.buildQuery(),
                    creationContext.getApplicationUser(), PagerFilter.getUnlimitedFilter()));
        } catch (SearchException e) {
            LOG.debug("Problem when searching for Empty Manual Tests", e);
            return Collections.emptySet();
        }
    }

    /**
     * The operand name is passed in so the message can name the function as the user typed it.
     */
    private String badArgumentCountMessage(FunctionOperand operand) {
        return moduleDescriptor.getI18nBean().getText("jqlfunc.manualTestsWithoutSteps.bad-num-arguments", operand.getName());
    }

    private String moreThanOneFilterMessage(String filtername) {
        return moduleDescriptor.getI18nBean().getText("jqlfunc.manualTestsWithoutSteps.more-than-one-filter-same-name", filtername);
    }

    private String filterNotFoundMessage(String filterName) {
        return moduleDescriptor.getI18nBean().getText("jqlfunc.manualTestsWithoutSteps.filter-doesnt-exist", filterName);
    }

    private String invalidIssueTypeMessage() {
        // reuses the import execution results message
        return moduleDescriptor.getI18nBean().getText("raven.import-exec-results.invalid-issue-type", RavenIssueType.TEST.getName());
    }

    /**
     * The key's name is used only for the message text; these messages go to the debug log, not to
     * the user.
     */
    private String invalidCustomFieldMessage(CustomFieldKey customFieldKey) {
        return moduleDescriptor.getI18nBean().getText("raven.import-exec-results.invalid-custom-field", customFieldKey.getName());
    }

    /**
     * Holds the outcome of resolveOperand; filter is set only when exactly one saved filter
     * matched, and messages collects every error found.
     */
    class SearchState {
        MessageSet messages = new MessageSetImpl();
        SearchRequest filter;
        /**
         * Defaults to true, so the filtered path is assumed unless resolveOperand sees no
         * arguments.
         */
        boolean useFilter = true;
    }
}
