/*
 * Implements the testSetTests JQL function. One argument names a test set (by numeric id or key)
 * or a saved filter (by id or case-insensitive name), and the function returns the target ids of
 * those test sets' TESTSET_TEST outward links. parseOperand only performs lookups and records no
 * errors, while validate checks the argument count, emptiness, filter ambiguity and issue type
 * itself. getValues parses again and collects link targets. For a filter, the filter is first
 * narrowed to test-set issues, and then the links of each of them are gathered.
 */
package com.soldara.raven.jqlfunc;

import com.atlassian.jira.JiraDataType;
import com.atlassian.jira.JiraDataTypes;
import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.issue.IssueManager;
import com.atlassian.jira.issue.MutableIssue;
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
import com.google.common.collect.Lists;
import com.soldara.raven.issuetype.RavenIssueType;
import com.soldara.raven.model.RavenIssueLink;
import com.soldara.raven.repository.IssueLinkRepository;
import com.soldara.raven.service.RavenIssueLinkType;
import com.soldara.raven.service.RavenIssueTypeService;
import com.soldara.wrapper.IssueSearcher;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;

import org.jetbrains.annotations.NotNull;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * <p>
 * A JiraDataTypes#ISSUE function for getting the issues in a test set. Works in conjunction with the "in" operator.
 * </p>
 */
public class TestSetTestsFunction implements JqlFunction {

	public static final String FUNC_NAME = "testSetTests";
	private static final Logger logger = LoggerFactory.getLogger(TestSetTestsFunction.class);
	
	/**
	 * Set by init and read when validate builds localized messages; volatile so the descriptor is
	 * visible to every thread that evaluates a query.
	 */
	private volatile JqlFunctionModuleDescriptor moduleDescriptor;

	private final IssueManager issueManager;
	private final RavenIssueTypeService issueTypeService;
	private final SearchRequestManager searchRequestManager;
	private final IssueSearcher issueSearcher;
	private final IssueLinkRepository issueLinkRepository;

	public TestSetTestsFunction(IssueManager issueManager, RavenIssueTypeService issueTypeService, SearchRequestManager searchRequestManager, IssueSearcher issueSearcher, IssueLinkRepository issueLinkRepository) {
		this.issueManager = issueManager;
		this.issueTypeService = issueTypeService;
		this.searchRequestManager = searchRequestManager;
		this.issueSearcher = issueSearcher;
		this.issueLinkRepository = issueLinkRepository;
	}

	public void init(@NotNull JqlFunctionModuleDescriptor moduleDescriptor) {
		this.moduleDescriptor = moduleDescriptor;
	}

	/**
	 * Reads args.get(0) without checking the count, so callers check the arguments first: validate
	 * requires exactly one, and getValues rejects an empty list. Tries an issue id, then an issue
	 * key, then a filter id, then a unique filter name; several filters with the same name leave
	 * searchRequest null.
	 */
	private TestSetTestsResolution parseOperand(FunctionOperand operand)
	{
		TestSetTestsResolution resolution = new TestSetTestsResolution();

		// Get parameters
		List<String> args = operand.getArgs();
		String input = args.get(0).trim();

		// Maybe it's a valid id
		MutableIssue testSet = null;
		try
		{
			long planId = Long.parseLong(input);
			testSet = issueManager.getIssueObject(planId);
		}
		catch (NumberFormatException ignored)
		{
			// Maybe we have the key
			testSet = this.issueManager.getIssueObject(input);
		}
		resolution.issue = testSet;

		// A numeric input that is not an issue id is looked up only as a filter id, never by name.
		if (testSet == null)
		{
			try
			{
				resolution.searchRequest = this.searchRequestManager.getSearchRequestById(Long.parseLong(input));
			}
			catch (NumberFormatException ignored)
			{
				// Maybe it's a search request name
				List<SearchRequest> filters = this.searchRequestManager.findByNameIgnoreCase(input);

				if (filters.size() == 1)
				{
					resolution.searchRequest = filters.get(0);
				}
			}
		}

		return resolution;
	}

	@NotNull
	public MessageSet validate(ApplicationUser user, @NotNull FunctionOperand operand, @NotNull TerminalClause terminalClause)
	{
		MessageSet messages = new MessageSetImpl();

		// Get parameters
		List<String> args = operand.getArgs();

		// The count is checked before parseOperand runs, because parsing reads the first argument.
		if (args.size() != 1)
		{
			String message = moduleDescriptor.getI18nBean().getText("jqlfunc.testset-tests.bad-num-arguments", operand.getName());
			messages.addErrorMessage(message);
			return messages;
		}

		final TestSetTestsResolution resolution = parseOperand(operand);

		String input = args.get(0).trim();

		// Check if empty
		if (input.isEmpty())
		{
			messages.addErrorMessage(moduleDescriptor.getI18nBean().getText("jqlfunc.testset-tests.testset-param.empty"));
			return messages;
		}

		// Check if input doesn't match a test set
		if (resolution.issue == null)
		{
			// Maybe it's a search request name
			if (resolution.searchRequest == null)
			{
				// The name lookup runs again so that an ambiguous name (several filters) can be
				// told apart from an unknown one. A count of one here adds no message; this can
				// happen when numeric input matched no issue and no filter id.
				final List<SearchRequest> requests = this.searchRequestManager.findByNameIgnoreCase(input);
				if (requests.size() > 1)
				{
					messages.addErrorMessage(moduleDescriptor.getI18nBean().getText("jqlfunc.testset-tests.argument.param.multiple-filters", input));
				}
				else if (requests.size() == 0)
				{
					messages.addErrorMessage(moduleDescriptor.getI18nBean().getText("jqlfunc.testset-tests.argument.invalid", input));
				}
			}
		}
		// Check if mutable issue is not a test set
		else if(this.issueTypeService.getIssueTypeDef(resolution.issue.getIssueType()) != RavenIssueType.TESTSET)
		{
			// Only an issue of the test set type passes; a resolved filter gets no further checks.
			messages.addErrorMessage(moduleDescriptor.getI18nBean().getText("jqlfunc.testset-tests.testset.not-a-testset", input));
			return messages;
		}

		return messages;
	}

	@Override
	@NotNull
	public List<QueryLiteral> getValues(@NotNull QueryCreationContext queryCreationContext, @NotNull FunctionOperand operand, @NotNull TerminalClause terminalClause)
	{
		// Guards parseOperand, which reads the first argument without checking the count.
		if (operand.getArgs().isEmpty())
		{
			return Collections.emptyList();
		}

		TestSetTestsResolution resolution = this.parseOperand(operand);
		List<Long> relatedIssueIds = Lists.newArrayList();

		// The issue type is not checked again here; validate is where non-test-set issues are
		// rejected.
		if(resolution.issue != null)
		{
			// Each outward TESTSET_TEST link adds its target issue id.
			relatedIssueIds.addAll(issueLinkRepository.getOutwardLinks(resolution.issue.getId(), RavenIssueLinkType.TESTSET_TEST).
					stream().map(RavenIssueLink::getTargetIssue).collect(Collectors.toList()));
		}
		else if(resolution.searchRequest != null)
		{
			List<String> issueTypes = new ArrayList<>();
			issueTypes.add(this.issueTypeService.getIssueType(RavenIssueType.TESTSET).getId());

			JqlQueryBuilder builder = JqlQueryBuilder.newBuilder();
			// Query: savedFilter = filter id AND issuetype in (test set type id), searched as the
			// user from the query context.
			builder.where()
					.savedFilter().eq().number(resolution.searchRequest.getId())
					.and().issueType().in().strings(issueTypes);

			try
			{
				// Targets are appended in search order without de-duplication, so a test linked
				// from two matched test sets yields two literals.
				this.issueSearcher.searchIssueIds(builder.buildQuery(), queryCreationContext.getApplicationUser()).forEach(
						testSetId ->
						{
							relatedIssueIds.addAll(this.issueLinkRepository.getOutwardLinks(testSetId.longValue(), RavenIssueLinkType.TESTSET_TEST).stream().map(RavenIssueLink::getTargetIssue).collect(Collectors.toList()));
						}
				);
			}
			catch (SearchException e)
			{
				// The search throws before any link is read, so the list is still empty and the
				// function returns no values.
				logger.error("Error applying search filter", e);
			}
		}

		// Transform test ids into Query Literals
		return relatedIssueIds.stream().map(t -> new QueryLiteral(operand, t)).collect(Collectors.toList());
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
	 * Holds the lookup result of parseOperand; issue and searchRequest are both null when nothing
	 * matched, and searchRequest is only looked up when no issue was found.
	 */
	class TestSetTestsResolution
	{
		SearchRequest searchRequest;
		Issue issue;
		MessageSet messages = new MessageSetImpl();
	}

}
