/*
 * Implements the argument-less JQL list function testsWithoutTestExecution. getValues searches
 * Test issues as the logged-in user, removes each one for which TestRunManager reports any test
 * run, and returns the remainder as issue literals. validate and getValues share checkArguments,
 * which rejects any argument.
 */
package com.soldara.raven.jqlfunc;

import com.atlassian.jira.JiraDataType;
import com.atlassian.jira.JiraDataTypes;
import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.issue.search.SearchException;
import com.atlassian.jira.jql.operand.QueryLiteral;
import com.atlassian.jira.jql.query.QueryCreationContext;
import com.atlassian.jira.plugin.jql.function.JqlFunction;
import com.atlassian.jira.plugin.jql.function.JqlFunctionModuleDescriptor;
import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.jira.util.MessageSet;
import com.atlassian.query.clause.TerminalClause;
import com.atlassian.query.operand.FunctionOperand;
import com.google.common.base.Function;
import com.google.common.collect.Iterables;
import com.google.common.collect.Lists;
import com.soldara.raven.issuetype.RavenIssueType;
import com.soldara.raven.service.RavenIssueSearchService;
import com.soldara.raven.service.TestRunManager;
import com.soldara.raven.util.UserUtil;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Retrieve all tests that currently have no test execution defined.
 */
public class TestsWithoutTestExecution implements JqlFunction {

    private static final Logger logger = LoggerFactory.getLogger(TestsWithoutTestExecution.class);

    private static final String FUNCTION_NAME = "testsWithoutTestExecution";

    /**
     * Set by init and needed by checkArguments to localize its error, so init must run before an
     * argument error can be reported.
     */
    private volatile JqlFunctionModuleDescriptor moduleDescriptor;

    private final TestRunManager testRunManager;

    private final RavenIssueSearchService issueSearchService;

    public TestsWithoutTestExecution(TestRunManager testRunManager,
                                     RavenIssueSearchService issueSearchService) {
        this.testRunManager = testRunManager;
        this.issueSearchService = issueSearchService;
    }

    @Override
    public void init(JqlFunctionModuleDescriptor moduleDescriptor) {
        this.moduleDescriptor = moduleDescriptor;
    }

    private TestsWithoutTestExecutionCheckResult checkArguments(FunctionOperand operand) {
        TestsWithoutTestExecutionCheckResult checkResult = new TestsWithoutTestExecutionCheckResult(this);

        // Any argument count above zero yields one error naming the function.
        if (operand.getArgs().size() > 0) {
            checkResult.messages
                    .addErrorMessage(moduleDescriptor.getI18nBean().getText(
                            "jqlfunc.tests-no-testexecution.bad-num-arguments",
                            operand.getName()));
        }

        return checkResult;
    }

    @Override
    public MessageSet validate(ApplicationUser user, FunctionOperand operand, TerminalClause terminalClause) {
        TestsWithoutTestExecutionCheckResult checkResult = checkArguments(operand);
        return checkResult.messages;
    }

    @Override
    public List<QueryLiteral> getValues(QueryCreationContext queryCreationContext, FunctionOperand operand,
                                        TerminalClause terminalClause) {
        TestsWithoutTestExecutionCheckResult checkResult = checkArguments(operand);
        // Stays empty when findIssuesOfType throws, so the function then returns no issues.
        List<Issue> tests = new ArrayList<Issue>();

        if (checkResult.messages.hasAnyErrors()) {
            return Collections.emptyList();
        }

        ApplicationUser currentUser = UserUtil.getLoggedInUser();

        try {
            // The returned list is edited in place below, so it must support removal through its
            // iterator.
            tests = issueSearchService.findIssuesOfType(RavenIssueType.TEST, currentUser);

            // One test run lookup is made per test; removing through the explicit iterator avoids
            // a ConcurrentModificationException while iterating.
            for (Iterator<Issue> iterator = tests.listIterator(); iterator.hasNext();) {
                Issue testIssue = iterator.next();
                // Remove from this list all tests that have at least one test execution assigned.
                if (!testRunManager.getTestRunsForTest(testIssue).isEmpty()) {
                    iterator.remove();
                }
            }
        } catch (SearchException e) {
            logger.error("Error search for test issues", e);
        }

        // Each remaining test becomes a QueryLiteral tied to this operand through
        // TestToLiteralFunction, and the lazy view is copied into a list on return.
        Function<Issue, QueryLiteral> transformFunction = new TestToLiteralFunction(this, operand);
        Iterable<QueryLiteral> issues = Iterables.transform(tests, transformFunction);

        return Lists.newArrayList(issues);
    }

    @Override
    public boolean isList() {
        return true;
    }

    @Override
    public int getMinimumNumberOfExpectedArguments() {
        return 0;
    }

    @Override
    public String getFunctionName() {
        return FUNCTION_NAME;
    }

    @Override
    public JiraDataType getDataType() {
        return JiraDataTypes.ISSUE;
    }
}
