/*
 * Implements a JQL list function that resolves to issues and takes two to seven positional
 * arguments. Statuses and a Test Plan issue are required; environment, flat flag, to-date, project
 * and saved filter are optional. Both validate and getValues run the same buildArguments chain.
 * That chain fills a FunctionArgumentsResult builder and stops at the first argument that fails,
 * leaving one i18n error message. Once every argument parses, the number of matched requirements
 * is checked against a configured maximum. getValues returns no literals when any error is
 * present; otherwise it refreshes the Test Plan's tests, then asks the requirements service for
 * the literals.
 */
package com.soldara.raven.jqlfunc;

import com.atlassian.jira.JiraDataType;
import com.atlassian.jira.JiraDataTypes;
import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.issue.search.SearchRequest;
import com.atlassian.jira.jql.operand.QueryLiteral;
import com.atlassian.jira.jql.query.QueryCreationContext;
import com.atlassian.jira.plugin.jql.function.JqlFunction;
import com.atlassian.jira.plugin.jql.function.JqlFunctionModuleDescriptor;
import com.atlassian.jira.project.Project;
import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.jira.util.MessageSet;
import com.atlassian.query.clause.TerminalClause;
import com.atlassian.query.operand.FunctionOperand;
import com.soldara.raven.configuration.RavenConfiguration;
import com.soldara.raven.dynamictestplan.DynamicTestPlanService;
import com.soldara.raven.issuetype.RavenIssueType;
import com.soldara.raven.jqlfunc.bean.FunctionArgumentsResult;
import com.soldara.raven.jqlfunc.helper.ArgumentHelper;
import com.soldara.raven.jqlfunc.service.RequirementsJQLService;
import com.soldara.raven.model.TestEnvironment;

import java.util.Collections;
import java.util.EnumSet;
import java.util.List;
import java.util.Optional;

import org.apache.commons.lang3.StringUtils;
import org.jetbrains.annotations.NotNull;
import org.joda.time.DateTime;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class RequirementsWithStatusByTestPlanFunction implements JqlFunction {

    private static final Logger logger = LoggerFactory.getLogger(RequirementsWithStatusByTestPlanFunction.class);
    public static final String FUNC_NAME = "requirementsWithStatusByTestPlan";
    /**
     * These bounds match the ArgumentIndex positions: the two required ones (statuses, test plan)
     * up to all seven, ending with the saved filter.
     */
    private static final int MIN_ARGUMENTS = 2;
    private static final int MAX_ARGUMENTS = 7;

    /**
     * Set by init and read on every error path for its i18n bean, so init must run before validate
     * or getValues can report a failure.
     */
    private volatile JqlFunctionModuleDescriptor moduleDescriptor;
    private final ArgumentHelper argumentHelper;
    private final RequirementsJQLService requirementsJqlService;
    private final RavenConfiguration configuration;
    private final DynamicTestPlanService dynamicTestPlanService;


    public RequirementsWithStatusByTestPlanFunction(ArgumentHelper argumentHelper,
            RequirementsJQLService requirementsJqlService, RavenConfiguration configuration,
            DynamicTestPlanService dynamicTestPlanService) {
        this.argumentHelper = argumentHelper;
        this.requirementsJqlService = requirementsJqlService;
        this.configuration = configuration;
        this.dynamicTestPlanService = dynamicTestPlanService;
    }


    @Override
    public void init(@NotNull JqlFunctionModuleDescriptor moduleDescriptor) {
        this.moduleDescriptor = moduleDescriptor;
    }

    @NotNull
    @Override
    public MessageSet validate(ApplicationUser user, @NotNull FunctionOperand operand,
            @NotNull TerminalClause terminalClause) {
        // Parses every argument, including the requirement count query, and returns only the
        // collected messages; a set with no errors means the clause is valid.
        return buildArguments(operand).getMessageSet();
    }

    /**
     * Runs the parsers in ArgumentIndex order. Each one returns false after adding its error, and
     * the chain returns the built result at that point, so at most one error is reported.
     * parseEnvironment never fails. checkIssueLimit runs last, so the count uses every argument
     * already set on the builder.
     */
    private FunctionArgumentsResult buildArguments(FunctionOperand operand) {
        FunctionArgumentsResult.FunctionArgumentsBuilder builder = new FunctionArgumentsResult().builder();
        List<String> argsList = operand.getArgs();

        // One argument (size 1) or eight (size 8) fails here before any index is read; this guard
        // is what lets parseStatuses and parseTestPlan read indices 0 and 1 without their own size
        // checks.
        boolean hasValidArguments = hasValidArgumentCount(argsList);
        if (!hasValidArguments) {
            builder.addErrorMessage(moduleDescriptor.getI18nBean().getText(
                    "jqlfunc.requirementsWithStatusByTestPlan.bad-num-arguments", operand.getName()));
            return builder.build();
        }

        if (!parseStatuses(builder, argsList)) {
            return builder.build();
        }

        if (!parseTestPlan(builder, argsList)) {
            return builder.build();
        }

        parseEnvironment(builder, argsList);

        if (!parseFlat(builder, argsList)) {
            return builder.build();
        }

        if (!parseToDate(builder, argsList)) {
            return builder.build();
        }

        if (!parseProject(builder, argsList)) {
            return builder.build();
        }

        if (!parseSavedFilter(builder, argsList)) {
            return builder.build();
        }

        if (!checkIssueLimit(operand, builder)) {
            return builder.build();
        }

        return builder.build();
    }

    private boolean hasValidArgumentCount(List<String> argsList) {
        return argsList.size() >= getMinimumNumberOfExpectedArguments()
                && argsList.size() <= getMaximumNumberOfExpectedArguments();
    }

    /**
     * Counts the requirements the arguments parsed so far would match, and fails only when that
     * count is strictly above the configured maximum. A count equal to the limit passes. For
     * example, limit 500 and count 501 adds the error carrying both numbers and logs it.
     */
    private boolean checkIssueLimit(FunctionOperand operand, FunctionArgumentsResult.FunctionArgumentsBuilder builder) {
        Integer requirementsLimit = configuration.getMaxRequirementsLimit();
        Long requirementsCount = requirementsJqlService.countRequirements(operand, builder.build());

        if (requirementsLimit < requirementsCount) {
            builder.addErrorMessage(
                    moduleDescriptor.getI18nBean().getText(
                            "common.jql.requirements.maximum-limit-exceeded", String.valueOf(requirementsCount),
                            String.valueOf(requirementsLimit))
            );
            logger.error(
                    "The JQL contains too many issues ({}). Please refine your filter criteria in order to reduce the amount of issues or ask your administrator to increase the limit in Xray settings (max number of requirements per report or gadget is {})",
                    requirementsCount, requirementsLimit
            );
            return false;
        }

        return true;
    }

    private boolean parseStatuses(FunctionArgumentsResult.FunctionArgumentsBuilder builder, List<String> args) {
        // The statuses text is trimmed and upper-cased before parsing, so the helper always
        // receives an upper-case string.
        String statusesString = args.get(ArgumentIndex.STATUSES.getIndex()).trim().toUpperCase();
        Optional statuses = argumentHelper.parseStatuses(statusesString);

        // An absent result means the text could not be parsed into statuses; a present but empty
        // set gets its own separate message below.
        if (!statuses.isPresent()) {
            builder.addErrorMessage(
                    moduleDescriptor.getI18nBean().getText(
                            "jqlfunc.requirementsWithStatusByTestPlan.status.does-not-exist", statusesString)
            );
            return false;
        }

        if (((EnumSet) statuses.get()).isEmpty()) {
            builder.addErrorMessage(
                    moduleDescriptor.getI18nBean().getText(
                            "jqlfunc.requirementsWithStatusByTestPlan.status-param.empty")
            );
            return false;
        }

        builder.withStatuses((EnumSet) statuses.get());
        return true;
    }

    private boolean parseTestPlan(FunctionArgumentsResult.FunctionArgumentsBuilder builder, List<String> args) {
        // The test plan must be non-blank, must name an existing issue of the Test Plan type, and
        // its filter must pass the dynamic test plan accessibility check; each failure adds a
        // distinct message.
        String testPlan = args.get(ArgumentIndex.TEST_PLAN.getIndex()).trim();
        if (StringUtils.isBlank(testPlan)) {
            builder.addErrorMessage(
                    moduleDescriptor.getI18nBean().getText("jqlfunc.requirementsWithStatusByTestPlan.testplan.required")
            );
            return false;
        }

        Optional<Issue> testPlanIssue = argumentHelper.findIssueByType(testPlan, RavenIssueType.TESTPLAN);
        if (!testPlanIssue.isPresent()) {
            builder.addErrorMessage(
                    moduleDescriptor.getI18nBean().getText(
                            "jqlfunc.requirementsWithStatusByTestPlan.testplan.invalid", testPlan
                    )
            );
            return false;
        }

        if (!dynamicTestPlanService.isFilterAccessible(testPlanIssue.get())) {
            builder.addErrorMessage(
                    moduleDescriptor.getI18nBean().getText(
                            "jqlfunc.requirementsWithStatusByTestPlan.testplan.private-saved-filter", testPlan
                    )
            );
            return false;
        }

        // getValues reads this issue's id whenever no error is present, so reaching this line is
        // what makes that read possible.
        builder.withTestPlan(testPlanIssue.get());
        return true;
    }

    private void parseEnvironment(FunctionArgumentsResult.FunctionArgumentsBuilder builder, List<String> args) {
        // Environment is optional and never adds an error. When it is not supplied, an empty
        // TestEnvironment is set instead, so the result always carries one.
        if (args.size() > ArgumentIndex.ENVIRONMENT.getIndex()) {
            String environment = args.get(ArgumentIndex.ENVIRONMENT.getIndex()).trim();
            builder.withEnvironment(argumentHelper.parseEnvironment(environment));

        } else {
            builder.withEnvironment(TestEnvironment.empty());
        }
    }

    /**
     * A missing or blank flat argument leaves the flag unset; only a non-blank value that
     * parseBoolean rejects is an error. The value is passed on untrimmed.
     */
    private boolean parseFlat(FunctionArgumentsResult.FunctionArgumentsBuilder builder, List<String> args) {
        if (args.size() <= ArgumentIndex.FLAT.getIndex()) {
            return true;
        }

        String flatStr = args.get(ArgumentIndex.FLAT.getIndex());
        if (StringUtils.isBlank(flatStr)) {
            return true;
        }

        Optional<Boolean> flat = argumentHelper.parseBoolean(flatStr);
        if (!flat.isPresent()) {
            builder.addErrorMessage(
                    moduleDescriptor.getI18nBean().getText("jqlfunc.requirementsWithStatusByTestPlan.flat.invalid")
            );
            return false;
        }

        builder.withFlat(flat.get());
        return true;
    }

    private boolean parseToDate(FunctionArgumentsResult.FunctionArgumentsBuilder builder, List<String> args) {
        if (args.size() <= ArgumentIndex.TO_DATE.getIndex()) {
            return true;
        }

        String toDateStr = args.get(ArgumentIndex.TO_DATE.getIndex());
        // A blank date is skipped only when another argument follows it. With a list of 6, a blank
        // at index 4 is skipped; with a list of 5, the same blank goes on to parseDate. The value
        // is not trimmed.
        if (StringUtils.isBlank(toDateStr) && isArgumentPresent(args, ArgumentIndex.TO_DATE)) {
            return true;
        }

        // A value that parseDate rejects adds the invalid-date error and stops the chain.
        Optional<DateTime> toDate = argumentHelper.parseDate(toDateStr);
        if (!toDate.isPresent()) {
            builder.addErrorMessage(
                    moduleDescriptor.getI18nBean().getText("jqlfunc.requirementsWithStatusByTestPlan.to-date.invalid")
            );
            return false;
        }

        builder.withToDate(toDate.get());
        return true;
    }

    private boolean parseProject(FunctionArgumentsResult.FunctionArgumentsBuilder builder, List<String> args) {
        // A missing or blank project key leaves the project unset; a non-blank key that matches no
        // project is an error.
        if (args.size() <= ArgumentIndex.PROJECT.getIndex()) {
            return true;
        }

        String projectKey = args.get(ArgumentIndex.PROJECT.getIndex()).trim();
        if (StringUtils.isBlank(projectKey)) {
            return true;
        }

        Optional<Project> project = argumentHelper.findProject(projectKey);
        if (!project.isPresent()) {
            builder.addErrorMessage(
                    moduleDescriptor.getI18nBean().getText("common.error.project-notfound")
            );
            return false;
        }

        builder.withProject(project.get());
        return true;
    }

    /**
     * Returns true only when at least one argument follows the given position, not merely when
     * that position exists. For index 4, a list of 6 gives true and a list of 5 gives false.
     */
    private boolean isArgumentPresent(List<String> args, ArgumentIndex argumentIndex) {
        return args.size() > argumentIndex.getIndex() + 1;
    }

    private boolean parseSavedFilter(FunctionArgumentsResult.FunctionArgumentsBuilder builder,
            List<String> args) {
        if (args.size() <= ArgumentIndex.SAVED_FILTER.getIndex()) {
            return true;
        }

        String savedFilterName = args.get(ArgumentIndex.SAVED_FILTER.getIndex()).trim();
        if (StringUtils.isBlank(savedFilterName)) {
            return true;
        }

        // The saved filter is stored only when found; a non-blank name with no match adds the
        // not-defined error instead.
        Optional<SearchRequest> savedFilter = argumentHelper.findSavedFilter(savedFilterName);
        savedFilter.ifPresent(builder::withSavedFilter);

        if (!savedFilter.isPresent()) {
            builder.addErrorMessage(moduleDescriptor.getI18nBean().getText("field.savedfilter.notdefined"));
            return false;
        }

        return true;
    }

    @Override
    public boolean isList() {
        return true;
    }


    @Override
    public int getMinimumNumberOfExpectedArguments() {
        return MIN_ARGUMENTS;
    }

    /**
     * This method is private and used only by hasValidArgumentCount.
     */
    private int getMaximumNumberOfExpectedArguments() {
        return MAX_ARGUMENTS;
    }

    @NotNull
    @Override
    public String getFunctionName() {
        return FUNC_NAME;
    }

    @NotNull
    @Override
    public JiraDataType getDataType() {
        return JiraDataTypes.ISSUE;
    }

    @NotNull
    @Override
    public List<QueryLiteral> getValues(@NotNull QueryCreationContext queryCreationContext,
            @NotNull FunctionOperand operand, @NotNull TerminalClause terminalClause) {

        // Arguments are parsed again rather than reused from validate, so the count query runs a
        // second time. Any error yields an empty list.
        FunctionArgumentsResult functionArguments = buildArguments(operand);
        if (functionArguments.getMessageSet().hasAnyErrors()) {
            return Collections.emptyList();
        }

        // The test plan's tests are refreshed by issue id before the literals are built. This
        // needs the test plan that parseTestPlan set, and the error check above guarantees it.
        dynamicTestPlanService.refreshTests(functionArguments.getTestPlan().getId());

        return requirementsJqlService.buildQueryLiterals(operand, functionArguments);
    }

    /**
     * Fixed positions of the arguments in the JQL call. The parsers read by these indices, and
     * MAX_ARGUMENTS equals the number of positions.
     */
    enum ArgumentIndex {
        STATUSES(0),
        TEST_PLAN(1),
        ENVIRONMENT(2),
        FLAT(3),
        TO_DATE(4),
        PROJECT(5),
        SAVED_FILTER(6);

        private final Integer index;

        ArgumentIndex(Integer index) {
            this.index = index;
        }

        public Integer getIndex() {
            return index;
        }
    }

}
