package com.soldara.raven.jqlfunc;

import com.atlassian.jira.JiraDataType;
import com.atlassian.jira.JiraDataTypes;
import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.issue.IssueConstant;
import com.atlassian.jira.issue.IssueManager;
import com.atlassian.jira.issue.search.SearchRequest;
import com.atlassian.jira.issue.search.SearchRequestManager;
import com.atlassian.jira.jql.builder.JqlQueryBuilder;
import com.atlassian.jira.jql.operand.QueryLiteral;
import com.atlassian.jira.jql.query.QueryCreationContext;
import com.atlassian.jira.plugin.jql.function.JqlFunction;
import com.atlassian.jira.plugin.jql.function.JqlFunctionModuleDescriptor;
import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.jira.user.util.UserManager;
import com.atlassian.jira.util.MessageSet;
import com.atlassian.jira.util.MessageSetImpl;
import com.atlassian.query.Query;
import com.atlassian.query.clause.TerminalClause;
import com.atlassian.query.operand.FunctionOperand;
import com.soldara.raven.dao.TestRunDAO;
import com.soldara.raven.issuetype.RavenIssueType;
import com.soldara.raven.jqlfunc.helper.ArgumentHelper;
import com.soldara.raven.service.RavenIssueTypeService;
import com.soldara.raven.statuses.TestRunStatus;
import com.soldara.raven.statuses.TestStatusManager;
import com.soldara.raven.util.spliterators.StreamUtils;
import com.soldara.wrapper.IssueSearcher;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javax.annotation.Nonnull;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang3.BooleanUtils;
import org.apache.commons.lang3.StringUtils;
import org.joda.time.DateTime;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * JQL Function for jql <code>testExecutionTests(testExecKey)</code> interpreter
 *
 */
public class TestExecutionTestsFunction implements JqlFunction
{
	private static final Logger logger = LoggerFactory.getLogger(TestExecutionTestsFunction.class);
	public static final String FUNC_NAME = "testExecutionTests";
	private static final String DATE_OPERATOR_PATTERN = "^(<=|>=|=<|=>|=|<|>)";
	// module descriptor from plugin.xml file, set by init (see below)
	private volatile JqlFunctionModuleDescriptor moduleDescriptor;
	private static final int BATCH_SIZE = 1000;
	private static final String NULL_MARKER = "__NULL__";

	/* Services and Dependencies (constructor injection)*/
	private final IssueSearcher issueSearcher;
	private final ArgumentHelper argumentHelper;
	private final IssueManager issueManager;
	private final RavenIssueTypeService issueTypeService;
	private final TestStatusManager testStatusManager;
	private final SearchRequestManager searchRequestManager;
	private final UserManager userManager;
	private final TestRunDAO testRunDAO;

	/**
	 * Default Constructor (value for each param is automatically filled with a dependency injection)
	 */
	public TestExecutionTestsFunction(IssueSearcher issueSearcher, ArgumentHelper argumentHelper, IssueManager issueManager, RavenIssueTypeService issueTypeService, TestStatusManager testStatusManager, SearchRequestManager searchRequestManager, UserManager userManager, TestRunDAO testRunDAO) {
		this.issueSearcher = issueSearcher;
		this.argumentHelper = argumentHelper;
		this.issueManager = issueManager;
		this.issueTypeService = issueTypeService;
		this.testStatusManager = testStatusManager;
		this.searchRequestManager = searchRequestManager;
		this.userManager = userManager;
		this.testRunDAO = testRunDAO;
	}

	/**
	 * Called by JIRA with the module descriptor of this function
	 */
	public void init(JqlFunctionModuleDescriptor moduleDescriptor)
	{
		this.moduleDescriptor = moduleDescriptor;
	}

	private boolean isTestExecution(Issue issue)
	{
		RavenIssueType issueTypeDef = issueTypeService.getIssueTypeDef(issue.getIssueType());
		return issueTypeDef == RavenIssueType.TESTEXECUTION || issueTypeDef == RavenIssueType.SUBTASKTESTEXECUTION;
	}

	/**
	 * Builds the parameters from up to nine positional arguments: target, status, assignee,
	 * defects flag, executed-by, comments flag, evidences flag, start date and finish date. Errors
	 * pile up in params.messages instead of being thrown, so validate and getValues share the same
	 * outcome.
	 */
	private TestExecutionParams parseOperand(FunctionOperand operand)
	{
		final TestExecutionParams params = new TestExecutionParams();
		final List<String> args = operand.getArgs();

		// Check number of parameters
		if (args.size() < 1 || args.size() > 9)
		{
			params.messages.addErrorMessage(this.moduleDescriptor.getI18nBean().getText("jqlfunc.testexecution-tests.bad-num-arguments", operand.getName()));
			return params;
		}

		String args0 = args.get(0).trim();
		//
		// first parameter of args is a Test Execution key or id, or a saved filter id or name.

		if (args0.isEmpty())
		{
			params.messages.addErrorMessage(this.moduleDescriptor.getI18nBean().getText("jqlfunc.testexecution-tests.testexecution-param.empty"));
			return params;
		}

		// The first argument is tried as a numeric issue id, then as an issue key. A match is kept
		// only if it is a Test Execution or a sub-task Test Execution.
		Issue testExecObj = null;
		try
		{
			final long executionId = Long.parseLong(args0);
			final Issue issueObject = this.issueManager.getIssueObject(executionId);

			// Let's validate if issue is of type test execution
			if (issueObject != null && isTestExecution(issueObject))
			{

				testExecObj = issueObject;
			}

		}
		catch (NumberFormatException e)
		{
			// Try to find the issue with a given key
			final Issue issueObject = this.issueManager.getIssueObject(args0);
			// Let's validate if issue is of type test execution
			if (issueObject != null && isTestExecution(issueObject))
			{
				testExecObj = issueObject;
			}
		}

		SearchRequest searchRequest = null;
		// First Parameter is either not a valid TE key or not a valid TE id.
		// Let's try to find a saved filter that matches this parameter
		if (testExecObj == null)
		{
			try
			{
				long filterId = Long.parseLong(args0);
				searchRequest = searchRequestManager.getSearchRequestById(filterId);
			}
			// this means someone must have passed the filter as a name value in the saved filter
			catch (NumberFormatException e)
			{
				// Get a saved filter from its name
				final List<SearchRequest> searchRequests = searchRequestManager.findByNameIgnoreCase(args0);
				// A name match ignores case. An ambiguous name is an error, while zero matches
				// falls through to the invalid-target error below.
				if (searchRequests.size() == 1)
				{
					searchRequest = searchRequests.get(0);
				}
				else if (searchRequests.size() > 1)
				{

					// More than one filter "matches" this name.
					params.messages.addErrorMessage(this.moduleDescriptor.getI18nBean().getText("jqlfunc.testexecution-tests.testexecution-param.multiple-filters", args0));
					return params;
				}
			}
		}
		if (testExecObj == null && searchRequest == null)
		{
			params.messages.addErrorMessage(this.moduleDescriptor.getI18nBean().getText("jqlfunc.testexecution-tests.testexecution.invalid", args0));
			return params;
		}
		else
		{
			// Lets check at least that if the user provided a TE it is really a TE and not some other
			// issue type.
			if (testExecObj != null)
			{
				// testExecObj is only ever set after isTestExecution passed, so this check agrees
				// with that earlier one.
				if (issueTypeService.getIssueTypeDef(testExecObj.getIssueType()) != RavenIssueType.TESTEXECUTION && issueTypeService.getIssueTypeDef(testExecObj.getIssueType()) != RavenIssueType.SUBTASKTESTEXECUTION)
				{
					params.messages.addErrorMessage(this.moduleDescriptor.getI18nBean().getText("jqlfunc.testexecution-tests.testexecution.not-a-testexecution", args0));
					return params;
				}
			}

			// Only one of testExecution and filter is non-null here. collectTestRunIds prefers
			// testExecution when it is set.
			params.testExecution = testExecObj;
			params.filter = searchRequest;
		}

		// Now let's process status value of the Test Run entity
		if (args.size() > 1)
		{
			// Statuses are upper-cased before lookup, so "pass|Fail" is looked up as "PASS" and
			// "FAIL". An unknown name adds an error, but known ids are still collected.
			String status = args.get(1).trim().toUpperCase();
			if (!status.isEmpty())
			{
				// args[1] may contain multiple status values, so split by '|' character
				final String[] statusValues = status.split("\\|");
				for (String statusValue : statusValues)
				{
					final TestRunStatus executionStatus = testStatusManager.getStatusByName(statusValue.trim());
					if (executionStatus != null)
					{
						params.statusIds.add((long) executionStatus.getId());
					}
					else
					{
						// An invalid status value was input
						params.messages.addErrorMessage(this.moduleDescriptor.getI18nBean().getText("jqlfunc.testexecution-tests.status.does-not-exist", statusValue.trim()));
					}
				}
			}
		}

		// Now let's check if the test run assignee (user name) was passed and process it.
		if (args.size() > 2)
		{

			final String assigneeKeyValue = args.get(2).trim();
			// The marker is passed on as-is instead of a user key, so the DAO receives the literal
			// "__NULL__" value.
			if (assigneeKeyValue.equals(NULL_MARKER))
			{
				params.assigneeKey = NULL_MARKER;
			}
			else
			{
				final ApplicationUser assigneeKeyApplicationUser = userManager.getUserByName(assigneeKeyValue);

				// A blank assignee becomes an empty key. A non-blank name with no matching user
				// stops parsing at once, so the remaining arguments are not read.
				if (assigneeKeyValue != null && assigneeKeyValue.length() > 0 && assigneeKeyApplicationUser == null)
				{
					params.messages.addErrorMessage(this.moduleDescriptor.getI18nBean().getText("jqlfunc.testExecWithTestRunsAssignedToUser.user.invalid", assigneeKeyValue));
					return params;
				}
				if (assigneeKeyValue != null && assigneeKeyValue.length() == 0)
				{
					params.assigneeKey = "";
				}
				else
				{
					params.assigneeKey = assigneeKeyApplicationUser.getKey();
				}
			}

		}

		// Add filter by defects
		if (args.size() > 3)
		{
			// Only an exact "true" after trimming sets the flag. The field defaults to false, so
			// "false" leaves it unchanged.
			if (args.get(3).trim().equals("true"))
			{
				params.withDefects = true;
			}
			else if (!args.get(3).equals("false"))
			{
				params.messages.addErrorMessage(this.moduleDescriptor.getI18nBean().getText("jqlfunc.defects-flag.wrongflag", args.get(3).trim()));
			}
		}

		// Add filter by executedBy
		if (args.size() > 4)
		{

			final String executedByValue = args.get(4).trim();
			final ApplicationUser executedByApplicationUser = userManager.getUserByName(executedByValue);

			// An unknown executed-by user records an error but parsing continues. A blank value
			// leaves executedByKey null.
			if (executedByValue != null && executedByValue.length() > 0 && executedByApplicationUser == null)
			{
				params.messages.addErrorMessage(this.moduleDescriptor.getI18nBean().getText("jqlfunc.testExecutionTests.executedby-user.invalid", executedByValue));
			}

			if (executedByApplicationUser != null)
			{
				params.executedByKey = executedByApplicationUser.getKey();
			}
		}

		// Add a filter by test run comments
		if (args.size() > 5)
		{
			// A blank value leaves withComments null, which is different from an explicit false.
			if (args.get(5).trim().equals("true"))
			{
				params.withComments = true;
			}
			else if (args.get(5).trim().equals("false"))
			{
				params.withComments = false;
			}
			else if (!args.get(5).trim().isEmpty())
			{
				params.messages.addErrorMessage(this.moduleDescriptor.getI18nBean().getText("jqlfunc.comments-flag.wrongflag", args.get(5).trim()));
			}
		}

		// Add a filter by test run evidences
		if (args.size() > 6)
		{
			// Same three-way rule as comments: "true", "false", or null when blank.
			if (args.get(6).trim().equals("true"))
			{
				params.withEvidences = true;
			}
			else if (args.get(6).trim().equals("false"))
			{
				params.withEvidences = false;
			}
			else if (!args.get(6).trim().isEmpty())
			{
				params.messages.addErrorMessage(this.moduleDescriptor.getI18nBean().getText("jqlfunc.evidences-flag.wrongflag", args.get(6).trim()));
			}
		}

		if (args.size() > 7)
		{
			String startDateRaw = args.get(7).trim();

			// An optional leading operator such as ">=" or "=<" is captured. It is an empty string
			// when absent, so ">=2020-01-01" gives operator ">=" and the date text "2020-01-01".
			Matcher matcherStartDate = Pattern.compile(DATE_OPERATOR_PATTERN).matcher(startDateRaw);
			params.startOperator = matcherStartDate.find() ? matcherStartDate.group(0) : "";

			// Only the first operator is removed before date parsing. A blank value or a date that
			// does not parse gives an error.
			String startDateSplit = startDateRaw.replaceFirst(DATE_OPERATOR_PATTERN, "");
			Optional<DateTime> startDate = argumentHelper.parseDate(startDateSplit);
			if (StringUtils.isBlank(startDateRaw) || !startDate.isPresent())
			{
				params.messages.addErrorMessage(this.moduleDescriptor.getI18nBean().getText("jqlfunc.start-date.invalid"));
			}
			else
			{
				params.startDate = startDate.get().toDate();
			}
		}

		if (args.size() > 8)
		{
			String finishDateRaw = args.get(8).trim();

			// The finish date follows the same operator and date rules as the start date.
			Matcher matcherFinishDate = Pattern.compile(DATE_OPERATOR_PATTERN).matcher(finishDateRaw);
			params.finishOperator = matcherFinishDate.find() ? matcherFinishDate.group(0) : "";

			String finishDateSplit = finishDateRaw.replaceFirst(DATE_OPERATOR_PATTERN, "");
			Optional<DateTime> finishDate = argumentHelper.parseDate(finishDateSplit);
			if (StringUtils.isBlank(finishDateRaw) || !finishDate.isPresent())
			{
				params.messages.addErrorMessage(this.moduleDescriptor.getI18nBean().getText("jqlfunc.finish-date.invalid"));
			}
			else
			{
				params.finishDate = finishDate.get().toDate();
			}
		}

		return params;
	}

	/**
	 * Validates the function arguments. Delegates to <code>parseOperand</code>
	 */
	public MessageSet validate(ApplicationUser user, FunctionOperand operand, TerminalClause clause)
	{
		// Parsing runs again in getValues, so lookups of users, issues and filters happen once for
		// each call.
		return parseOperand(operand).messages;
	}

	/**
	 * Resolves the ids of the matching Test issues
	 */
	@Nonnull
	public List<QueryLiteral> getValues(@Nonnull QueryCreationContext context, @Nonnull FunctionOperand operand, @Nonnull TerminalClause clause)
	{

		final TestExecutionParams params = parseOperand(operand);

		// first of all check message list size
		if (params.messages.hasAnyErrors())
		{
			return Collections.emptyList();
		}

		logger.debug("    ~^~^~^~^ #### Started executing TestExecutionTests JQL ...");
		final long startTime = System.nanoTime();

		final Set<Long> validIssueIds = collectTestRunIds(context.getApplicationUser(), params);

		// Each Test issue id becomes one literal.
		final List<QueryLiteral> values = validIssueIds.stream().map((Long e) -> new QueryLiteral(operand, e)).collect(Collectors.toList());
		logger.debug("     ~^~^~^~^ #### Finished executing TestExecutionTest JQL function. Elapsed Time: {}", TimeUnit.NANOSECONDS.toMillis(System.nanoTime() - startTime));
		return values;
	}

	private Set<Long> collectTestRunIds(ApplicationUser user, TestExecutionParams params)
	{
		final Set<Long> testIds;

		if (params.testExecution != null)
		{
			// withDefects is never null here because of its field default, but it is converted
			// null-safely. Other flags may be passed as null.
			testIds = testRunDAO.findTestIdsByTestExecutions(Collections.singleton(params.testExecution.getId()), params.statusIds, params.assigneeKey, BooleanUtils.toBooleanDefaultIfNull(params.withDefects, false), params.executedByKey, params.withComments, params.withEvidences, params.startDate, params.startOperator, params.finishDate, params.finishOperator);
		}
		else
		{
			testIds = searchIssueIdsByFilter(user, params);
		}

		return filterTestIssues(testIds);

	}

	private Set<Long> searchIssueIdsByFilter(ApplicationUser user, TestExecutionParams params)
	{
		// Only reached when no Test Execution was resolved, so a null filter yields no Tests.
		if (params.filter == null)
		{
			return Collections.emptySet();
		}
		// Only Test Execution types that exist on this instance are kept. If neither exists, the
		// type clause receives an empty set.
		final Set<String> issueTypeIds = Stream.of(issueTypeService.safeGetIssueType(RavenIssueType.TESTEXECUTION), issueTypeService.safeGetIssueType(RavenIssueType.SUBTASKTESTEXECUTION)).filter(Optional::isPresent).map(Optional::get).map(IssueConstant::getId).collect(Collectors.toSet());

		final JqlQueryBuilder queryBuilder = JqlQueryBuilder.newBuilder();
		// The query is "filter = <id> AND issuetype in (...)", run as the calling user, so that
		// user's permissions limit which executions count.
		queryBuilder.where().savedFilter().eq().number(params.filter.getId()).and().issueType().in().strings(issueTypeIds);
		final Query query = queryBuilder.buildQuery();

		try
		{
			final boolean isWithDefects = BooleanUtils.toBooleanDefaultIfNull(params.withDefects, false);
			final Set<Long> filteredTestExecutions = new HashSet<>(issueSearcher.searchIssueIds(query, user));
			return testRunDAO.findTestIdsByTestExecutions(filteredTestExecutions, params.statusIds, params.assigneeKey, isWithDefects, params.executedByKey, params.withComments, params.withEvidences, params.startDate, params.startOperator, params.finishDate, params.finishOperator);
		}
		catch (Exception ex)
		{
			logger.error("Error applying search filter", ex);
			return Collections.emptySet();
		}
	}

	/**
	 * Loads ids in batches of 1000 to limit the size of each lookup. Only ids of existing, created
	 * issues of type Test are kept, so ids of deleted issues drop out.
	 */
	private Set<Long> filterTestIssues(Set<Long> testRunIds)
	{
		if (CollectionUtils.isEmpty(testRunIds))
		{
			return Collections.emptySet();
		}
		return StreamUtils.partition(testRunIds.stream(), BATCH_SIZE).flatMap(ids -> issueManager.getIssueObjects(ids).stream())
				.filter(Objects::nonNull).filter(Issue::isCreated).filter(issue -> issueTypeService.isIssueOfType(issue, RavenIssueType.TEST)).map(Issue::getId).collect(Collectors.toSet());
	}

	public boolean isList()
	{
		return true;
	}

	public int getMinimumNumberOfExpectedArguments()
	{
		return 1;
	}

	public String getFunctionName()
	{
		return FUNC_NAME;
	}

	public JiraDataType getDataType()
	{
		return JiraDataTypes.ISSUE;
	}

	// Utility Class
	class TestExecutionParams
	{
		// Any incoming arguments to the JQL function will be populated
		// to the object of this class
		SearchRequest filter; // optional (field may be null)
		/**
		 * At most one of filter and testExecution is set after a successful parse.
		 */
		Issue testExecution; // optional (field may be null)

		// Valid status ids, given separated by '|'.
		List<Long> statusIds = new ArrayList<>();

		// Messages, warnings or errors are stored here
		MessageSet messages = new MessageSetImpl();

		// test run assignee key, from the third parameter of the JQL Function
		String assigneeKey;

		// Filter by defects
		Boolean withDefects = false;

		// executed-by user key, from the fifth parameter of the JQL Function
		String executedByKey;

		//Add comments
		Boolean withComments;

		//Add evidences
		Boolean withEvidences;

		//Add startDate
		Date startDate;
		/**
		 * Holds the operator prefix of the date argument, or "" when there is none. It is null
		 * when the argument is absent.
		 */
		String startOperator;

		//Add finishDate
		Date finishDate;
		String finishOperator;
	}

}
