/*
 * Jira JQL list function that takes one to seven positional arguments: statuses first, then an
 * optional project, version, environment, flat flag, to-date and saved filter. buildParameters
 * parses them in that order into a FunctionArgumentsBuilder. It stops at the first step that fails
 * and returns the result with its error message. validate returns only those errors, while
 * getValues reruns buildParameters for the querying user and passes the result to
 * RequirementsJQLService. Parse order matters because the version lookup reads the project the
 * builder already holds.
 */
package com.soldara.raven.jqlfunc;

import com.atlassian.jira.JiraDataType;
import com.atlassian.jira.JiraDataTypes;
import com.atlassian.jira.issue.search.SearchRequest;
import com.atlassian.jira.jql.operand.QueryLiteral;
import com.atlassian.jira.jql.query.QueryCreationContext;
import com.atlassian.jira.permission.ProjectPermissions;
import com.atlassian.jira.plugin.jql.function.JqlFunction;
import com.atlassian.jira.plugin.jql.function.JqlFunctionModuleDescriptor;
import com.atlassian.jira.project.Project;
import com.atlassian.jira.project.version.Version;
import com.atlassian.jira.security.PermissionManager;
import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.jira.util.MessageSet;
import com.atlassian.query.clause.TerminalClause;
import com.atlassian.query.operand.FunctionOperand;
import com.soldara.raven.jqlfunc.bean.FunctionArgumentsResult;
import com.soldara.raven.jqlfunc.bean.FunctionArgumentsResult.FunctionArgumentsBuilder;
import com.soldara.raven.jqlfunc.helper.ArgumentHelper;
import com.soldara.raven.jqlfunc.service.RequirementsJQLService;
import com.soldara.raven.model.TestEnvironment;

import java.util.Collection;
import java.util.Collections;
import java.util.EnumSet;
import java.util.List;
import java.util.Optional;

import org.apache.commons.lang3.StringUtils;
import org.jetbrains.annotations.NotNull;
import org.joda.time.DateTime;
import org.springframework.util.CollectionUtils;

public class RequirementsFunction implements JqlFunction {
    public static final String FUNC_NAME = "requirements";

    private static final int MIN_ARGS = 1;
    /**
     * With MIN_ARGS this bounds the argument count: zero or eight arguments fail
     * hasValidArgumentCount.
     */
    private static final int MAX_ARGS = 7;
    private final ArgumentHelper argumentHelper;
    private final PermissionManager permissionManager;
    private final RequirementsJQLService requirementsJQLService;
    /**
     * index is the argument's position in the operand's list, and each parse step reads args at
     * that index. Changing an index moves which argument feeds which field.
     */
    enum RequirementsArgument {

        STATUSES(0),
        PROJECT(1),
        VERSION(2),
        ENVIRONMENT(3),
        FLAT(4),
        TO_DATE(5),
        SAVED_FILTER(6);

        private final Integer index;

        RequirementsArgument(Integer index) {
            this.index = index;
        }

        public Integer getIndex() {
            return index;
        }

    }

    /**
     * volatile so that the descriptor written in init is visible to the threads that call validate
     * and getValues.
     */
    private volatile JqlFunctionModuleDescriptor moduleDescriptor;

    public RequirementsFunction(ArgumentHelper argumentHelper, PermissionManager permissionManager, RequirementsJQLService requirementsJQLService) {
        this.argumentHelper = argumentHelper;
        this.permissionManager = permissionManager;
        this.requirementsJQLService = requirementsJQLService;
    }

    /**
     * functionOperand.args:
     *
     * <status> [,<project> [,<version1> [,<environmentName> [,<flat> [,<toDate> [,savedFilterId]]]]]]
     */

    @Override
    public void init(@NotNull JqlFunctionModuleDescriptor jqlFunctionModuleDescriptor) {
        this.moduleDescriptor = jqlFunctionModuleDescriptor;
    }

    @NotNull
    @Override
    public MessageSet validate(ApplicationUser user, @NotNull FunctionOperand operand, @NotNull TerminalClause terminalClause) {
        // Runs the full parse, including project, permission and version lookups, and keeps only
        // the errors.
        return buildParameters(user, operand).getErrors();
    }

    private FunctionArgumentsResult buildParameters(ApplicationUser user, FunctionOperand operand) {
        // The builder collects both parsed values and error messages, and build() returns them
        // together in one result.
        FunctionArgumentsBuilder builder = new FunctionArgumentsResult().toBuilder();

        List<String> args = operand.getArgs();

        if (!hasValidArgumentCount(args)) {
            builder.addError(moduleDescriptor.getI18nBean().getText("jqlfunc.requirements.bad-num-arguments", operand.getName()));
            return builder.build();
        }

        if (!parseStatuses(builder, args)) {
            return builder.build();
        }

        if (!parseProject(builder, args, user)) {
            return builder.build();
        }

        if (!parseVersion(builder, args)) {
            return builder.build();
        }

        // Environment parsing cannot fail, so no early return follows it.
        parseEnvironment(builder, args);

        if(!parseFlat(builder, args)) {
            return builder.build();
        }

        if(!parseToDate(builder, args)) {
            return builder.build();
        }

        if(!parseSavedFilter(builder, args)) {
            return builder.build();
        }

        return builder.build();
    }

    private boolean hasValidArgumentCount(List<String> args) {
        return args.size() >= getMinimumNumberOfExpectedArguments() && args.size() <= getMaximumNumberOfExpectedArguments();
    }

    private boolean parseStatuses(FunctionArgumentsBuilder builder, List<String> args) {
        // Trimmed and upper-cased before parsing, so " pass " and "PASS" are treated alike. The
        // error message shows the upper-cased text.
        String statusIdStr = args.get(RequirementsArgument.STATUSES.getIndex()).trim().toUpperCase();
        Optional<? extends EnumSet> optStatuses = argumentHelper.parseStatuses(statusIdStr);
        if (!optStatuses.isPresent()) {
            builder.addError(moduleDescriptor.getI18nBean().getText("jqlfunc.requirements.status.does-not-exist", statusIdStr));
            return false;
        } else if (optStatuses.get().isEmpty()) {
            builder.addError(moduleDescriptor.getI18nBean().getText("jqlfunc.requirements.status-param.empty"));
            return false;
        }
        builder.withStatuses(optStatuses.get());
        return true;
    }

    private boolean parseProject(FunctionArgumentsBuilder builder, List<String> args, ApplicationUser user) {

        // A missing or blank project argument leaves the project unset and is not an error.
        if (args.size() <= RequirementsArgument.PROJECT.getIndex()) {
            return true;
        }

        String projectKeyOrIdOrName = args.get(RequirementsArgument.PROJECT.getIndex()).trim();

        if (StringUtils.isBlank(projectKeyOrIdOrName)) {
            return true;
        }

        Optional<Project> optProject = argumentHelper.findProject(projectKeyOrIdOrName);
        // A project the user may not browse gets the same does-not-exist message as a project that
        // is missing.
        if (!optProject.isPresent() || !permissionManager.hasPermission(ProjectPermissions.BROWSE_PROJECTS, optProject.get(), user)) {
            builder.addError(moduleDescriptor.getI18nBean().getText("jqlfunc.requirements.project.does-not-exist", projectKeyOrIdOrName));
            return false;
        }

        builder.withProject(optProject.get());
        return true;
    }

    private boolean parseVersion(FunctionArgumentsBuilder builder, List<String> args) {
        if (args.size() <= RequirementsArgument.VERSION.getIndex()) {
            return true;
        }

        String versionKeyOrIdOrName = args.get(RequirementsArgument.VERSION.getIndex()).trim();

        if (StringUtils.isBlank(versionKeyOrIdOrName)) {
            return true;
        }

        // Builds an interim result only to read the project. With a project, the version is looked
        // up within it. If there is no project, or the project has no such version, findVersions
        // is tried across all versions.
        Collection<Version> versions = Optional.ofNullable(builder.build().getProject()).flatMap(p -> argumentHelper.findVersion(versionKeyOrIdOrName, p))
                .<Collection<Version>>map(Collections::singleton).orElseGet(() -> argumentHelper.findVersions(versionKeyOrIdOrName));
        if (CollectionUtils.isEmpty(versions)) {
            builder.addError(moduleDescriptor.getI18nBean().getText("jqlfunc.requirements.version.invalid"));
            return false;
        }

        // If several versions match, findAny keeps just one of them.
        builder.withVersion(versions.stream().findAny().get());

        return true;
    }

    private void parseEnvironment(FunctionArgumentsBuilder builder, List<String> args) {

        // When present, the argument is trimmed and passed on even if it is blank. When absent,
        // the environment is none().
        if (args.size() > RequirementsArgument.ENVIRONMENT.getIndex()) {
            String environmentStr = args.get(RequirementsArgument.ENVIRONMENT.getIndex()).trim();
            builder.withEnvironment(argumentHelper.getEnvironment(environmentStr));
        } else {
            builder.withEnvironment(TestEnvironment.none());
        }
    }

    private boolean parseFlat(FunctionArgumentsBuilder builder, List<String> args) {
        if (args.size() <= RequirementsArgument.FLAT.getIndex()) {
            return true;
        }

        // The text is not trimmed before the blank check, so parseBoolean receives it as typed.
        String flatStr = args.get(RequirementsArgument.FLAT.getIndex());

        if (StringUtils.isBlank(flatStr)) {
            return true;
        }

        Optional<Boolean> optFlat = argumentHelper.parseBoolean(flatStr);
        if(!optFlat.isPresent()) {
            builder.addError(moduleDescriptor.getI18nBean().getText("jqlfunc.requirements.flat.invalid"));
            return false;
        }
        builder.withFlat(optFlat.get());

        return true;
    }

    private boolean parseToDate(FunctionArgumentsBuilder builder, List<String> args) {
        if (args.size() <= RequirementsArgument.TO_DATE.getIndex()) {
            return true;
        }

        String toDateStr = args.get(RequirementsArgument.TO_DATE.getIndex());

        // A blank to-date is skipped only when a saved-filter argument follows it. As the last
        // argument (six in all), a blank value still goes to parseDate and must pass its check.
        if (StringUtils.isBlank(toDateStr) && hasArgumentAfter(args, RequirementsArgument.TO_DATE)) {
            return true;
        }

        Optional<DateTime> optToDate = argumentHelper.parseDate(toDateStr);
        if (!optToDate.isPresent()) {
            builder.addError(moduleDescriptor.getI18nBean().getText("jqlfunc.requirements.to-date.invalid"));
            return false;
        }

        builder.withToDate(optToDate.get());

        return true;
    }

    private boolean hasArgumentAfter(List<String> args, RequirementsArgument requirementsArgument) {
        // For TO_DATE (index 5), this is true only when there are at least seven arguments.
        return args.size() > requirementsArgument.getIndex() + 1;
    }

    private boolean parseSavedFilter(FunctionArgumentsBuilder builder, List<String> args) {
        if (args.size() <= RequirementsArgument.SAVED_FILTER.getIndex()) {
            return true;
        }

        // There is no blank check here, so a blank saved-filter argument still goes to
        // findSavedFilter.
        String savedFilterKeyOrIdOrName = args.get(RequirementsArgument.SAVED_FILTER.getIndex()).trim();

        Optional<SearchRequest> optSavedFilter = argumentHelper.findSavedFilter(savedFilterKeyOrIdOrName);
        if (!optSavedFilter.isPresent()) {
            builder.addError(moduleDescriptor.getI18nBean().getText("jqlfunc.requirements.saved-filter.does-not-exist", savedFilterKeyOrIdOrName));
        }
        optSavedFilter.ifPresent(builder::withSavedFilter);

        return optSavedFilter.isPresent();
    }
    @Override
    public boolean isList() {
        return true;
    }

    @Override
    public int getMinimumNumberOfExpectedArguments() {
        return MIN_ARGS;
    }

    /**
     * A private bound used only by hasValidArgumentCount; it is not part of the JqlFunction
     * contract.
     */
    private int getMaximumNumberOfExpectedArguments(){return MAX_ARGS;}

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
    public List<QueryLiteral> getValues(@NotNull QueryCreationContext queryCreationContext, @NotNull FunctionOperand functionOperand, @NotNull TerminalClause terminalClause) {
        FunctionArgumentsResult params = buildParameters(queryCreationContext.getApplicationUser(), functionOperand);
        // Argument errors give an empty list silently; they surface to the user only through
        // validate.
        if (params.getErrors().hasAnyErrors()) {
            return Collections.emptyList();
        }

        return requirementsJQLService.buildQueryLiterals(functionOperand, params);
    }
}
