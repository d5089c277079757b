/*
 * Runs the plug-in's execution-results import end to end. Each test builds a report from a
 * resource file, an edited resource or an inline string, wraps it as a multipart file part and
 * hands it to ImportExecutionResultsService through importReport, together with an ImportRequest
 * and a framework. One class-wide host supplies a single project for every test, so issues made by
 * one test remain for later ones. For that reason, tests that count issues compare a before count
 * with an after count rather than expecting fixed totals. Outcomes are read from the returned
 * ImportExecutionResult: its error collection, the execution issue, and the test-run adapters,
 * whose statuses are resolved to names through TestStatusManager.
 */
package com.soldara.raven;

import com.atlassian.jira.component.ComponentAccessor;
import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.issue.IssueManager;
import com.atlassian.jira.permission.ProjectPermissions;
import com.atlassian.jira.security.JiraAuthenticationContext;
import com.atlassian.plugins.rest.common.multipart.FilePart;
import com.soldara.raven.RavenTestHost.ReportPart;
import com.soldara.raven.customfield.service.RavenCustomFieldValueProvider;
import com.soldara.raven.exception.DeserializationException;
import com.soldara.raven.issuetype.RavenIssueType;
import com.soldara.raven.model.TestRunAdapter;
import com.soldara.raven.rest.api.v1.imports.beans.ImportRequest;
import com.soldara.raven.rest.internal.jira.IssueUpdateBean;
import com.soldara.raven.service.IssueCreatorHelper;
import com.soldara.raven.service.RavenIssueTypeService;
import com.soldara.raven.service.RequirementProjectMappingManager;
import com.soldara.raven.service.executionresult.BeanValidatorService;
import com.soldara.raven.service.executionresult.ExecutionFramework;
import com.soldara.raven.service.executionresult.ImportExecutionResultsService;
import com.soldara.raven.service.impl.result.ImportExecutionResult;
import com.soldara.raven.statuses.TestStatusManager;
import org.junit.Before;
import org.junit.ClassRule;
import org.junit.Test;

import java.io.IOException;
import java.util.EnumSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import static com.soldara.raven.RavenTestHost.resource;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

/**
 * Imports JUnit, NUnit, xUnit, Robot and TestNG XML reports through the plug-in's import service as the multipart
 * import resources hand them over (a results part, the framework, the request), on the stand-in host started from
 * the descriptor (needs the PostgreSQL of .ci/run). The reports are under reports/ of the test resources.
 */
public class RavenImportJobTest {

    /**
     * The project key the host is built with; imports meant to succeed use it, while "NOSUCH" is
     * used where the project must not be found.
     */
    private static final String PROJECT_KEY = "IMPJ";

    /**
     * As a JUnit class rule the host starts once around the whole class, so projects, issues and
     * requirement mappings persist from test to test, and tests must not depend on running in any
     * order.
     */
    @ClassRule
    public static final RavenTestHost host = new RavenTestHost(PROJECT_KEY, "Imports", "importer", "Importer", "importer@example.com",
                ProjectPermissions.BROWSE_PROJECTS, ProjectPermissions.CREATE_ISSUES, ProjectPermissions.EDIT_ISSUES);

    /**
     * Runs before every test so each import and issue creation happens as host.tester, the user
     * the host was built with alongside browse, create and edit permissions.
     */
    @Before
    public void logIn() {
        host.logIn(host.tester);
    }

    @Test
    public void reportForAnUnknownProjectIsRefusedAndNothingIsCreated() throws Exception {
        // A real test issue makes the report's @TEST_KEY@ placeholder resolve, so the refusal can
        // only come from the unknown project.
        Issue test = host.createIssue(RavenIssueType.TEST, "Adds two numbers");
        // Counted after the test issue is created, so the final comparison sees only issues the
        // import itself would add.
        long issuesBefore = ComponentAccessor.getComponent(IssueManager.class).getIssueCountForProject(host.project.getId());
        String report = resource("reports/junit-test-key.xml").replace("@TEST_KEY@", test.getKey());

        ImportExecutionResult result = importJUnit(new ReportPart("junit-test-key.xml", report), new ImportRequest().setProjectKey("NOSUCH"));

        // The expected message comes from the same i18n helper with "NOSUCH" as its argument, so
        // the assertion follows the translation text instead of a fixed string.
        String refusal = ComponentAccessor.getComponent(JiraAuthenticationContext.class).getI18nHelper()
                .getText("import-execution.error.project-not-found", "NOSUCH");
        // Only requires the refusal to be among the messages, whereas the keyless case below
        // requires it to be the sole message. The collection is the failure message, so a mismatch
        // prints what was reported.
        assertTrue(String.valueOf(result.getErrorCollection()), result.getErrorCollection().getErrorMessages().contains(refusal));
        assertNull(result.getTestExecution());
        assertEquals(issuesBefore, ComponentAccessor.getComponent(IssueManager.class).getIssueCountForProject(host.project.getId()));
    }

    @Test
    public void reportWithoutTestKeysForAnUnknownProjectIsRefused() throws Exception {
        ImportExecutionResult result = importJUnit(new ReportPart("junit.xml", resource("reports/junit.xml")), new ImportRequest().setProjectKey("NOSUCH"));

        String refusal = ComponentAccessor.getComponent(JiraAuthenticationContext.class).getI18nHelper()
                .getText("import-execution.error.project-not-found", "NOSUCH");
        // Copying the messages into a List and comparing against a one-element list demands
        // exactly one error, the refusal.
        assertEquals(List.of(refusal), List.copyOf(result.getErrorCollection().getErrorMessages()));
        assertNull(result.getTestExecution());
    }

    @Test
    public void cutReportIsRefusedBeforeAnythingIsCreated() throws Exception {
        long issuesBefore = ComponentAccessor.getComponent(IssueManager.class).getIssueCountForProject(host.project.getId());

        // The import must throw DeserializationException; any returned result, with or without
        // errors, reaches fail.
        try {
            importJUnit(new ReportPart("broken.xml", resource("reports/broken.xml")), new ImportRequest().setProjectKey(PROJECT_KEY));
            fail("a cut JUnit report was imported");
        } catch (DeserializationException expected) {
            // An unchanged count shows the broken report is rejected while parsing, before any
            // issue is written.
            assertEquals(issuesBefore, ComponentAccessor.getComponent(IssueManager.class).getIssueCountForProject(host.project.getId()));
        }
    }

    @Test
    public void reportWithAPassAndAFailBecomesAnExecutionWithTwoTestsAndTheirRuns() throws Exception {
        // execution-info.json is parsed by the helper into an IssueUpdateBean; passing it as
        // execution data asks the import to create a new execution, whose summary is then expected
        // to be "Nightly JUnit run".
        IssueUpdateBean info = host.bean(IssueCreatorHelper.class)
                .parseExecutionResultFile(new ReportPart("execution-info.json", resource("reports/execution-info.json")));
        ImportRequest request = new ImportRequest().setProjectKey(PROJECT_KEY).setTestExecutionData(info);

        ImportExecutionResult result = importJUnit(new ReportPart("junit.xml", resource("reports/junit.xml")), request);

        assertFalse(String.valueOf(result.getErrorCollection()), result.hasErrors());
        Issue execution = result.getTestExecution();
        assertNotNull(execution);
        RavenIssueTypeService issueTypes = host.bean(RavenIssueTypeService.class);
        assertTrue(issueTypes.isIssueOfType(execution, RavenIssueType.TESTEXECUTION));
        assertEquals(host.project.getId(), execution.getProjectId());
        assertEquals("Nightly JUnit run", execution.getSummary());

        // One run per testcase in junit.xml, so two.
        List<TestRunAdapter> runs = result.getTestRunImport().getTestRunAdapters();
        assertEquals(2, runs.size());
        TestStatusManager statuses = host.bean(TestStatusManager.class);
        // toMap throws on a repeated key, so two runs whose tests share a summary would also fail
        // here.
        Map<String, String> statusBySummary = runs.stream().collect(Collectors.toMap(run -> run.getTest().getSummary(),
                run -> statuses.getStatus(run.getTestRun().getStatus()).getName()));
        assertEquals(Map.of("adds", "PASS", "divides", "FAIL"), statusBySummary);
        for (TestRunAdapter run : runs) {
            assertTrue(issueTypes.isIssueOfType(run.getTest(), RavenIssueType.TEST));
            assertEquals(host.project.getId(), run.getTest().getProjectId());
            assertEquals(execution.getId(), run.getTestExecution().getId());
        }
        // The two runs must point at separate test issues, not one test run twice.
        assertNotEquals(runs.get(0).getTest().getId(), runs.get(1).getTest().getId());
    }

    @Test
    public void reportImportedAgainIntoItsExecutionUpdatesTheSameRuns() throws Exception {
        String report = resource("reports/junit.xml");
        IssueUpdateBean info = host.bean(IssueCreatorHelper.class)
                .parseExecutionResultFile(new ReportPart("execution-info.json", resource("reports/execution-info.json")));
        ImportExecutionResult first = importJUnit(new ReportPart("junit.xml", report),
                new ImportRequest().setProjectKey(PROJECT_KEY).setTestExecutionData(info));
        assertFalse(String.valueOf(first.getErrorCollection()), first.hasErrors());
        String execution = first.getTestExecution().getKey();

        // (?s) lets . cross line breaks, and the greedy .* removes everything from the first
        // <failure to the last </failure>, so the "divides" case has no failure element and should
        // now pass.
        String fixed = report.replaceAll("(?s)<failure.*</failure>", "");
        // Naming the execution by key, with no execution data, directs the second import into the
        // existing execution instead of creating a new one.
        ImportExecutionResult again = importJUnit(new ReportPart("junit.xml", fixed),
                new ImportRequest().setProjectKey(PROJECT_KEY).setTestExecutionKey(execution));

        assertFalse(String.valueOf(again.getErrorCollection()), again.hasErrors());
        assertEquals(execution, again.getTestExecution().getKey());
        TestStatusManager statuses = host.bean(TestStatusManager.class);
        Map<Integer, String> statusByRun = again.getTestRunImport().getTestRunAdapters().stream().collect(Collectors.toMap(
                run -> run.getTestRun().getID(), run -> statuses.getStatus(run.getTestRun().getStatus()).getName()));
        // Every run ID from the first import is mapped to PASS. Equality with statusByRun proves
        // the second import touched exactly those runs, created none, and left all of them
        // passing.
        Map<Integer, String> firstRuns = first.getTestRunImport().getTestRunAdapters().stream().collect(Collectors.toMap(
                run -> run.getTestRun().getID(), run -> "PASS"));
        assertEquals(firstRuns, statusByRun);
    }

    @Test
    public void requirementsListedWithCommaAndSpaceAreAllTaken() throws Exception {
        // Mapping the host project as a requirement project lets the two Story issues below serve
        // as requirements of the imported test.
        String story = host.requirementIssueTypeId("Story");
        host.bean(RequirementProjectMappingManager.class).addProjects(List.of(host.project));
        Issue login = host.createIssue(story, "Customers log in");
        Issue logout = host.createIssue(story, "Customers log out");
        // The requirements property joins two keys with ", ", so the parser must split on the
        // comma and drop the space; a plain comma split would leave " KEY" and miss the second
        // requirement.
        String report = "<testsuites><testsuite name=\"AuthTest\"><testcase classname=\"com.acme.AuthTest\" name=\"logsIn\">"
                + "<properties><property name=\"requirements\" value=\"" + login.getKey() + ", " + logout.getKey() + "\"/>"
                + "</properties></testcase></testsuite></testsuites>";
        IssueUpdateBean info = host.bean(IssueCreatorHelper.class)
                .parseExecutionResultFile(new ReportPart("execution-info.json", resource("reports/execution-info.json")));

        ImportExecutionResult result = importJUnit(new ReportPart("junit.xml", report),
                new ImportRequest().setProjectKey(PROJECT_KEY).setTestExecutionData(info));

        assertFalse(String.valueOf(result.getErrorCollection().getErrorMessages()), result.hasErrors());
        // orElseThrow(AssertionError::new) fails the test if no execution import was recorded;
        // get(0) is the report's single testcase.
        assertEquals(Set.of(login.getKey(), logout.getKey()),
                result.getTestExecutionImport().orElseThrow(AssertionError::new).getTestResults().get(0).getRequirements());
    }

    @Test
    public void nunitReportWithAPassAndAFailBecomesAnExecutionWithAGenericTestAndARunPerCase() throws Exception {
        // Same flow as the JUnit case but parsed as NUnit; case names are capitalised in this
        // report.
        ImportExecutionResult result = importWithExecutionInfo(ExecutionFramework.NUNIT, "nunit-pass-fail.xml");

        assertGenericTestAndRunPerCase(result, Map.of("Adds", "PASS", "Divides", "FAIL"));
    }

    @Test
    public void xunitReportWithAPassAndAFailBecomesAnExecutionWithAGenericTestAndARunPerCase() throws Exception {
        // xUnit parsing of an equivalent pass/fail report, expecting the same summaries as NUnit.
        ImportExecutionResult result = importWithExecutionInfo(ExecutionFramework.XUNIT, "xunit-pass-fail.xml");

        assertGenericTestAndRunPerCase(result, Map.of("Adds", "PASS", "Divides", "FAIL"));
    }

    @Test
    public void robotReportWithAPassAndAFailBecomesAnExecutionWithAGenericTestAndARunPerCase() throws Exception {
        // Robot test names carry spaces, and the summaries must keep them intact.
        ImportExecutionResult result = importWithExecutionInfo(ExecutionFramework.ROBOT, "robot-pass-fail.xml");

        assertGenericTestAndRunPerCase(result, Map.of("Adds Numbers", "PASS", "Divides Numbers", "FAIL"));
    }

    @Test
    public void testngReportWithAPassAndAFailBecomesAnExecutionWithAGenericTestAndARunPerCase() throws Exception {
        // TestNG method names stay lower-case, as in the JUnit report.
        ImportExecutionResult result = importWithExecutionInfo(ExecutionFramework.TESTNG, "testng-pass-fail.xml");

        assertGenericTestAndRunPerCase(result, Map.of("adds", "PASS", "divides", "FAIL"));
    }

    /**
     * Every JUnit test in the class goes through this, so the framework argument is fixed in one
     * place.
     */
    private static ImportExecutionResult importJUnit(FilePart results, ImportRequest request) {
        return importReport(results, request, ExecutionFramework.JUNIT);
    }

    private static ImportExecutionResult importReport(FilePart results, ImportRequest request, ExecutionFramework framework) {
        // An empty capability set is passed rather than null, so no optional validator capability
        // is requested for any import here.
        return host.bean(ImportExecutionResultsService.class).importResultsFromPart(results, request, framework,
                EnumSet.noneOf(BeanValidatorService.Capability.class));
    }

    /** Imports the report of reports/ into a new execution of the test project described by reports/execution-info.json. */
    private static ImportExecutionResult importWithExecutionInfo(ExecutionFramework framework, String report) throws IOException {
        // Each call parses the execution data again, so every framework test gets its own new
        // execution.
        IssueUpdateBean info = host.bean(IssueCreatorHelper.class)
                .parseExecutionResultFile(new ReportPart("execution-info.json", resource("reports/execution-info.json")));
        ImportRequest request = new ImportRequest().setProjectKey(PROJECT_KEY).setTestExecutionData(info);
        // The report name is used both as the part's file name and as the path under reports/.
        return importReport(new ReportPart(report, resource("reports/" + report)), request, framework);
    }

    /** The result is a new execution of the project with one run, of its own Generic test, per summary, in that status. */
    private static void assertGenericTestAndRunPerCase(ImportExecutionResult result, Map<String, String> statusBySummary) {
        // The error collection is the failure message, so a rejected import shows its reasons.
        assertFalse(String.valueOf(result.getErrorCollection()), result.hasErrors());
        Issue execution = result.getTestExecution();
        assertNotNull(execution);
        assertTrue(host.bean(RavenIssueTypeService.class).isIssueOfType(execution, RavenIssueType.TESTEXECUTION));
        assertEquals(host.project.getId(), execution.getProjectId());

        List<TestRunAdapter> runs = result.getTestRunImport().getTestRunAdapters();
        // Comparing sizes first catches extra runs; on its own the map comparison would fail on
        // duplicates but not explain the count.
        assertEquals(statusBySummary.size(), runs.size());
        TestStatusManager statuses = host.bean(TestStatusManager.class);
        assertEquals(statusBySummary, runs.stream().collect(Collectors.toMap(run -> run.getTest().getSummary(),
                run -> statuses.getStatus(run.getTestRun().getStatus()).getName())));
        RavenCustomFieldValueProvider fields = host.bean(RavenCustomFieldValueProvider.class);
        for (TestRunAdapter run : runs) {
            // The test key is the failure message, naming the test that is not marked Generic.
            assertTrue(run.getTest().getKey(), fields.isGenericTest(run.getTest()));
            assertEquals(host.project.getId(), run.getTest().getProjectId());
            assertEquals(execution.getId(), run.getTestExecution().getId());
        }
        // A distinct count equal to the run count means every case got its own test issue; for two
        // runs, two distinct IDs.
        assertEquals(runs.size(), runs.stream().map(run -> run.getTest().getId()).distinct().count());
    }

}
