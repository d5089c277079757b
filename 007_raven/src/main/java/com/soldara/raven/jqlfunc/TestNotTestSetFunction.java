package com.soldara.raven.jqlfunc;

import com.atlassian.jira.JiraDataType;
import com.atlassian.jira.JiraDataTypes;
import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.issue.IssueManager;
import com.atlassian.jira.jql.operand.QueryLiteral;
import com.atlassian.jira.jql.query.QueryCreationContext;
import com.atlassian.jira.plugin.jql.function.JqlFunction;
import com.atlassian.jira.plugin.jql.function.JqlFunctionModuleDescriptor;
import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.jira.util.MessageSet;
import com.atlassian.jira.util.MessageSetImpl;
import com.atlassian.query.clause.TerminalClause;
import com.atlassian.query.operand.FunctionOperand;
import com.google.common.base.Function;
import com.google.common.collect.Iterables;
import com.google.common.collect.Lists;
import com.soldara.raven.issuetype.RavenIssueType;
import com.soldara.raven.service.RavenIssueLinkManager;
import com.soldara.raven.service.RavenIssueLinkType;
import com.soldara.raven.service.RavenIssueTypeService;

import java.util.Collections;
import java.util.List;

/**
 * Despite the name, this takes a Test and returns that Test only when it is linked from no Test
 * Set.
 */
public class TestNotTestSetFunction implements JqlFunction
{

	private static final String FUNCTION_NAME = "testNotTestSet";

	// module descriptor from plugin.xml file, set by init (see below)
	private volatile JqlFunctionModuleDescriptor moduleDescriptor;

	/* Services and Dependencies (constructor injection)*/
	private final IssueManager issueManager;
	private final RavenIssueLinkManager issueLinkManager;
	private final RavenIssueTypeService issueTypeService;

	/**
	 * Default Constructor (value for each param is automatically filled with a dependency injection)
	 */
	public TestNotTestSetFunction(IssueManager issueManager, RavenIssueLinkManager issueLinkManager, RavenIssueTypeService issueTypeService)
	{
		this.issueManager = issueManager;
		this.issueLinkManager = issueLinkManager;
		this.issueTypeService = issueTypeService;
	}

	/**
	 * Called by JIRA with the module descriptor of this function
	 */
	public void init(JqlFunctionModuleDescriptor moduleDescriptor)
	{
		this.moduleDescriptor = moduleDescriptor;

	}

	/**
	 * Validates the number and the value of the arguments.
	 */
	public MessageSet validate(ApplicationUser user, FunctionOperand operand, TerminalClause clause)
	{
		MessageSet set = new MessageSetImpl();
		final List<String> args = operand.getArgs();

		// Check number of parameters
		if (args.size() != 1)
		{
			set.addErrorMessage(this.moduleDescriptor.getI18nBean().getText("jqlfunc.testNotTestSet.bad-num-arguments", operand.getName()));
			return set;
		}

		// Test key or id
		final String testSetKeyOrId = args.get(0).trim();
		if (testSetKeyOrId == null)
		{
			set.addErrorMessage(this.moduleDescriptor.getI18nBean().getText("jqlfunc.testNotTestSet.testset.does-not-exist", testSetKeyOrId));
			return set;
		}
		if (testSetKeyOrId.isEmpty())
		{
			set.addErrorMessage(this.moduleDescriptor.getI18nBean().getText("jqlfunc.testNotTestSet.testset-param.empty"));
			return set;
		}

		Issue issue;
		try
		{
			// The argument is tried as a numeric id first, then as an issue key when it is not a
			// number.
			final long issueId = Long.parseLong(testSetKeyOrId);
			issue = issueManager.getIssueObject(issueId);
		}
		catch (NumberFormatException e)
		{
			issue = issueManager.getIssueObject(testSetKeyOrId);
		}

		if (issue == null)
		{
			set.addErrorMessage(this.moduleDescriptor.getI18nBean().getText("jqlfunc.testNotTestSet.testset.does-not-exist", testSetKeyOrId));
			return set;
		}

		// The argument must be a Test. Message keys name a test set, but the check is against
		// TEST.
		if (this.issueTypeService.getIssueTypeDef(issue.getIssueType()) != RavenIssueType.TEST)
		{
			set.addErrorMessage(this.moduleDescriptor.getI18nBean().getText("jqlfunc.testNotTestSet.testset.not-a-testset", testSetKeyOrId));
			return set;
		}

		return set;
	}

	/**
	 * main function
	 */
	public List<QueryLiteral> getValues(QueryCreationContext context, final FunctionOperand operand, TerminalClause clause)
	{

		final List<Issue> testSets;
		List<String> args;

		// get first arg of testNotTestSet(key) Function
		args = operand.getArgs();
		// getValues does not repeat validation, so a bad argument simply matches nothing.
		if (args.isEmpty())
		{
			return Collections.emptyList();
		}

		// first parameter of args is the Test's Issue Id or key.
		final String testSetIssueIdStrOrKey = args.get(0).trim();
		Issue testSetIssue;

		try
		{
			final long issueId = Long.parseLong(testSetIssueIdStrOrKey);
			testSetIssue = issueManager.getIssueObject(issueId);
		}
		catch (NumberFormatException e)
		{

			// String id is not a number, might be a key (PRJ-ABC)
			testSetIssue = issueManager.getIssueObject(testSetIssueIdStrOrKey);
		}

		// Non-Test or missing issues yield an empty list.
		if (testSetIssue != null && this.issueTypeService.getIssueTypeDef(testSetIssue.getIssueType()) == RavenIssueType.TEST)
		{

			//Fetch the Test Set links of the Test.
			testSets = this.issueLinkManager.getInwardIssueLinks(testSetIssue, RavenIssueLinkType.TESTSET_TEST);

			// No Test Sets: the result is the Test itself. Any Test Set: the list is cleared and
			// the result is empty.
			if (testSets != null && testSets.size() == 0)
			{
				testSets.clear();

				//Test is in no Test Set: return the Test itself
				testSets.add(testSetIssue);
			}
			else
			{
				testSets.clear();
			}

			// We only want to return the Issue Key value, not its id.
			return Lists.newArrayList(Iterables.transform(testSets, new Function<Issue, QueryLiteral>()
			{
				@Override
				public QueryLiteral apply(Issue issue)
				{
					return new QueryLiteral(operand, issue.getKey());
				}
			}));

		}

		return Collections.emptyList();
	}

	public boolean isList()
	{
		return true; // Return type may be a list.
	}

	public int getMinimumNumberOfExpectedArguments()
	{
		return 1; // minimum one arguments is required
	}

	public String getFunctionName()
	{
		return FUNCTION_NAME;
	}

	public JiraDataType getDataType()
	{
		return JiraDataTypes.ISSUE;
	}
}
