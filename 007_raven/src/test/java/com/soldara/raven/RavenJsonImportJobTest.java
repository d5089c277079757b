package com.soldara.raven;

import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.issue.fields.CustomField;
import com.atlassian.jira.permission.ProjectPermissions;
import com.atlassian.plugins.rest.common.multipart.FilePart;
import com.soldara.raven.RavenTestHost.ReportPart;
import com.soldara.raven.customfield.CustomFieldKey;
import com.soldara.raven.issuetype.RavenIssueType;
import com.soldara.raven.model.TestRunAdapter;
import com.soldara.raven.model.TestType;
import com.soldara.raven.model.customtesttype.CustomTestTypeKind;
import com.soldara.raven.rest.api.v1.imports.beans.ImportRequest;
import com.soldara.raven.service.IssueCreatorHelper;
import com.soldara.raven.service.RavenIssueTypeService;
import com.soldara.raven.service.executionresult.BeanValidatorService;
import com.soldara.raven.service.executionresult.ExecutionFramework;
import com.soldara.raven.service.executionresult.ImportExecutionResultsService;
import com.soldara.raven.service.impl.result.ImportExecutionResult;
import com.soldara.raven.service.testversion.TestVersionManager;
import com.soldara.raven.statuses.TestStatusManager;
import com.soldara.raven.util.CustomFieldUtil;
import org.junit.Before;
import org.junit.ClassRule;
import org.junit.Test;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.EnumSet;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import static com.soldara.raven.RavenTestHost.resource;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

/**
 * Imports the JSON result formats (the plug-in's native format, Cucumber JSON alone or zipped, Behave JSON) through the plug-in's
 * import service as the multipart import resources hand them over, on the stand-in host started from the
 * descriptor (needs the PostgreSQL of .ci/run). The reports are under reports/ of the test resources.
 */
public class RavenJsonImportJobTest {

    /**
     * The project key also goes into the Test Execution data built in importReport.
     */
    private static final String PROJECT_KEY = "JSON";

    @ClassRule
    public static final RavenTestHost host = new RavenTestHost(PROJECT_KEY, "JSON imports", "jsonimporter", "JSON Importer", "jsonimporter@example.com",
                ProjectPermissions.BROWSE_PROJECTS, ProjectPermissions.CREATE_ISSUES, ProjectPermissions.EDIT_ISSUES);

    @Before
    public void logIn() {
        host.logIn(host.tester);
    }

    @Test
    public void nativeReportRunsTheTestItNamesAndANewTestInANewExecution() throws Exception {
        Issue existing = createTest("Signs in", TestType.GENERIC, CustomTestTypeKind.UNSTRUCTURED);
        // The report's @TEST_KEY@ becomes the key of the Test made here. The import is expected to
        // run that Test rather than create one.
        String report = resource("reports/native-results.json").replace("@TEST_KEY@", existing.getKey());

        ImportExecutionResult result = importReport(ExecutionFramework.XRAY, new ReportPart("native-results.json", report),
                "Nightly native run");

        Issue execution = assertExecution(result, "Nightly native run");
        Map<String, String> statuses = statusBySummary(result, execution);
        assertEquals(Map.of("Signs in", "PASS", "Signs out", "FAIL"), statuses);
        List<TestRunAdapter> runs = result.getTestRunImport().getTestRunAdapters();
        // The run of "Signs in" must be of the existing Test, by id.
        assertEquals(existing.getId(), runs.stream().filter(run -> "Signs in".equals(run.getTest().getSummary()))
                .findFirst().orElseThrow(AssertionError::new).getTest().getId());
        // "Signs out" matches no Test made here. Its Test is made by the import and is expected to
        // be generic.
        Issue created = runs.stream().filter(run -> "Signs out".equals(run.getTest().getSummary()))
                .findFirst().orElseThrow(AssertionError::new).getTest();
        assertEquals(TestType.GENERIC, testType(created));
    }

    @Test
    public void nativeReportSetsTheStepStatusesOfTheManualTestItNamesAndKeepsItsVersion() throws Exception {
        Issue test = host.createManualTest("Pays by card", "Open the cart", "Pay with a valid card");
        String report = resource("reports/native-manual-steps.json").replace("@TEST_KEY@", test.getKey());

        ImportExecutionResult result = importReport(ExecutionFramework.XRAY, new ReportPart("native-manual-steps.json", report),
                "Nightly manual run");

        Issue execution = assertExecution(result, "Nightly manual run");
        assertEquals(Map.of("Pays by card", "FAIL"), statusBySummary(result, execution));
        TestRunAdapter run = result.getTestRunImport().getTestRunAdapters().get(0);
        assertEquals(test.getId(), run.getTest().getId());
        // The run is FAIL while its two steps are PASS then FAIL, in the order stepStatuses
        // answers them.
        assertEquals(List.of("PASS", "FAIL"), new ArrayList<>(host.stepStatuses(run.getTestRun()).values()));
        // the report names the test by key only: its one version is run, no new one is made
        assertEquals(1, host.bean(TestVersionManager.class).getTestVersions(test.getId()).size());
    }

    @Test
    public void nativeReportNamingAnUnknownExecutorRunsTheTestAsTheImportingUser() throws Exception {
        Issue test = createTest("Signs up", TestType.GENERIC, CustomTestTypeKind.UNSTRUCTURED);
        // An executedBy naming no user is expected neither to fail the import nor to drop the run.
        String report = "{\"tests\": [{\"testKey\": \"" + test.getKey() + "\", \"status\": \"PASS\", \"executedBy\": \"no-such-user\"}]}";

        ImportExecutionResult result = importReport(ExecutionFramework.XRAY, new ReportPart("native-executor.json", report),
                "Nightly executor run");

        Issue execution = assertExecution(result, "Nightly executor run");
        assertEquals(Map.of("Signs up", "PASS"), statusBySummary(result, execution));
        // The run's user falls back to the importing user's key.
        assertEquals(host.tester.getKey(), result.getTestRunImport().getTestRunAdapters().get(0).getTestRun().getUser());
    }

    @Test
    public void cucumberReportRunsTheTaggedCucumberTestsWithTheirScenarioStatuses() throws Exception {
        Issue signsIn = createTest("Cucumber signs in", TestType.CUCUMBER, CustomTestTypeKind.GHERKIN);
        Issue signsOut = createTest("Cucumber signs out", TestType.CUCUMBER, CustomTestTypeKind.GHERKIN);
        String report = resource("reports/cucumber-login.json")
                .replace("@PASSING_KEY@", signsIn.getKey()).replace("@FAILING_KEY@", signsOut.getKey());

        ImportExecutionResult result = importReport(ExecutionFramework.CUCUMBER, new ReportPart("cucumber-login.json", report),
                "Nightly Cucumber run");

        Issue execution = assertExecution(result, "Nightly Cucumber run");
        assertEquals(Map.of("Cucumber signs in", "PASS", "Cucumber signs out", "FAIL"), statusBySummary(result, execution));
        for (TestRunAdapter run : result.getTestRunImport().getTestRunAdapters()) {
            assertEquals(TestType.CUCUMBER, testType(run.getTest()));
        }
    }

    @Test
    public void cucumberArchiveRunsTheTaggedCucumberTestsOfItsReports() throws Exception {
        Issue signsIn = createTest("Archived signs in", TestType.CUCUMBER, CustomTestTypeKind.GHERKIN);
        Issue signsOut = createTest("Archived signs out", TestType.CUCUMBER, CustomTestTypeKind.GHERKIN);
        String report = resource("reports/cucumber-login.json")
                .replace("@PASSING_KEY@", signsIn.getKey()).replace("@FAILING_KEY@", signsOut.getKey());
        ByteArrayOutputStream archive = new ByteArrayOutputStream();
        // Closing the zip writes its central directory. toByteArray is called only after the try
        // block, or the archive would be cut short.
        try (ZipOutputStream zip = new ZipOutputStream(archive)) {
            // The report sits in a folder inside the archive, not at its root.
            zip.putNextEntry(new ZipEntry("results/cucumber-login.json"));
            zip.write(report.getBytes(StandardCharsets.UTF_8));
            zip.closeEntry();
        }

        ImportExecutionResult result = importReport(ExecutionFramework.CUCUMBER, new ReportPart("cucumber-results.zip", archive.toByteArray()),
                "Nightly archived Cucumber run");

        Issue execution = assertExecution(result, "Nightly archived Cucumber run");
        assertEquals(Map.of("Archived signs in", "PASS", "Archived signs out", "FAIL"), statusBySummary(result, execution));
    }

    @Test
    public void behaveReportRunsTheTaggedTestsWithTheirScenarioStatuses() throws Exception {
        // Behave scenarios are expected to run Tests of the Cucumber type with the Gherkin kind.
        Issue signsIn = createTest("Behave signs in", TestType.CUCUMBER, CustomTestTypeKind.GHERKIN);
        Issue signsOut = createTest("Behave signs out", TestType.CUCUMBER, CustomTestTypeKind.GHERKIN);
        String report = resource("reports/behave-login.json")
                .replace("@PASSING_KEY@", signsIn.getKey()).replace("@FAILING_KEY@", signsOut.getKey());

        ImportExecutionResult result = importReport(ExecutionFramework.BEHAVE, new ReportPart("behave-login.json", report),
                "Nightly Behave run");

        Issue execution = assertExecution(result, "Nightly Behave run");
        assertEquals(Map.of("Behave signs in", "PASS", "Behave signs out", "FAIL"), statusBySummary(result, execution));
        for (TestRunAdapter run : result.getTestRunImport().getTestRunAdapters()) {
            assertEquals(TestType.CUCUMBER, testType(run.getTest()));
        }
    }

    /** Imports the report with the Test Execution data of an info part naming the project and the summary. */
    private static ImportExecutionResult importReport(ExecutionFramework framework, FilePart results, String summary) {
        // The summary goes into the JSON unescaped, so it must contain no quote or backslash.
        String info = "{\"fields\": {\"project\": {\"key\": \"" + PROJECT_KEY + "\"}, \"summary\": \"" + summary + "\"}}";
        ImportRequest request = new ImportRequest().setProjectKey(PROJECT_KEY).setTestExecutionData(
                host.bean(IssueCreatorHelper.class).parseExecutionResultFile(new ReportPart("execution-info.json", info)));
        return host.bean(ImportExecutionResultsService.class).importResultsFromPart(results, request, framework,
                EnumSet.noneOf(BeanValidatorService.Capability.class));
    }

    private static Issue assertExecution(ImportExecutionResult result, String summary) {
        assertFalse(String.valueOf(result.getErrorCollection()), result.hasErrors());
        Issue execution = result.getTestExecution();
        assertNotNull(execution);
        assertTrue(host.bean(RavenIssueTypeService.class).isIssueOfType(execution, RavenIssueType.TESTEXECUTION));
        assertEquals(host.project.getId(), execution.getProjectId());
        assertEquals(summary, execution.getSummary());
        return execution;
    }

    /** The status of each run by the summary of its test, each run checked to be of a Test of the project in the execution. */
    private static Map<String, String> statusBySummary(ImportExecutionResult result, Issue execution) {
        List<TestRunAdapter> runs = result.getTestRunImport().getTestRunAdapters();
        RavenIssueTypeService issueTypes = host.bean(RavenIssueTypeService.class);
        for (TestRunAdapter run : runs) {
            assertTrue(issueTypes.isIssueOfType(run.getTest(), RavenIssueType.TEST));
            assertEquals(host.project.getId(), run.getTest().getProjectId());
            assertEquals(execution.getId(), run.getTestExecution().getId());
        }
        TestStatusManager statuses = host.bean(TestStatusManager.class);
        // Summaries are the map keys, so the tests of one report need distinct summaries, or toMap
        // throws.
        return runs.stream().collect(Collectors.toMap(run -> run.getTest().getSummary(),
                run -> statuses.getStatus(run.getTestRun().getStatus()).getName()));
    }

    private static TestType testType(Issue test) {
        TestVersionManager versions = host.bean(TestVersionManager.class);
        // The type is read from the Test's current version.
        return versions.getTestType(versions.getCurrentTestVersion(test.getId()));
    }

    /** A Test of the test type, the project's option of that type added first as the custom test types page does. */
    private static Issue createTest(String summary, TestType type, CustomTestTypeKind kind) {
        // A missing Test Type field fails the test at once.
        CustomField testTypeField = CustomFieldUtil.getCustomFieldSafe(CustomFieldKey.TEST_TYPE).orElseThrow(AssertionError::new);
        String optionId = host.testTypeOption(type, kind);
        Issue test = host.createIssue(RavenIssueType.TEST, summary, input -> input.addCustomFieldValue(testTypeField.getIdAsLong(), optionId));
        // This checks that the option id gave the Test the wanted type before the Test is used in
        // a report.
        assertEquals(type, testType(test));
        return test;
    }

}
