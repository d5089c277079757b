/*
 * Implements the argument-less JQL list function manualTestsWithoutSteps. getValues searches Test
 * issues as the logged-in user, keeps those whose test kind is MANUAL, and drops any whose id is
 * among those derived from stored test steps, returning the rest as issue literals. validate and
 * getValues share checkArguments, which rejects any argument.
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
import com.google.common.collect.Sets;
import com.soldara.raven.customfield.service.RavenCustomFieldValueProvider;
import com.soldara.raven.issuetype.RavenIssueType;
import com.soldara.raven.model.TestType;
import com.soldara.raven.repository.TestStepRepository;
import com.soldara.raven.service.RavenIssueSearchService;
import com.soldara.raven.util.UserUtil;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Retrieves manual Test issues which have no steps.
 */
public class ManualTestsWithoutSteps implements JqlFunction {

    private static final Logger logger = LoggerFactory.getLogger(ManualTestsWithoutSteps.class);

    private static final String FUNCTION_NAME = "manualTestsWithoutSteps";

    /**
     * Set by init; checkArguments uses it to localize the argument error, so init must run before
     * an error can be reported.
     */
    private volatile JqlFunctionModuleDescriptor moduleDescriptor;

    private final TestStepRepository testStepRepository;

    private final RavenIssueSearchService issueSearchService;

    private final RavenCustomFieldValueProvider customFieldValueProvider;

    public ManualTestsWithoutSteps(TestStepRepository testStepRepository,
                                   RavenIssueSearchService issueSearchService,
                                   RavenCustomFieldValueProvider customFieldValueProvider) {
        this.testStepRepository = testStepRepository;
        this.issueSearchService = issueSearchService;
        this.customFieldValueProvider = customFieldValueProvider;
    }

    @Override
    public void init(JqlFunctionModuleDescriptor moduleDescriptor) {
        this.moduleDescriptor = moduleDescriptor;
    }

    @Override
    public boolean isList() {
        return true;
    }

    @Override
    public JiraDataType getDataType() {
        return JiraDataTypes.ISSUE;
    }

    @Override
    public String getFunctionName() {
        return FUNCTION_NAME;
    }

    @Override
    public int getMinimumNumberOfExpectedArguments() {
        return 0;
    }

    /**
     * Any argument count above zero produces one error naming the function; zero arguments produce
     * an empty message set.
     */
    private ManualTestsWithoutStepsCheckResult checkArguments(FunctionOperand operand) {
        ManualTestsWithoutStepsCheckResult checkResult = new ManualTestsWithoutStepsCheckResult(this);

        if (operand.getArgs().size() > 0) {
            checkResult.messages
                    .addErrorMessage(moduleDescriptor.getI18nBean().getText(
                            "jqlfunc.manualTestsWithoutSteps.bad-num-arguments",
                            operand.getName()));
        }

        return checkResult;
    }

    @Override
    public MessageSet validate(ApplicationUser user, FunctionOperand operand, TerminalClause terminalClause) {
        ManualTestsWithoutStepsCheckResult checkResult = checkArguments(operand);
        return checkResult.messages;
    }

    @Override
    public List<QueryLiteral> getValues(QueryCreationContext queryCreationContext, FunctionOperand operand,
                                        TerminalClause terminalClause) {
        logger.debug("Fetching all manual Test issues without steps...");

        ManualTestsWithoutStepsCheckResult checkResult = checkArguments(operand);
        // Starts empty so that a failed search still yields an empty result rather than null.
        Iterable<Issue> manualSteps = new ArrayList<Issue>();

        if (checkResult.messages.hasAnyErrors()) {
            return Collections.emptyList();
        }
        // The user comes from UserUtil rather than from the query context, so the search runs as
        // whoever UserUtil reports as logged in.
        ApplicationUser currentUser = UserUtil.getLoggedInUser();
        try {
            List<Issue> manualTests = issueSearchService.findIssuesOfType(RavenIssueType.TEST, currentUser).stream()
                    .filter(test -> customFieldValueProvider.getTestKind(test) == TestType.MANUAL)
                    .collect(Collectors.toList());
            logger.debug("Found " + manualTests.size() + " manual Test issues");

            // Every test step is loaded in one call; TestStepToTestIdFunction maps them into a
            // hash set so each manual test is checked by a constant-time lookup instead of a scan
            // over all steps.
            List testSteps = testStepRepository.findAll();
            logger.debug("Retrieved all Test Steps from database");

            Function function = new TestStepToTestIdFunction(this);
            Set<Long> testsWithSteps = Sets.newHashSet(Iterables.transform(testSteps, function));

            // Keep only the manual tests without steps
            manualSteps = Iterables.filter(manualTests, new TestWithoutStepsPredicate(this, testsWithSteps));
        } catch (SearchException e) {
            // A search failure is only logged; the caller then receives an empty list.
            logger.error("Error search for test issues", e);
        }

        Function<Issue, QueryLiteral> transformFunction = new ManualTestToLiteralFunction(this, operand);
        Iterable<QueryLiteral> issues = Iterables.transform(manualSteps, transformFunction);
        logger.debug("Manual Test issues without steps retrieved.");

        // Copying into a list forces both lazy views, so filtering and literal conversion both
        // happen here.
        return Lists.newArrayList(issues);
    }
}
