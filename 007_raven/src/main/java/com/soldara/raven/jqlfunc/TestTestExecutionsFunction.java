/*
 * Implements the testTestExecutions JQL function. The first argument names a test (numeric id or
 * key) or a saved filter (id or case-insensitive name), an optional second argument lists test run
 * statuses separated by |, and the result is the ids of test executions that hold runs of those
 * tests. parseOperand resolves and checks both arguments, and validate returns its messages.
 * getValues parses again and turns the source into a list of test ids: either the single test or
 * the tests the filter yields for the user. It then asks TestRunDAO for the distinct execution
 * ids, in pages of PAGE_SIZE test ids when the DAO requires partitioning.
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
import com.atlassian.query.clause.TerminalClause;
import com.atlassian.query.operand.FunctionOperand;
import com.google.common.collect.Iterables;
import com.soldara.raven.dao.TestRunDAO;
import com.soldara.raven.dao.query.TestRunQuery;
import com.soldara.raven.issuetype.RavenIssueType;
import com.soldara.raven.service.RavenIssueTypeService;
import com.soldara.raven.statuses.TestRunStatus;
import com.soldara.raven.statuses.TestStatusManager;
import com.soldara.raven.util.UserUtil;
import com.soldara.wrapper.IssueSearcher;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.commons.collections.CollectionUtils;
import org.jetbrains.annotations.NotNull;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 *
 * <p>
 * Function for use in JQL queries to find test executions for a given test. Uses the <code>in</code> & <code>not in
 * </code> operators. Can have an optional parameter for test run statuses, if there is no parameter then all test run
 * statuses are taken into account.
 * </p>
 * <p>
 * Examples:
 * <ul>
 * <li><code>test in testTestExecutions("XRA-35")</code>
 * <li><code>test in testTestExecutions("something", "TODO")</code>
 * <li><code>test in testTestExecutions("something", "EXECUTING|EXECUTED")</code>
 * </ul>
 */
public class TestTestExecutionsFunction implements JqlFunction
{	
	private static final Logger logger = LoggerFactory.getLogger(TestTestExecutionsFunction.class);
	public static final String FUNC_NAME = "testTestExecutions";
	/**
	 * Largest number of test ids sent in one DAO query when partitioning is needed; for example,
	 * 2500 ids run as pages of 1000, 1000 and 500.
	 */
	private static final int PAGE_SIZE = 1000;

	/**
	 * Set by init and read by parseOperand to build localized messages; volatile so the value is
	 * visible across threads.
	 */
	private volatile JqlFunctionModuleDescriptor moduleDescriptor;

	private final IssueManager issueManager;
	private final SearchRequestManager searchRequestManager;
	private final RavenIssueTypeService issueTypeService;
	private final TestStatusManager testStatusManager;
	private final IssueSearcher issueSearcher;
	private final TestRunDAO testRunDao;

	public TestTestExecutionsFunction(IssueManager issueManager, SearchRequestManager searchRequestManager, RavenIssueTypeService issueTypeService, TestStatusManager testStatusManager, IssueSearcher issueSearcher, TestRunDAO testRunDao)
	{
		this.issueManager = issueManager;
		this.searchRequestManager = searchRequestManager;
		this.issueTypeService = issueTypeService;
		this.testStatusManager = testStatusManager;
		this.issueSearcher = issueSearcher;
		this.testRunDao = testRunDao;
	}

	public void init(@NotNull JqlFunctionModuleDescriptor moduleDescriptor)
	{
		this.moduleDescriptor = moduleDescriptor;
	}

	/**
	 * Translates the {@link FunctionOperand operand} into a {@link com.soldara.raven.jqlfunc.TestTestExecutionsFunction.TestExecutionsResolution resolution}
	 */
	private TestExecutionsResolution parseOperand(FunctionOperand operand) {
		// Errors in the test argument return at once, but status errors do not, so every unknown
		// status name is reported. issue and searchRequest are set before the status argument is
		// read, so a resolution can carry them together with status errors.
		TestExecutionsResolution resolution = new TestExecutionsResolution();

		// Get parameters
		List<String> args = operand.getArgs();
		// Accepts one or two arguments: the test or filter, then the optional statuses.
		if (args.size() < 1 || args.size() > 2) {
			resolution.messages.addErrorMessage(moduleDescriptor.getI18nBean().getText("jqlfunc.testTestExecutions.bad-num-arguments", operand.getName()));
			return resolution;
		}

		String testParam = args.get(0).trim();

		// Check if test param is empty
		if (testParam.isEmpty()) {
			resolution.messages.addErrorMessage(moduleDescriptor.getI18nBean().getText("jqlfunc.testTestExecutions.test-param.empty"));
			return resolution;
		}

		// Validate test param
		// Maybe it's a valid id
		Issue test = null;
		try {
			long testId = Long.parseLong(testParam);
			test = issueManager.getIssueObject(testId);
		} catch (NumberFormatException ignored) {
			// Maybe we have the key
			test = issueManager.getIssueObject(testParam);
		}

		SearchRequest searchRequest = null;
		// A numeric input that is not an issue id is tried only as a filter id, not as a filter
		// name.
		if (test == null) {
			try {
				searchRequest = searchRequestManager.getSearchRequestById(Long.parseLong(testParam));
			} catch (NumberFormatException ignored) {
				// Maybe it's a search request name
				List<SearchRequest> filters = this.searchRequestManager.findByNameIgnoreCase(testParam);

				if (filters.size() == 1) {
					searchRequest = filters.get(0);
				} else if (filters.size() > 1) {
					resolution.messages.addErrorMessage(moduleDescriptor.getI18nBean().getText("jqlfunc.testTestExecutions.test-param.multiple-filters", testParam));
					return resolution;
				}
			}
		}

		if (test == null && searchRequest == null) {
			resolution.messages.addErrorMessage(moduleDescriptor.getI18nBean().getText("jqlfunc.testTestExecutions.test.invalid", testParam));
			return resolution;
		}

		// Filters are not type-checked here; searchTestIds later narrows them to issues of the
		// test type.
		if (test != null && issueTypeService.getIssueTypeDef(test.getIssueType()) != RavenIssueType.TEST) {
			resolution.messages.addErrorMessage(moduleDescriptor.getI18nBean().getText("jqlfunc.testTestExecutions.test.not-a-test", testParam));
			return resolution;
		}

		resolution.issue = test;
		resolution.searchRequest = searchRequest;

		// Get status parameter if it exists
		if (args.size() > 1) {
			// The value is upper-cased so status names match regardless of case; for example,
			// "executing | executed" becomes EXECUTING and EXECUTED after the split and trim.
			String statusParam = args.get(1).trim().toUpperCase();
			if (statusParam.isEmpty()) {
				resolution.messages.addErrorMessage(moduleDescriptor.getI18nBean().getText("jqlfunc.testTestExecutions.status-param.empty"));
				return resolution;
			}

			// The pipe is escaped because split takes a regular expression, and a bare | would
			// match the empty string and split between every character.
			for (String status : statusParam.split("\\|")) {
				TestRunStatus testRunStatus = testStatusManager.getTestRunStatusByName(status.trim());

				if (testRunStatus == null) {
					// The message shows the token as it was before trimming.
					resolution.messages.addErrorMessage(moduleDescriptor.getI18nBean().getText("jqlfunc.testTestExecutions.status.does-not-exist", status));
				} else {
					resolution.statusIds.add(testRunStatus.getId());
				}
			}
		}

		return resolution;
	}

	@NotNull
	public MessageSet validate(ApplicationUser user, @NotNull FunctionOperand operand, @NotNull TerminalClause terminalClause)
	{

		// Validation and value resolution both go through parseOperand, so they apply the same
		// rules.
		TestExecutionsResolution resolution = parseOperand(operand);

		return resolution.messages;
	}

	/**
	 * Compare a value with the query literals from this function.
	 *
	 * @param queryCreationContext An object contains context (current user and category) for query creation
	 * @param operand The function operand, can contain any number of arguments. Use {@link FunctionOperand#getArgs()} to get
	 *            the arguments list
	 * @param terminalClause The {@link com.atlassian.query.clause.TerminalClause} containing the
	 *            {@link com.atlassian.jira.jql.query.QueryCreationContext context} the {@link com.atlassian.query.operand.FunctionOperand operand} and
	 *            the {@link com.atlassian.query.operator.Operator operator}.
	 * @return a list containing 0 or more {@link com.atlassian.jira.jql.operand.QueryLiteral} objects, cannot be null
	 */

	@NotNull
	public List<QueryLiteral> getValues(@NotNull QueryCreationContext queryCreationContext, @NotNull FunctionOperand operand, @NotNull TerminalClause terminalClause)
	{
		// The operand is parsed again rather than reused from validate, and any error yields no
		// values. A null or empty list of test ids short-circuits to an empty result, so the DAO
		// is never queried without test ids.
		final TestExecutionsResolution resolution = parseOperand(operand);

		if (resolution.messages.hasAnyErrors())
		{
			return Collections.emptyList();
		}

		//retrieve test execution ids of the provided test
		return Optional.ofNullable(resolveTestIds(resolution, getUser(queryCreationContext)))
				.filter(CollectionUtils::isNotEmpty)
				.map(testIds -> toQueryLiterals(testIds, resolution.statusIds, operand))
				.orElseGet(Collections::emptyList);
	}

	/**
	 * Each distinct test execution id becomes one literal tied to the operand.
	 */
	private List<QueryLiteral> toQueryLiterals(List<Long> testIds, List<Integer> statusIds, FunctionOperand operand) {
		return findTestExecutionIds(testIds, statusIds)
				.stream()
				.map(testExecId -> new QueryLiteral(operand, testExecId))
				.collect(Collectors.toList());
	}

	/**
	 * A resolved test takes precedence: its id becomes a one-element list, and because orElseGet
	 * is lazy the filter branch is not evaluated.
	 */
	private List<Long> resolveTestIds(TestExecutionsResolution resolution, ApplicationUser user) {
		return Optional.ofNullable(resolution.issue)
				.map(Issue::getId)
				.map(Collections::singletonList)
				.orElseGet(() -> getSearchRequestTestIds(resolution, user));
	}

	private List<Long> getSearchRequestTestIds(TestExecutionsResolution resolution, ApplicationUser user) {
		// With neither a test nor a filter resolved, this gives an empty list.
		return Optional.ofNullable(resolution.searchRequest)
				.map(searchRequest -> getRequestIssueIds(searchRequest, user))
				.orElseGet(Collections::emptyList);
	}

	private List<Long> getRequestIssueIds(SearchRequest searchRequest, ApplicationUser user) {
		// If the test issue type cannot be found, the empty Optional from safeGetIssueType makes
		// the filter yield no tests.
		return issueTypeService.safeGetIssueType(RavenIssueType.TEST)
				.map(test -> searchTestIds(searchRequest, test, user))
				.orElseGet(Collections::emptyList);
	}

	private List<Long> searchTestIds(SearchRequest searchRequest, IssueType test, ApplicationUser user) {
		JqlQueryBuilder builder = JqlQueryBuilder.newBuilder();
		// Builds savedFilter = filter id AND issuetype = test type id, which keeps only the tests
		// from the filter.
		builder.where().savedFilter()
				.eq().number(searchRequest.getId())
				.and().issueType().eq().string(test.getId());
		try {
			// The ids are copied into a new list; a SearchException is logged and treated as no
			// tests.
			return new ArrayList<>(issueSearcher.searchIssueIds(builder.buildQuery(), user));
		} catch (SearchException e) {
			logger.error("Error applying search filter", e);
			return Collections.emptyList();
		}
	}

	private Set<Long> findTestExecutionIds(List<Long> testIds, List<Integer> statusIds) {
		// Status ids are widened from Integer to Long for TestRunQuery; when no status argument
		// was given, this list is empty.
		List<Long> statuses = statusIds.stream().map(Integer::longValue).collect(Collectors.toList());
		// The DAO decides whether the list of test ids must be split into pages.
		if (testRunDao.needsPartitioning()) {
			return findTestExecutionIdsPartitioned(testIds, statuses);
		}
		return queryTestExecutionIds(testIds, statuses);
	}

	private Set<Long> findTestExecutionIdsPartitioned(List<Long> testIds, List<Long> statusIds) {
		HashSet<Long> results = new HashSet<>();
		// Each page is queried separately and the results are merged into a HashSet, so an
		// execution found in two pages appears only once.
		Iterables.partition(testIds, PAGE_SIZE)
				.forEach(pageOfTestIds -> results.addAll(
						queryTestExecutionIds(pageOfTestIds, statusIds)));
		return results;
	}

	private Set<Long> queryTestExecutionIds(List<Long> testIds, List<Long> statusIds) {
		// Selects the distinct testExecId values of the runs that match the given tests and
		// statuses.
		TestRunQuery query = new TestRunQuery()
				.testIds(testIds)
				.statusIds(statusIds)
				.selectColumn("testExecId")
				.distinct(true);
		return testRunDao.findTestExecutionIds(query.build());
	}

	private ApplicationUser getUser(QueryCreationContext queryCreationContext) {
		// Falls back to the logged-in user from UserUtil when the query context has no user.
		return Optional.ofNullable(queryCreationContext.getApplicationUser())
				.orElseGet(UserUtil::getLoggedInUser);
	}

	@Override
	public boolean isList() {
		return true;
	}

	@Override
	public int getMinimumNumberOfExpectedArguments() {
		return 1;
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

	/**
	 * Output of parseOperand; statusIds keeps the order of the status argument and stays empty
	 * when no status argument was given.
	 */
	class TestExecutionsResolution {
		SearchRequest searchRequest;
		Issue issue;
		List<Integer> statusIds = new ArrayList<>();
		MessageSet messages = new MessageSetImpl();
	}
}
