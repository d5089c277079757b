/*
 * Implements testPlansWithCompletedTestRunsSince, which returns the ids of test plans linked from
 * test executions completed since a JQL date, optionally limited to issues matched by a named
 * filter. validate checks the argument count, the date and that the filter can be found for the
 * user. getValues relies on those checks: it goes from the date to completed test execution ids,
 * then to linked test plan ids, then intersects these with the filter's results.
 */
package com.soldara.raven.jqlfunc;

import com.atlassian.jira.JiraDataType;
import com.atlassian.jira.JiraDataTypes;
import com.atlassian.jira.jql.operand.QueryLiteral;
import com.atlassian.jira.jql.query.QueryCreationContext;
import com.atlassian.jira.jql.util.JqlDateSupport;
import com.atlassian.jira.plugin.jql.function.JqlFunction;
import com.atlassian.jira.plugin.jql.function.JqlFunctionModuleDescriptor;
import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.jira.util.MessageSet;
import com.atlassian.query.clause.TerminalClause;
import com.atlassian.query.operand.FunctionOperand;
import com.soldara.raven.dao.TestRunDAO;
import com.soldara.raven.jqlfunc.service.FilterJQLService;
import com.soldara.raven.service.RavenIssueLinkManager;
import com.soldara.raven.service.RavenIssueLinkType;
import com.soldara.raven.util.JQLUtils;

import java.util.Collections;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import org.jetbrains.annotations.NotNull;

public class TestPlansWithCompletedTestRunsSinceFunction implements JqlFunction {

    private static final String FUNCTION_NAME = "testPlansWithCompletedTestRunsSince";

    private static final int MIN_ARG_COUNT = 1;
    private static final int MAX_ARG_COUNT = 2;

    /**
     * Assigned in init and read in validate for error texts, so init must run before validate.
     */
    private volatile JqlFunctionModuleDescriptor moduleDescriptor;

    private final TestRunDAO testRunDao;
    private final FilterJQLService filterJqlService;
    private final JqlDateSupport jqlDateSupport;
    private final RavenIssueLinkManager issueLinkManager;

    public TestPlansWithCompletedTestRunsSinceFunction(TestRunDAO testRunDao, FilterJQLService filterJqlService, JqlDateSupport jqlDateSupport, RavenIssueLinkManager issueLinkManager) {
        this.testRunDao = testRunDao;
        this.filterJqlService = filterJqlService;
        this.jqlDateSupport = jqlDateSupport;
        this.issueLinkManager = issueLinkManager;
    }

    @Override
    public void init(@NotNull final JqlFunctionModuleDescriptor moduleDescriptor) {
        this.moduleDescriptor = moduleDescriptor;
    }

    @Override
    @NotNull
    public MessageSet validate(final ApplicationUser applicationUser,
                               @NotNull final FunctionOperand operand,
                               @NotNull final TerminalClause clause) {
        final List<String> args = operand.getArgs();
        // Accepts one or two arguments: the date, then an optional filter name.
        if (args.size() < MIN_ARG_COUNT || args.size() > MAX_ARG_COUNT) {
            return JQLUtils.createError(moduleDescriptor.getI18nBean().getText("jqlfunc.testPlansWithCompletedTestRunsSince.bad-num-arguments"));
        }

        final String dateString = args.get(0);
        // The date is checked by Jira's JQL date support, and the rejected text is passed into the
        // error message.
        if (!jqlDateSupport.validate(dateString)) {
            return JQLUtils.createError(moduleDescriptor.getI18nBean().getText("jqlfunc.testPlansWithCompletedTestRunsSince.bad-date", dateString));
        }

        if (args.size() > 1) {
            String filterName = args.get(1);
            // The filter is looked up for the validating user, so a filter that this user cannot
            // find is reported as an error.
            if (!filterJqlService.findSearchRequest(applicationUser, filterName).isPresent()) {
                return JQLUtils.createError(moduleDescriptor.getI18nBean().getText("jqlfunc.testPlansWithCompletedTestRunsSince.bad-filter", filterName));
            }
        }

        return JQLUtils.successMessage();
    }

    @Override
    @NotNull
    public List<QueryLiteral> getValues(@NotNull final QueryCreationContext queryCreationContext,
                                        @NotNull final FunctionOperand operand,
                                        @NotNull final TerminalClause clause) {
        // There is no count check here. The code relies on validate having accepted the arguments,
        // since args.get(0) needs at least one.
        List<String> args = operand.getArgs();

        final String dateString = args.get(0);
        // A date that converts to null yields an empty execution set instead of an exception,
        // which in turn leads to no test plans.
        final Set<Long> testRunsWithCompletedDate = Optional.ofNullable(jqlDateSupport.convertToDate(dateString))
                .map(date -> testRunDao.findTestExecutionIdsCompletedSince(date))
                .orElse(Collections.emptySet());
        // Maps completed test executions to the test plans they link to outward via
        // TESTEXECUTION_TESTPLAN, using the link manager's unarchived lookup. The result is a Set,
        // so a plan reached from several executions appears once.
        final Set<Long> testPlansWithCompletedDate = issueLinkManager.uncheckGetOutwardUnarchivedIssueIdLinks(testRunsWithCompletedDate, RavenIssueLinkType.TESTEXECUTION_TESTPLAN);

        if (args.size() > 1) {
            final String filter = args.get(1);
            // Here the filter runs for the query context's user. Only plans present in both sets
            // become literals.
            Set<Long> filteredTestPlans = filterJqlService.findIssueIdsByFilter(queryCreationContext.getApplicationUser(), filter);
            return testPlansWithCompletedDate.stream()
                    .filter(filteredTestPlans::contains)
                    .map(issueId -> new QueryLiteral(operand, issueId))
                    .collect(Collectors.toList());
        } else {
            return testPlansWithCompletedDate.stream()
                    .map(issueId -> new QueryLiteral(operand, issueId))
                    .collect(Collectors.toList());
        }
    }

    @Override
    public boolean isList() {
        return true;
    }

    @Override
    public int getMinimumNumberOfExpectedArguments() {
        return MIN_ARG_COUNT;
    }

    @NotNull
    @Override
    public String getFunctionName() {
        return FUNCTION_NAME;
    }

    @NotNull
    @Override
    public JiraDataType getDataType() {
        return JiraDataTypes.ISSUE;
    }
}
