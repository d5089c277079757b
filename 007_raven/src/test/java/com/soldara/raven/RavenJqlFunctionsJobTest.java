package com.soldara.raven;

import com.atlassian.jira.component.ComponentAccessor;
import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.jql.operand.QueryLiteral;
import com.atlassian.jira.permission.ProjectPermissions;
import com.atlassian.jira.plugin.jql.function.JqlFunction;
import com.atlassian.jira.security.JiraAuthenticationContext;
import com.atlassian.jira.util.I18nHelper;
import com.atlassian.jira.util.MessageSet;
import com.atlassian.query.clause.TerminalClauseImpl;
import com.atlassian.query.operand.FunctionOperand;
import com.atlassian.query.operator.Operator;
import com.soldara.raven.beans.ExecStatusBarBean;
import com.soldara.raven.beans.ServiceResultBean;
import com.soldara.raven.customfield.CustomFieldKey;
import com.soldara.raven.issuetype.RavenIssueType;
import com.soldara.raven.jqlfunc.PreConditionTestFunction;
import com.soldara.raven.jqlfunc.RequirementTestsFunction;
import com.soldara.raven.jqlfunc.RequirementsFunction;
import com.soldara.raven.jqlfunc.TestExecutionTestsFunction;
import com.soldara.raven.jqlfunc.TestPlanTestExecutionsFunction;
import com.soldara.raven.jqlfunc.TestPlanTestFunction;
import com.soldara.raven.jqlfunc.TestPreConditionFunction;
import com.soldara.raven.jqlfunc.ManualTestsWithoutStepsFunction;
import com.soldara.raven.jqlfunc.TestRequirementFunction;
import com.soldara.raven.jqlfunc.TestSetTestsFunction;
import com.soldara.raven.jqlfunc.TestTestExecutionsFunction;
import com.soldara.raven.model.TestRun;
import com.soldara.raven.service.ExecutionStatusBeanFactory;
import com.soldara.raven.service.RavenIssueLinkService;
import com.soldara.raven.service.TestRunManager;
import com.soldara.raven.service.TestRunService;
import com.soldara.raven.util.CustomFieldUtil;
import com.soldara.raven.service.TestPlanLinkCreator;
import org.junit.Before;
import org.junit.ClassRule;
import org.junit.Test;

import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/**
 * Runs the plug-in's JQL functions on data made through the services its REST resources use (test set links, runs
 * of test executions, test plan links of executions, precondition links, host links of tests to requirements), on
 * the stand-in host started from the descriptor (needs the PostgreSQL of .ci/run); each function is created with
 * the launcher's context and asked for its values as the host's search asks it, as the tester. requirementTests reads
 * the links with SQL that joins the host's tables (jiraissue, issuelink, propertyentry), which the stand-in host
 * writes as its issues and links change.
 */
public class RavenJqlFunctionsJobTest {

    private static final String PROJECT_KEY = "JQLF";
    private static final String STORY = "Story";

    /**
     * The rule starts one host for the whole class, so issues made by earlier tests stay. Each
     * test therefore checks only the issues it makes itself. The tester gets project
     * administration as well as browse, create and edit.
     */
    @ClassRule
    public static final RavenTestHost host = new RavenTestHost(PROJECT_KEY, "Functions", "searcher", "Searcher", "searcher@example.com",
                ProjectPermissions.BROWSE_PROJECTS, ProjectPermissions.CREATE_ISSUES, ProjectPermissions.EDIT_ISSUES,
                ProjectPermissions.ADMINISTER_PROJECTS);

    @Before
    public void logIn() {
        // Services and functions act as the logged-in user, so the tester is logged in again
        // before every test.
        host.logIn(host.tester);
    }

    @Test
    public void testSetTestsFindsTheTestsAddedToTheSet() throws Exception {
        Issue smoke = host.createIssue(RavenIssueType.TESTSET, "Smoke");
        Issue regression = host.createIssue(RavenIssueType.TESTSET, "Regression");
        Issue open = host.createIssue(RavenIssueType.TEST, "Open the shop");
        Issue pay = host.createIssue(RavenIssueType.TEST, "Pay");
        Issue search = host.createIssue(RavenIssueType.TEST, "Search");
        // as the Test Set's resource adds tests to a set
        RavenIssueLinkService links = host.bean(RavenIssueLinkService.class);
        assertEquals(2, links.removeLinks(smoke, List.of(open, pay)).size());
        assertEquals(1, links.removeLinks(regression, List.of(search)).size());

        // Only the tests put in smoke are expected. The search test belongs to the regression set
        // and must not appear.
        assertEquals(ids(open, pay), values(TestSetTestsFunction.class, QueryLiteral::getLongValue, smoke.getKey()));
    }

    @Test
    public void executionFunctionsFindTheTestsOfAnExecutionAndTheExecutionsOfATestByRunStatus() throws Exception {
        Issue login = host.createGenericTest("Log in");
        Issue logout = host.createGenericTest("Log out");
        Issue reset = host.createGenericTest("Reset the password");
        Issue release = host.createIssue(RavenIssueType.TESTEXECUTION, "Release run");
        Issue nightly = host.createIssue(RavenIssueType.TESTEXECUTION, "Nightly run");
        // The runs of release get PASS and FAIL. The runs added to nightly keep the status they
        // start with.
        setStatus(host.addToExecution(release, login), "PASS");
        setStatus(host.addToExecution(release, logout), "FAIL");
        host.addToExecution(nightly, login);
        host.addToExecution(nightly, reset);

        assertEquals(ids(login, logout), values(TestExecutionTestsFunction.class, QueryLiteral::getLongValue, release.getKey()));
        // A second argument narrows the tests to those whose run in the execution has that status.
        // Only logout's run is FAIL.
        assertEquals(ids(logout), values(TestExecutionTestsFunction.class, QueryLiteral::getLongValue, release.getKey(), "FAIL"));
        // login is in both executions, so both are found when no status is given.
        assertEquals(ids(release, nightly), values(TestTestExecutionsFunction.class, QueryLiteral::getLongValue, login.getKey()));
        // login's nightly run was never set to PASS, so only release is found.
        assertEquals(ids(release), values(TestTestExecutionsFunction.class, QueryLiteral::getLongValue, login.getKey(), "PASS"));
    }

    @Test
    public void testPlanTestsByStatusAndTheStatusBarsOfAPlanAndASetCountTheTestsByTheirRunStatus() throws Exception {
        Issue plan = host.createIssue(RavenIssueType.TESTPLAN, "Status plan");
        Issue set = host.createIssue(RavenIssueType.TESTSET, "Status set");
        Issue pay = host.createGenericTest("Pay by card");
        Issue refund = host.createGenericTest("Refund a card");
        Issue ship = host.createGenericTest("Ship the order");
        host.bean(TestPlanLinkCreator.class).createTestPlanLinks(plan, List.of(pay, refund, ship));
        host.bean(RavenIssueLinkService.class).removeLinks(set, List.of(pay, refund, ship));
        String testPlanField = CustomFieldUtil.getCustomField(CustomFieldKey.TEST_PLAN).getId();
        // The execution names the plan in its Test Plan field. The status filter and the plan's
        // bar below are expected to count the runs of this execution.
        Issue execution = host.createIssue(RavenIssueType.TESTEXECUTION, "Plan run", input -> input.addCustomFieldValue(testPlanField, plan.getKey()));
        setStatus(host.addToExecution(execution, pay), "PASS");
        setStatus(host.addToExecution(execution, refund), "FAIL");

        assertEquals(ids(refund), values(TestPlanTestFunction.class, QueryLiteral::getLongValue, plan.getKey(), "FAIL"));
        ExecutionStatusBeanFactory bars = host.bean(ExecutionStatusBeanFactory.class);
        Map<String, Long> counted = Map.of("PASS", 1L, "FAIL", 1L, "TODO", 1L);
        assertEquals(counted, counts(bars.createTestPlanStatusBar(plan)));
        // The set's bar is expected to give the same counts as the plan's bar.
        assertEquals(counted, counts(bars.createTestSetStatusBar(set)));
    }

    @Test
    public void testPlanTestExecutionsFindsTheExecutionsAddedToThePlan() throws Exception {
        Issue plan = host.createIssue(RavenIssueType.TESTPLAN, "Release plan");
        Issue otherPlan = host.createIssue(RavenIssueType.TESTPLAN, "Hotfix plan");
        Issue first = host.createIssue(RavenIssueType.TESTEXECUTION, "First run");
        Issue second = host.createIssue(RavenIssueType.TESTEXECUTION, "Second run");
        Issue hotfix = host.createIssue(RavenIssueType.TESTEXECUTION, "Hotfix run");
        // as the Test Plan's resource adds test executions to a plan
        RavenIssueLinkService links = host.bean(RavenIssueLinkService.class);
        assertEquals(2, links.createLinksFromIssues(List.of(first, second), plan).size());
        assertEquals(1, links.createLinksFromIssues(List.of(hotfix), otherPlan).size());

        // This function answers keys as string literals, not ids. Its values are read with
        // getStringValue and compared with keys.
        assertEquals(keys(first, second), values(TestPlanTestExecutionsFunction.class, QueryLiteral::getStringValue, plan.getKey()));
    }

    @Test
    public void testRequirementsFindsTheRequirementsTheTestIsLinkedToAsTheirTest() throws Exception {
        String story = host.requirementIssueTypeId(STORY);
        Issue login = host.createIssue(story, "Users can log in");
        Issue logout = host.createIssue(story, "Users can log out");
        Issue search = host.createIssue(story, "Users can search");
        Issue test = host.createIssue(RavenIssueType.TEST, "Log in and out");
        Issue other = host.createIssue(RavenIssueType.TEST, "Search by name");
        host.linkTestToRequirement(test, login);
        host.linkTestToRequirement(test, logout);
        host.linkTestToRequirement(other, search);

        // search is linked to the other test only, so it must not appear.
        assertEquals(ids(login, logout), values(TestRequirementFunction.class, QueryLiteral::getLongValue, test.getKey()));
    }

    @Test
    public void requirementTestsFindsTheTestsLinkedToTheRequirement() throws Exception {
        String story = host.requirementIssueTypeId(STORY);
        Issue checkout = host.createIssue(story, "Users can check out");
        Issue refund = host.createIssue(story, "Users can get a refund");
        Issue card = host.createIssue(RavenIssueType.TEST, "Check out by card");
        Issue voucher = host.createIssue(RavenIssueType.TEST, "Check out by voucher");
        Issue refundTest = host.createIssue(RavenIssueType.TEST, "Refund a payment");
        host.linkTestToRequirement(card, checkout);
        host.linkTestToRequirement(voucher, checkout);
        host.linkTestToRequirement(refundTest, refund);

        // The function reads these links by SQL on the host's tables. refundTest is linked to
        // refund, not to checkout.
        assertEquals(ids(card, voucher), values(RequirementTestsFunction.class, QueryLiteral::getLongValue, checkout.getKey()));
    }

    @Test
    public void preconditionFunctionsFollowThePreconditionLinksOfTheTests() throws Exception {
        Issue card = host.createIssue(RavenIssueType.TEST, "Pay by card");
        Issue transfer = host.createIssue(RavenIssueType.TEST, "Pay by transfer");
        Issue cash = host.createIssue(RavenIssueType.TEST, "Pay cash");
        Issue loggedIn = host.createIssue(RavenIssueType.PRECONDITION, "A logged in customer");
        Issue funds = host.createIssue(RavenIssueType.PRECONDITION, "Funds to pay with");
        Issue account = host.createIssue(RavenIssueType.PRECONDITION, "A bank account");
        // as the Pre-Condition's resource adds tests to a precondition
        RavenIssueLinkService links = host.bean(RavenIssueLinkService.class);
        assertEquals(2, links.createLinksToIssue(List.of(card, transfer), loggedIn).size());
        assertEquals(2, links.createLinksToIssue(List.of(card, cash), funds).size());
        assertEquals(1, links.createLinksToIssue(List.of(transfer), account).size());

        // card is a test of loggedIn and funds but not of account. So exactly those two
        // preconditions are expected.
        assertEquals(keys(loggedIn, funds), values(TestPreConditionFunction.class, QueryLiteral::getStringValue, card.getKey()));
        // The other direction: the tests of loggedIn are card and transfer.
        assertEquals(keys(card, transfer), values(PreConditionTestFunction.class, QueryLiteral::getStringValue, loggedIn.getKey()));
    }

    @Test
    public void manualTestsWithoutStepsFindsTheManualTestsThatHaveNoSteps() throws Exception {
        Issue empty = host.createManualTest("Nothing to do yet");
        Issue stepped = host.createManualTest("Open the shop", "Open the home page");
        Issue generic = host.createGenericTest("Run the nightly script");

        // cf[Test Type] in testTypesOfKind("steps") AND "Manual Test Steps Count" = 0, through the host's search
        Set<Long> found = values(ManualTestsWithoutStepsFunction.class, QueryLiteral::getLongValue);
        assertTrue(found.toString(), found.contains(empty.getId()));
        assertFalse(found.contains(stepped.getId()) || found.contains(generic.getId()));
    }

    @Test
    public void functionsRefuseAWrongNumberOfArgumentsOrAnUnknownIssue() throws Exception {
        Issue test = host.createIssue(RavenIssueType.TEST, "Any test");
        I18nHelper texts = ComponentAccessor.getComponent(JiraAuthenticationContext.class).getI18nHelper();

        // Four arguments are one too many for testPlanTests. Its message takes no function name.
        assertRefused(texts.getText("jqlfunc.testPlanTests.bad-num-arguments"), TestPlanTestFunction.class, "A", "PASS", "env", "extra");
        // Two issue keys are refused for their count alone, before either key is looked up.
        assertRefused(texts.getText("jqlfunc.testset-tests.bad-num-arguments", TestSetTestsFunction.FUNC_NAME),
                TestSetTestsFunction.class, "NOSUCH-1", "NOSUCH-2");
        // No argument at all is refused with the same message.
        assertRefused(texts.getText("jqlfunc.testset-tests.bad-num-arguments", TestSetTestsFunction.FUNC_NAME), TestSetTestsFunction.class);
        // With the right count, an unknown key is refused with a message naming that key.
        assertRefused(texts.getText("jqlfunc.testexecution-tests.testexecution.invalid", "NOSUCH-1"),
                TestExecutionTestsFunction.class, "NOSUCH-1");
        // A test key with two statuses is one argument too many.
        assertRefused(texts.getText("jqlfunc.testTestExecutions.bad-num-arguments", TestTestExecutionsFunction.FUNC_NAME),
                TestTestExecutionsFunction.class, test.getKey(), "PASS", "FAIL");
        assertRefused(texts.getText("jqlfunc.testPlanTestExecutions.plan.invalid", "NOSUCH-1"),
                TestPlanTestExecutionsFunction.class, "NOSUCH-1");
        assertRefused(texts.getText("jqlfunc.requirement.bad-num-arguments", RequirementTestsFunction.FUNC_NAME),
                RequirementTestsFunction.class, "NOSUCH-1", "NOSUCH-2");
        assertRefused(texts.getText("jqlfunc.testReq.test.does-not-exist", "NOSUCH-1"), TestRequirementFunction.class, "NOSUCH-1");
        assertRefused(texts.getText("jqlfunc.testprecond.test.does-not-exist", "NOSUCH-1"), TestPreConditionFunction.class, "NOSUCH-1");
        // The message names the function by the literal "preConditionTests", not by a constant.
        assertRefused(texts.getText("jqlfunc.preConditionTest.bad-num-arguments", "preConditionTests"),
                PreConditionTestFunction.class, "NOSUCH-1", "NOSUCH-2");
    }

    @Test
    public void requirementsRefusesASavedFilterThatDoesNotExist() throws Exception {
        I18nHelper texts = ComponentAccessor.getComponent(JiraAuthenticationContext.class).getI18nHelper();

        // The seventh argument is the saved filter's name, and the message is expected to name it.
        // The arguments before it are left empty.
        assertRefused(texts.getText("jqlfunc.requirements.saved-filter.does-not-exist", "No such filter"),
                RequirementsFunction.class, "OK", "", "", "", "", "", "No such filter");
    }

    /** Sets the run's status as the REST test run resource does. */
    private static void setStatus(TestRun run, String status) {
        // The run is read again by its id, so the status is set on the stored run.
        ServiceResultBean<String> set = host.bean(TestRunService.class)
                .updateTestRunStatus(host.bean(TestRunManager.class).getTestRunById(run.getID()), status);
        // The service's error messages become the failure text.
        assertFalse(String.valueOf(set.getErrorMessages()), set.hasErrors());
    }

    /** The values the function answers for the arguments, as the host's search asks them for "issue in f(...)". */
    private static <T> Set<T> values(Class<? extends JqlFunction> type, Function<QueryLiteral, T> value, String... args) {
        JqlFunction function = host.jqlFunction(type);
        // The operand and clause are built as the parser would build them for "issue in f(args)".
        FunctionOperand operand = new FunctionOperand(function.getFunctionName(), args);
        TerminalClauseImpl clause = new TerminalClauseImpl("issue", Operator.IN, operand);
        // Validation comes first, as in a search. Values are asked for only when the arguments
        // pass.
        MessageSet checked = function.validate(host.tester, operand, clause);
        assertFalse(String.valueOf(checked.getErrorMessages()), checked.hasAnyErrors());
        List<QueryLiteral> found = function.getValues(() -> host.tester, operand, clause);
        // The answer is turned into a set below, which would hide duplicates. So a repeated value
        // fails here first. For example, [10, 10] has size 2 but only 1 distinct value.
        assertEquals("a value came twice: " + found, found.size(), found.stream().map(value).distinct().count());
        return found.stream().map(value).collect(Collectors.toSet());
    }

    /** The function's validation of the arguments answers exactly the error. */
    private static void assertRefused(String error, Class<? extends JqlFunction> type, String... args) {
        JqlFunction function = host.jqlFunction(type);
        FunctionOperand operand = new FunctionOperand(function.getFunctionName(), args);
        MessageSet messages = function.validate(host.tester, operand, new TerminalClauseImpl("issue", Operator.IN, operand));
        // Exactly one error, equal to the expected text, must come back. The function name tells
        // which call failed.
        assertEquals(function.getFunctionName(), Set.of(error), messages.getErrorMessages());
    }

    /** The bar's count of tests by status name, the statuses no test has left out. */
    private static Map<String, Long> counts(ExecStatusBarBean bar) {
        // Statuses with a count of 0 are dropped, so the map lists only statuses some test has.
        // toMap throws if two statuses share a name.
        return bar.getStatuses().stream().filter(status -> status.getStatusCount() > 0)
                .collect(Collectors.toMap(status -> status.getName(), status -> status.getStatusCount()));
    }

    private static Set<Long> ids(Issue... issues) {
        return Stream.of(issues).map(Issue::getId).collect(Collectors.toSet());
    }

    private static Set<String> keys(Issue... issues) {
        return Stream.of(issues).map(Issue::getKey).collect(Collectors.toSet());
    }
}
