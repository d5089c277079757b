/*
 * Finds test execution issues for a JQL query from a date and an optional saved filter. validate
 * checks that there are one or two arguments, that the first is a date that JqlDateSupport
 * accepts, and that the second names a filter the user can resolve. getValues reads the same
 * arguments again, gets the filter's issue ids, converts the date and passes both to the
 * TestRunDAO query. Each id the query returns becomes a QueryLiteral. init must run before
 * validate, because the error texts come from the module descriptor's i18n bean.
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
import com.soldara.raven.util.JQLUtils;

import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import org.jetbrains.annotations.NotNull;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class TestExecutionsWithCompletedTestRunsSinceFunction implements JqlFunction
{
	private final static String FUNCTION_NAME = "testExecutionsWithCompletedTestRunsSince";
	private final static int MIN_ARGUMENTS = 1;
	private final static int MAX_ARGUMENTS = 2;
	private final Logger logger = LoggerFactory.getLogger(TestExecutionsWithCompletedTestRunsSinceFunction.class);
	/**
	 * Set by init and read only for i18n error texts in validate.
	 */
	private volatile JqlFunctionModuleDescriptor moduleDescriptor;
	private final TestRunDAO testRunDAO;
	private final FilterJQLService filterJQLService;
	private final JqlDateSupport dateSupport;

	public TestExecutionsWithCompletedTestRunsSinceFunction(TestRunDAO testRunDAO, FilterJQLService filterJQLService, JqlDateSupport dateSupport)
	{
		this.testRunDAO = testRunDAO;
		this.filterJQLService = filterJQLService;
		this.dateSupport = dateSupport;
	}

	@Override
	public void init(@NotNull JqlFunctionModuleDescriptor moduleDescriptor)
	{
		this.moduleDescriptor = moduleDescriptor;
	}

	@Override
	public @NotNull MessageSet validate(ApplicationUser applicationUser, @NotNull FunctionOperand functionOperand, @NotNull TerminalClause terminalClause)
	{
		List<String> args = functionOperand.getArgs();

		// Verify number of arguments
		if (args.size() < MIN_ARGUMENTS || args.size() > MAX_ARGUMENTS)
		{
			// With no arguments, or with three such as ("-1d", "F", "x"), the count falls outside
			// 1..2 and validation stops here.
			return JQLUtils.createError(this.moduleDescriptor.getI18nBean().getText("jqlfunc." + FUNCTION_NAME + ".bad-num-arguments"));
		}

		// Verify first argument
		String dateString = args.get(0);
		// A date that is rejected ends validation before any filter lookup, so only the first
		// error found is reported.
		if (!dateSupport.validate(dateString))
		{
			return JQLUtils.createError(this.moduleDescriptor.getI18nBean().getText("jqlfunc." + FUNCTION_NAME + ".bad-date", dateString));
		}

		if (args.size() > 1)
		{
			String filterString = args.get(1);
			// The filter is looked up for the querying user, so one they cannot resolve fails
			// validation.
			if (!filterJQLService.findSearchRequest(applicationUser, filterString).isPresent())
			{
				return JQLUtils.createError(this.moduleDescriptor.getI18nBean().getText("jqlfunc." + FUNCTION_NAME + ".bad-filter", filterString));
			}
		}

		return JQLUtils.successMessage();
	}

	@Override
	public @NotNull List<QueryLiteral> getValues(@NotNull QueryCreationContext queryCreationContext, @NotNull FunctionOperand functionOperand, @NotNull TerminalClause terminalClause)
	{
		List<String> args = functionOperand.getArgs();
		// No argument count check is done here; args.get(0) relies on the minimum of one argument.
		String dateString = args.get(0);
		Set<Long> allowedTestExecutions;

		if (args.size() > 1)
		{
			allowedTestExecutions = filterJQLService.findIssueIdsByFilter(queryCreationContext.getApplicationUser(), args.get(1));
		}
		else
		{
			// With no filter argument an empty set is passed rather than null.
			allowedTestExecutions = new HashSet<>();
		}

		// If convertToDate returns null the DAO is not called and the result is an empty list.
		return Optional.ofNullable(dateSupport.convertToDate(dateString))
					   .map(date -> testRunDAO.findTestExecutionsWithCompletedTestRunsSince(date, allowedTestExecutions))
					   .orElse(Collections.emptySet())
					   .stream()
					   .map(testExecutionId -> new QueryLiteral(functionOperand, testExecutionId))
					   .collect(Collectors.toList());
	}

	@Override
	public boolean isList()
	{
		return true;
	}

	@Override
	public int getMinimumNumberOfExpectedArguments()
	{
		return MIN_ARGUMENTS;
	}

	@Override
	public @NotNull String getFunctionName()
	{
		return FUNCTION_NAME;
	}

	@Override
	public @NotNull JiraDataType getDataType()
	{
		return JiraDataTypes.ISSUE;
	}
}
