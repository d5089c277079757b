/*
 * Jira JQL list function that turns four arguments (project, status, test plan and environment)
 * into issue literals. validate checks the argument count, then checks that the project, status
 * and test plan resolve through ArgumentHelper. getValues resolves the same arguments again and
 * packs them into a FunctionArgumentsResult with flat set to true. It then hands that result to
 * RequirementsJQLService to produce the literals. moduleDescriptor is assigned in init and is read
 * by validate for its i18n messages, so init has to run before validate.
 */
package com.soldara.raven.jqlfunc;

import com.atlassian.jira.JiraDataType;
import com.atlassian.jira.JiraDataTypes;
import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.jql.operand.QueryLiteral;
import com.atlassian.jira.jql.query.QueryCreationContext;
import com.atlassian.jira.plugin.jql.function.JqlFunction;
import com.atlassian.jira.plugin.jql.function.JqlFunctionModuleDescriptor;
import com.atlassian.jira.project.Project;
import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.jira.util.MessageSet;
import com.atlassian.query.clause.TerminalClause;
import com.atlassian.query.operand.FunctionOperand;
import com.soldara.raven.issuetype.RavenIssueType;
import com.soldara.raven.jqlfunc.bean.FunctionArgumentsResult;
import com.soldara.raven.jqlfunc.helper.ArgumentHelper;
import com.soldara.raven.jqlfunc.service.RequirementsJQLService;
import com.soldara.raven.model.TestEnvironment;
import com.soldara.raven.util.JQLUtils;

import java.util.Collections;
import java.util.EnumSet;
import java.util.List;
import java.util.Optional;

import org.apache.commons.lang3.StringUtils;
import org.jetbrains.annotations.NotNull;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ProjectRequirementsByTestPlanStatusFunction implements JqlFunction {

    private static final Logger LOG = LoggerFactory.getLogger(ProjectRequirementsByTestPlanStatusFunction.class);
    public static final String FUNC_NAME = "projectRequirementsByTestPlanStatus";

    /**
     * Treated as an exact count: validate rejects any other size, and
     * getMinimumNumberOfExpectedArguments reports this same value.
     */
    private static final int EXPECTED_ARGS = 4;

    /**
     * Each constant's ordinal is the position of its argument (PROJECT 0, STATUS 1, TEST_PLAN 2,
     * ENVIRONMENT 3). Reordering the constants changes which argument each lookup reads.
     */
    private enum Argument {
        PROJECT,
        STATUS,
        TEST_PLAN,
        ENVIRONMENT
    }

    /**
     * Declared volatile so that the value written in init is visible to threads that later call
     * validate.
     */
    private volatile JqlFunctionModuleDescriptor moduleDescriptor;
    private final ArgumentHelper argumentHelper;
    private final RequirementsJQLService requirementsJQLService;

    public ProjectRequirementsByTestPlanStatusFunction(ArgumentHelper argumentHelper,
                                                       RequirementsJQLService requirementsJQLService) {
        this.argumentHelper = argumentHelper;
        this.requirementsJQLService = requirementsJQLService;
    }

    @Override
    public void init(@NotNull JqlFunctionModuleDescriptor jqlFunctionModuleDescriptor) {
        this.moduleDescriptor = jqlFunctionModuleDescriptor;
    }

    @NotNull
    @Override
    public MessageSet validate(ApplicationUser applicationUser, @NotNull FunctionOperand functionOperand, @NotNull TerminalClause terminalClause) {
        List<String> args = functionOperand.getArgs();

        // Checks stop at the first failure, so at most one error is returned. The environment
        // argument is never checked here.
        if (args.size() != EXPECTED_ARGS) {
            return JQLUtils.createError(moduleDescriptor.getI18nBean().getText("jqlfunc.project-testplan-requirements.bad-num-arguments", FUNC_NAME));
        }

        String projectStr = args.get(Argument.PROJECT.ordinal());
        if (!argumentHelper.findProject(projectStr).isPresent()) {
            return JQLUtils.createError(moduleDescriptor.getI18nBean().getText("jqlfunc.project-testplan-requirements.project.does-not-exist", projectStr));
        }

        String statusesStr = args.get(Argument.STATUS.ordinal());
        if (!argumentHelper.findStatus(statusesStr).isPresent()) {
            return JQLUtils.createError(moduleDescriptor.getI18nBean().getText("jqlfunc.project-testplan-requirements.status.does-not-exist", statusesStr));
        }

        String executionStr = args.get(Argument.TEST_PLAN.ordinal());
        if (!argumentHelper.findIssueOfType(executionStr, RavenIssueType.TESTPLAN).isPresent()) {
            return JQLUtils.createError(moduleDescriptor.getI18nBean().getText("jqlfunc.project-testplan-requirements.testplan.invalid", executionStr));
        }

        return JQLUtils.successMessage();
    }

    @NotNull
    @Override
    public List<QueryLiteral> getValues(@NotNull QueryCreationContext queryContext, @NotNull FunctionOperand operand, @NotNull TerminalClause terminalClause) {
        // getValues does not depend on validate having run. It resolves every argument itself and
        // returns an empty list when any lookup fails.
        List<String> args = operand.getArgs();

        String projectStr = args.get(Argument.PROJECT.ordinal());
        Optional<Project> optProject = argumentHelper.findProject(projectStr);
        String statusesStr = args.get(Argument.STATUS.ordinal());
        Optional<? extends EnumSet> optStatuses = argumentHelper.parseStatuses(statusesStr);
        String executionStr = args.get(Argument.TEST_PLAN.ordinal());
        Optional<Issue> optTestPlan = argumentHelper.findIssueOfType(executionStr, RavenIssueType.TESTPLAN);

        if (!optProject.isPresent() || !optStatuses.isPresent() || !optTestPlan.isPresent()) {
            LOG.error("Tried to getValues with invalid arguments");
            return Collections.emptyList();
        }

        // A null or empty environment becomes TestEnvironment.none(). Any other value goes to
        // TestEnvironment.of untrimmed.
        String environmentStr = args.get(Argument.ENVIRONMENT.ordinal());
        TestEnvironment environment = StringUtils.isEmpty(environmentStr) ? TestEnvironment.none() :
                TestEnvironment.of(environmentStr);

        // flat is always true for this function, whereas RequirementsFunction reads it from an
        // argument.
        final FunctionArgumentsResult params = new FunctionArgumentsResult()
                .toBuilder()
                .withEnvironment(environment)
                .withFlat(true)
                .withProject(optProject.get())
                .withTestPlan(optTestPlan.get())
                .withStatuses(optStatuses.get())
                .build();

        return requirementsJQLService.buildQueryLiterals(operand, params);
    }

    @Override
    public boolean isList() {
        // true tells Jira the function yields several values, so it can be used with list
        // operators such as in.
        return true;
    }

    @Override
    public int getMinimumNumberOfExpectedArguments() {
        return EXPECTED_ARGS;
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
}
