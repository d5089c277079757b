package com.soldara.raven;

import com.atlassian.activeobjects.external.ActiveObjects;
import com.atlassian.jira.component.ComponentAccessor;
import com.atlassian.jira.config.ReindexMessageManager;
import com.atlassian.jira.config.StatusManager;
import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.issue.IssueManager;
import com.atlassian.jira.permission.ProjectPermissions;
import com.atlassian.jira.security.JiraAuthenticationContext;
import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.jira.util.ErrorCollection;
import com.atlassian.jira.util.I18nHelper;
import com.soldara.raven.attachment.RavenAttachmentUtils;
import com.soldara.raven.beans.AttachmentBean;
import com.soldara.raven.beans.ExecStatusBarBean;
import com.soldara.raven.beans.ServiceResultBean;
import com.soldara.raven.beans.execution.EvidenceBean;
import com.soldara.raven.beans.TestExecStatusBean;
import com.soldara.raven.beans.TestRunDefectBean;
import com.soldara.raven.beans.TestStepsResultWikiBean;
import com.soldara.raven.beans.WikiFieldBean;
import com.soldara.raven.beans.customfields.CustomFieldBean;
import com.soldara.raven.beans.customfields.FieldValuesBean;
import com.soldara.raven.beans.execution.UpdateTestRunCustomFields;
import com.soldara.raven.beans.testversion.BasicTestVersionBean;
import com.soldara.raven.beans.timetracking.TimeTrackingBean;
import com.soldara.raven.configuration.RavenConfiguration;
import com.soldara.raven.configuration.RavenConfigurationService;
import com.soldara.raven.configuration.activecontextware.ActiveContext;
import com.soldara.raven.configuration.activecontextware.config.ConfigStringValue;
import com.soldara.raven.customfield.CustomFieldKey;
import com.soldara.raven.customfield.service.RavenCustomFieldValueProvider;
import com.soldara.raven.issue.view.testexec.beans.TestExecBeanFactory;
import com.soldara.raven.issuetype.RavenIssueType;
import com.soldara.raven.model.TestEnvironment;
import com.soldara.raven.model.TestRun;
import com.soldara.raven.model.TestStepResult;
import com.soldara.raven.model.TestType;
import com.soldara.raven.model.customfields.CustomFieldConstants;
import com.soldara.raven.model.customfields.CustomFieldType2;
import com.soldara.raven.model.customfields.FieldEntity;
import com.soldara.raven.model.customfields.NativeField;
import com.soldara.raven.model.parameterizedtests.TestRunIteration;
import com.soldara.raven.parameterizedtest.dataset.bean.DatasetBean;
import com.soldara.raven.parameterizedtest.dataset.bean.DatasetEntityType;
import com.soldara.raven.parameterizedtest.dataset.bean.DatasetKey;
import com.soldara.raven.parameterizedtest.dataset.service.DatasetMementoService;
import com.soldara.raven.requirement.CachedRequirementCoverageService;
import com.soldara.raven.requirement.RequirementStatus;
import com.soldara.raven.requirement.RequirementStatusCount;
import com.soldara.raven.requirement.scope.VersionScope;
import com.soldara.raven.rest.api.beans.CollectionBean;
import com.soldara.raven.rest.api.beans.testrun.TestRunBeanFactory;
import com.soldara.raven.rest.api.beans.testrun.TestStepResultWikiBean;
import com.soldara.raven.rest.api.beans.testrun.UpdateTestStepResultBean;
import com.soldara.raven.rest.api.v2.dataset.beans.TestRunIterationResponseBean;
import com.soldara.raven.rest.api.v2.dataset.beans.TestRunIterationStatusInformationBean;
import com.soldara.raven.rest.api.v2.testrun.beans.TestRunBeanV2;
import com.soldara.raven.rest.api.v2.testrun.beans.TestStepResultBeanV2;
import com.soldara.raven.rest.api.v2.testrun.beans.TestStepResultResponseBean;
import com.soldara.raven.rest.internal.testversion.bean.CreateVersionBean;
import com.soldara.raven.service.DatasetManager;
import com.soldara.raven.service.RavenAttachmentService;
import com.soldara.raven.service.RavenFieldConfigService;
import com.soldara.raven.service.RavenFieldService;
import com.soldara.raven.service.TestRunManager;
import com.soldara.raven.service.TestRunService;
import com.soldara.raven.service.TestStepResultManager;
import com.soldara.raven.service.TestStepResultService;
import com.soldara.raven.service.analytics.XrayEventPublisherService;
import com.soldara.raven.service.modulartests.ModularTestsManager;
import com.soldara.raven.service.modulartests.ModularTestsService;
import com.soldara.raven.service.timetracking.TestRunTimeTrackingService;
import com.soldara.raven.service.testversion.TestVersionManager;
import com.soldara.raven.service.testversion.TestVersionService;
import com.soldara.raven.statuses.CustomTestRunStatus;
import com.soldara.raven.statuses.NativeTestRunStatus;
import com.soldara.raven.statuses.TestRunStatus;
import com.soldara.raven.statuses.TestStatusManager;
import com.soldara.raven.statuses.TestStatusService;
import com.soldara.raven.statuses.steps.AbstractTestStepStatus;
import com.soldara.raven.statuses.steps.NativeTestStepStatus;
import com.soldara.raven.statuses.steps.TestStepStatus;
import com.soldara.raven.statuses.steps.TestStepStatusManager;
import com.soldara.raven.statuses.steps.TestStepStatusService;
import com.soldara.raven.util.CustomFieldUtil;
import com.soldara.raven.util.OperationResult;
import com.soldara.raven.webwork.preferences.XrayTestStatusConfigurationAction;
import com.soldara.raven.webwork.preferences.XrayTestStepStatusConfigurationAction;
import org.codehaus.jackson.map.ObjectMapper;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import javax.ws.rs.core.Response;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/**
 * The job "execute a test run" on the stand-in host started from the descriptor (needs the PostgreSQL of .ci/run):
 * a manual Test with its steps (made through the plug-in's step service) is added to a Test Execution as the test
 * execution's REST resource does, which makes a run to do; status changes then go through the plug-in's test run
 * service as the REST test run resource sends them. The rules are checked on the run and on the Test Execution's
 * status bar.
 */
public class RavenTestRunJobTest {

    private static final String PROJECT_KEY = "RUNS";
    /**
     * A suffix for names the database keeps between runs (custom statuses, step statuses, run
     * fields), so a run never meets a name an earlier run left behind. For example, 1,000,000 ms
     * in base 36 is "lfls".
     */
    private static final String RUN = Long.toString(System.currentTimeMillis(), 36);
    private static final String STORY = "Story";

    @ClassRule
    public static final RavenTestHost host = new RavenTestHost(PROJECT_KEY, "Runs", "runner", "Runner", "runner@example.com", ProjectPermissions.BROWSE_PROJECTS,
                ProjectPermissions.CREATE_ISSUES, ProjectPermissions.EDIT_ISSUES, ProjectPermissions.LINK_ISSUES,
                ProjectPermissions.ADMINISTER_PROJECTS, ProjectPermissions.CREATE_ATTACHMENTS);
    private static ApplicationUser viewer;

    @BeforeClass
    public static void addOnlooker() {
        // A user with browse rights only, for the refusals (FORBIDDEN) below.
        viewer = host.createUser("onlooker", "Onlooker", "onlooker@example.com", ProjectPermissions.BROWSE_PROJECTS);
    }

    @Before
    public void logIn() {
        // Tests that switch to the viewer (refusals, evidence) stay logged in as the viewer when
        // they end, so each test logs the tester in again first; without this the next test would
        // run with browse rights only.
        host.logIn(host.tester);
    }

    @Test
    public void aManualRunToDoCannotBePassedByHand() {
        Issue test = host.createManualTest("Pay by card", "Open the cart", "Pay with a valid card");
        Issue testExecution = host.createIssue(RavenIssueType.TESTEXECUTION, "Release run");
        TestRun run = host.addToExecution(testExecution, test);
        // A run added to an execution starts to do, and the status bar counts it there.
        assertEquals(NativeTestRunStatus.TODO.getId(), run.getStatus());
        assertEquals(Map.of("TODO", 1L), counts(testExecution));

        // a manual run passes through its steps only; by hand it may be failed or aborted
        ServiceResultBean<String> passed = host.bean(TestRunService.class).updateTestRunStatus(reload(run), "PASS");
        assertTrue("a manual run to do was passed by hand", passed.hasErrors());
        assertEquals(ErrorCollection.Reason.VALIDATION_FAILED, passed.getErrorReason());
        // The refused change leaves status and finish date as they were.
        TestRun unchanged = reload(run);
        assertEquals(NativeTestRunStatus.TODO.getId(), unchanged.getStatus());
        assertNull(unchanged.getFinishDate());
        assertEquals(Map.of("TODO", 1L), counts(testExecution));
    }

    @Test
    public void aStatusChangeToAnUnknownStatusOrByAUserWhoMayNotExecuteIsRefused() {
        Issue test = host.createManualTest("Log out", "Press log out");
        Issue testExecution = host.createIssue(RavenIssueType.TESTEXECUTION, "Nightly run");
        TestRun run = host.addToExecution(testExecution, test);
        TestRunService service = host.bean(TestRunService.class);

        // A status nobody defined is NOT_FOUND, not a validation failure.
        ServiceResultBean<String> unknown = service.updateTestRunStatus(reload(run), "NO_SUCH_STATUS");
        assertTrue("a status nobody defined was accepted", unknown.hasErrors());
        assertEquals(ErrorCollection.Reason.NOT_FOUND, unknown.getErrorReason());
        assertEquals(NativeTestRunStatus.TODO.getId(), reload(run).getStatus());

        host.logIn(viewer);
        // The tester gets VALIDATION_FAILED for PASS on a manual run to do, but the viewer gets
        // FORBIDDEN here, so the permission is checked before the manual-run rule. Keep "PASS" and
        // this reason together if the order of checks changes.
        ServiceResultBean<String> refused = service.updateTestRunStatus(reload(run), "PASS");
        assertTrue("a user who may only browse changed the run", refused.hasErrors());
        assertEquals(ErrorCollection.Reason.FORBIDDEN, refused.getErrorReason());
        TestRun unchanged = reload(run);
        assertEquals(NativeTestRunStatus.TODO.getId(), unchanged.getStatus());
        assertNull(unchanged.getFinishDate());
        assertEquals(Map.of("TODO", 1L), counts(testExecution));
    }

    @Test
    public void aManualRunFollowsTheStatusesOfItsSteps() {
        Issue test = host.createManualTest("Reset password", "Ask for a reset mail", "Set a new password");
        Issue testExecution = host.createIssue(RavenIssueType.TESTEXECUTION, "Sprint run");
        TestRun run = host.addToExecution(testExecution, test);

        // as the execution page: the action initialises the run, then its steps are read for the tester
        host.bean(TestRunManager.class).validateTestRun(reload(run));
        // Keyed by step result id. The asserts read keys and values as lists, so this relies on
        // the order being the order of the steps.
        Map<Integer, String> toDo = host.stepStatuses(run);
        assertEquals(List.of("TODO", "TODO"), new ArrayList<>(toDo.values()));
        List<Integer> steps = new ArrayList<>(toDo.keySet());

        setStepStatus(run, steps.get(0), "PASS");
        // One of two steps passed makes the run executing.
        assertEquals(NativeTestRunStatus.EXECUTING.getId(), reload(run).getStatus());
        assertEquals(Map.of("EXECUTING", 1L), counts(testExecution));

        setStepStatus(run, steps.get(1), "PASS");
        // All steps passed passes the run and sets its finish date.
        assertEquals(NativeTestRunStatus.PASS.getId(), reload(run).getStatus());
        assertNotNull(reload(run).getFinishDate());
        assertEquals(Map.of("PASS", 1L), counts(testExecution));

        // A passed run is not locked: setting one step again brings the run back to FAIL, and the
        // other step keeps PASS.
        setStepStatus(run, steps.get(1), "FAIL");
        assertEquals(NativeTestRunStatus.FAIL.getId(), reload(run).getStatus());
        assertEquals(Map.of("FAIL", 1L), counts(testExecution));
        assertEquals(List.of("PASS", "FAIL"), new ArrayList<>(host.stepStatuses(run).values()));
    }

    @Test
    public void aDataDrivenManualRunHasAnIterationPerRowAndFailsWhenAnIterationFails() {
        Issue test = host.createManualTest("Log in as each user", "Log in with the user's password");
        // The dataset hangs on the test's current version. One parameter "user" with two values
        // gives two iterations.
        int version = host.bean(TestVersionManager.class).getCurrentTestVersion(test.getId());
        DatasetKey key = DatasetKey.of(test.getId(), DatasetEntityType.TEST, (long) version);
        OperationResult<DatasetBean> saved = host.bean(DatasetManager.class)
                .saveDataset(key, new DatasetBean(List.of(RavenTestHost.datasetRow("user", 0, "alice", "bob")), key));
        assertTrue(saved.getMessage(), saved.isSuccessful());
        Issue testExecution = host.createIssue(RavenIssueType.TESTEXECUTION, "Users run");
        TestRun run = host.addToExecution(testExecution, test);
        host.bean(TestRunManager.class).validateTestRun(reload(run));

        // as the run view lists the iterations, then reads each one and its steps through the iteration resource
        DatasetMementoService iterations = host.bean(DatasetMementoService.class);
        List<Long> ids = iterations.getIterationsResult(reload(run)).getResult().stream().map(TestRunIteration::getID)
                .collect(Collectors.toList());
        assertEquals(2, ids.size());
        // Each iteration has a single parameter, so joining with no separator gives one
        // "name=value" per iteration.
        assertEquals(List.of("user=alice", "user=bob"), ids.stream().map(id -> iteration(run, id).getParameters().stream()
                .map(p -> p.getName() + "=" + p.getValue()).collect(Collectors.joining())).collect(Collectors.toList()));
        assertEquals(List.of("TODO", "TODO"), ids.stream().map(id -> iteration(run, id).getStatus()).collect(Collectors.toList()));
        List<Integer> steps = ids.stream().map(id -> iterationSteps(run, id)).peek(s -> assertEquals(1, s.size()))
                .map(s -> s.get(0)).collect(Collectors.toList());
        // The test has one step, but each iteration gets its own step result, so the two ids
        // differ.
        assertEquals(2, Set.copyOf(steps).size());

        // One iteration passed and one to do leaves the run executing.
        setIterationStepStatus(run, ids.get(0), steps.get(0), "PASS");
        assertEquals("PASS", iteration(run, ids.get(0)).getStatus());
        assertEquals("TODO", iteration(run, ids.get(1)).getStatus());
        assertEquals(NativeTestRunStatus.EXECUTING.getId(), reload(run).getStatus());

        // One failed iteration fails the run even though the other passed. With both iterations
        // done, the run also gets its finish date.
        setIterationStepStatus(run, ids.get(1), steps.get(1), "FAIL");
        assertEquals("PASS", iteration(run, ids.get(0)).getStatus());
        assertEquals("FAIL", iteration(run, ids.get(1)).getStatus());
        assertEquals(NativeTestRunStatus.FAIL.getId(), reload(run).getStatus());
        assertNotNull(reload(run).getFinishDate());
        assertEquals(Map.of("FAIL", 1L), counts(testExecution));
    }

    @Test
    public void aCustomStatusAnAdministratorAddsIsSetOnARunWhereTheRulesAllowAndCountedOnTheStatusBar() throws Exception {
        // Unique per run because the database keeps statuses and refuses a second of the same
        // name.
        String name = "BLOCKED_" + RUN;
        XrayTestStatusConfigurationAction form = statusForm(name);
        form.doSave();
        assertTrue(String.valueOf(form.getValidationMessage()), form.getSaveSuccess());
        TestRunStatus blocked = host.bean(TestStatusManager.class).getStatus(name);
        assertNotNull(blocked);
        assertFalse(blocked.isNative());
        // From here the status exists, so the finally block removes it even when an assert fails.
        try {
            Issue testExecution = host.createIssue(RavenIssueType.TESTEXECUTION, "Blocked run");
            TestRun toDo = host.addToExecution(testExecution, host.createManualTest("Pay by invoice", "Ask for an invoice"));
            TestRun passed = host.addToExecution(testExecution, host.createManualTest("Pay by voucher", "Enter the voucher"));
            // The passed run has to go through its step, since PASS by hand is refused on a manual
            // run.
            host.bean(TestRunManager.class).validateTestRun(reload(passed));
            setStepStatus(passed, host.stepStatuses(passed).keySet().iterator().next(), "PASS");
            assertEquals(NativeTestRunStatus.PASS.getId(), reload(passed).getStatus());

            // a manual run to do may take any custom status; a passed one no other status at all
            TestRunService service = host.bean(TestRunService.class);
            ServiceResultBean<String> set = service.updateTestRunStatus(reload(toDo), name);
            assertTrue(String.valueOf(set.getErrorMessages()), !set.hasErrors());
            assertEquals(blocked.getId(), reload(toDo).getStatus());
            ServiceResultBean<String> refused = service.updateTestRunStatus(reload(passed), name);
            assertTrue("a passed manual run was given a custom status", refused.hasErrors());
            assertEquals(ErrorCollection.Reason.VALIDATION_FAILED, refused.getErrorReason());
            assertEquals(NativeTestRunStatus.PASS.getId(), reload(passed).getStatus());
            // The bar counts the custom status under its own name, next to the native ones.
            assertEquals(Map.of(name, 1L, "PASS", 1L), counts(testExecution));

            // a second status of a name already taken is refused
            XrayTestStatusConfigurationAction twin = statusForm(name);
            twin.doSave();
            assertFalse("a second status named " + name + " was added", twin.getSaveSuccess());
            assertEquals("name", twin.getValidationField());
            // Compared without case, so no status of the same name in other letter case was added
            // either.
            assertEquals(1, host.bean(TestStatusManager.class).getCustomStatuses().stream()
                    .filter(status -> name.equalsIgnoreCase(status.getName())).count());
        } finally {
            // the database keeps the statuses: the one of this run goes, its runs back to TODO
            host.bean(TestStatusService.class).deleteStatus((CustomTestRunStatus) blocked, NativeTestRunStatus.TODO);
        }
    }

    @Test
    public void aStepStatusWhoseResultsWouldMoveOntoItselfIsNotDeleted() throws Exception {
        TestStepStatusManager manager = host.bean(TestStepStatusManager.class);
        // Unique per run for the same reason as the custom status names.
        TestStepStatus waiting = manager.create("WAIT_" + RUN, "Waiting for a fix", "#8B4513", NativeTestRunStatus.TODO);
        try {
            XrayTestStepStatusConfigurationAction form = new XrayTestStepStatusConfigurationAction(host.bean(TestStatusManager.class),
                    manager, host.bean(TestStepStatusService.class), host.bean(TestRunManager.class),
                    host.bean(XrayEventPublisherService.class), host.bean(TestStepResultManager.class), host.bean(I18nHelper.class), null);
            form.setStatusId(waiting.getId());
            // Migrating the results onto the status being deleted is refused with "error", and the
            // status stays.
            form.setMigrateStatusId(waiting.getId());
            assertEquals("error", form.doDelete());
            assertNotNull(manager.getStatus(waiting.getId()));
        } finally {
            if (manager.getStatus(waiting.getId()) != null) {
                host.bean(TestStepStatusService.class).deleteAndMigrate((AbstractTestStepStatus) waiting, NativeTestStepStatus.TODO);
            }
        }
    }

    @Test
    public void aRequirementIsOkWhileTheRunOfItsTestPassesAndNokWhenItFails() throws Exception {
        Issue requirement = host.createIssue(host.requirementIssueTypeId(STORY), "Customers can pay by invoice");
        Issue test = host.createGenericTest("Pay by invoice");
        host.linkTestToRequirement(test, requirement);
        Issue testExecution = host.createIssue(RavenIssueType.TESTEXECUTION, "Invoice run");
        TestRun run = host.addToExecution(testExecution, test);
        CachedRequirementCoverageService coverage = host.bean(CachedRequirementCoverageService.class);
        VersionScope scope = new VersionScope(null, TestEnvironment.all());
        assertEquals(RequirementStatus.NOTRUN, coverage.getCoverage(requirement, scope).getStatus());

        // the status is set as the REST test run resource sets it; the coverage is not refreshed here
        ServiceResultBean<String> passed = host.bean(TestRunService.class).updateTestRunStatus(reload(run), "PASS");
        assertFalse(passed.getErrorMessages(), passed.hasErrors());
        RequirementStatusCount count = coverage.getCoverage(requirement, scope);
        assertEquals(Set.of(test.getId()), count.getOk());
        assertEquals(RequirementStatus.OK, count.getStatus());

        ServiceResultBean<String> failed = host.bean(TestRunService.class).updateTestRunStatus(reload(run), "FAIL");
        assertFalse(failed.getErrorMessages(), failed.hasErrors());
        // The run's latest status counts: after PASS then FAIL the requirement is NOK.
        assertEquals(RequirementStatus.NOK, coverage.getCoverage(requirement, scope).getStatus());
    }

    @Test
    public void aRequirementIsOkInTheEnvironmentWhereItsTestPassedAndNokInTheOneWhereItFailed() throws Exception {
        Issue requirement = host.createIssue(host.requirementIssueTypeId(STORY), "Customers can pay in any browser");
        Issue test = host.createGenericTest("Pay in the browser");
        host.linkTestToRequirement(test, requirement);
        // the environment is set on create as the host sets the Test Environments labels field
        long environments = CustomFieldUtil.getCustomFieldSafe(CustomFieldKey.TEST_ENVIRONMENTS).orElseThrow(AssertionError::new).getIdAsLong();
        Issue chrome = host.createIssue(RavenIssueType.TESTEXECUTION, "Chrome run", input -> input.addCustomFieldValue(environments, "chrome"));
        Issue firefox = host.createIssue(RavenIssueType.TESTEXECUTION, "Firefox run", input -> input.addCustomFieldValue(environments, "firefox"));
        // Checks that the label reached the execution, so a wrong coverage below is not down to a
        // run with no environment.
        assertEquals(Set.of("chrome"), host.bean(RavenCustomFieldValueProvider.class).getTestEnvironmentNames(chrome));
        ServiceResultBean<String> passed = host.bean(TestRunService.class).updateTestRunStatus(reload(host.addToExecution(chrome, test)), "PASS");
        assertFalse(passed.getErrorMessages(), passed.hasErrors());
        ServiceResultBean<String> failed = host.bean(TestRunService.class).updateTestRunStatus(reload(host.addToExecution(firefox, test)), "FAIL");
        assertFalse(failed.getErrorMessages(), failed.hasErrors());

        CachedRequirementCoverageService coverage = host.bean(CachedRequirementCoverageService.class);
        RequirementStatusCount inChrome = coverage.getCoverage(requirement, new VersionScope(null, TestEnvironment.of("chrome")));
        assertEquals(Set.of(test.getId()), inChrome.getOk());
        assertEquals(RequirementStatus.OK, inChrome.getStatus());
        assertEquals(RequirementStatus.NOK, coverage.getCoverage(requirement, new VersionScope(null, TestEnvironment.of("firefox"))).getStatus());
        // Over all environments the failed Firefox run makes the requirement NOK, although Chrome
        // passed. Chrome PASS plus Firefox FAIL gives OK in chrome, NOK in firefox and NOK for
        // all.
        assertEquals(RequirementStatus.NOK, coverage.getCoverage(requirement, new VersionScope(null, TestEnvironment.all())).getStatus());
    }

    @Test
    public void aDefectAddedToARunIsListedUntilItIsRemoved() {
        Issue defect = host.createIssue(host.defectIssueTypeId(), "Invoice total is wrong");
        Issue testExecution = host.createIssue(RavenIssueType.TESTEXECUTION, "Billing run");
        TestRun run = host.addToExecution(testExecution, host.createGenericTest("Print an invoice"));
        TestRunService service = host.bean(TestRunService.class);

        // as the REST test run resource adds and removes a run's defects
        ServiceResultBean<?> added = service.updateTestRunLinks(reload(run), new CollectionBean<>(List.of(defect.getKey()), List.of()));
        assertFalse(added.getErrorMessages(), added.hasErrors());
        // No warning either: the defect type was accepted.
        assertFalse(added.getWarningMessages(), added.hasWarnings());
        assertEquals(List.of(defect.getKey()), defectKeys(run));

        ServiceResultBean<?> removed = service.updateTestRunLinks(reload(run), new CollectionBean<>(List.of(), List.of(defect.getKey())));
        assertFalse(removed.getErrorMessages(), removed.hasErrors());
        assertEquals(List.of(), defectKeys(run));
    }

    @Test
    public void aTestIsNotAddedToARunAsADefect() {
        // Called only for its effect on the host; the value is not used.
        host.defectIssueTypeId();
        Issue other = host.createGenericTest("Send the invoice");
        Issue testExecution = host.createIssue(RavenIssueType.TESTEXECUTION, "Mail run");
        TestRun run = host.addToExecution(testExecution, host.createGenericTest("Mail an invoice"));

        ServiceResultBean<?> added = host.bean(TestRunService.class).updateTestRunLinks(reload(run),
                new CollectionBean<>(List.of(other.getKey()), List.of()));
        String refusal = ComponentAccessor.getComponent(JiraAuthenticationContext.class).getI18nHelper()
                .getText("public-rest-api.issue.error.invalidDefectType", other.getKey());
        // A Test given as a defect is a warning, not an error, and nothing is linked. The text is
        // built from the same key and issue key the service uses.
        assertTrue("a Test was taken as a defect", added.hasWarnings());
        assertEquals(refusal, added.getWarningMessages());
        assertEquals(List.of(), defectKeys(run));
    }

    @Test
    public void aVersionIsNotCreatedWithoutTheEnterprisePlugIn() throws Exception {
        Issue test = host.createManualTest("Pay by transfer", "Enter the account");
        TestVersionManager versions = host.bean(TestVersionManager.class);
        int first = versions.getCurrentTestVersion(test.getId());

        // the create resource's body: a copy of the current version; it needs the enterprise plug-in the host has not
        CreateVersionBean body = new ObjectMapper().readValue("{\"name\":\"With code\",\"copyVersionId\":" + first
                + ",\"default\":false}", CreateVersionBean.class);
        ServiceResultBean<BasicTestVersionBean> refused = host.bean(TestVersionService.class).createVersion(test.getKey(), body);
        assertTrue("a version was made without the enterprise plug-in", refused.hasErrors());
        assertEquals(ComponentAccessor.getComponent(JiraAuthenticationContext.class).getI18nHelper()
                .getText("common.error.not-enterprise"), refused.getErrorMessages());
        // The refusal leaves the test with its one version.
        assertEquals(List.of(first), versions.getVersionIds(test.getId()));
    }

    @Test
    public void theDefaultVersionIsNotArchived() {
        Issue test = host.createManualTest("Pay in cash", "Hand over the cash");
        TestVersionManager versions = host.bean(TestVersionManager.class);
        int version = versions.getCurrentTestVersion(test.getId());

        ServiceResultBean<BasicTestVersionBean> archived = host.bean(TestVersionService.class).archiveVersion(version, true);
        // The test's only version is its default, and that may not be archived.
        assertTrue("the default version was archived", archived.hasErrors());
        assertEquals(ErrorCollection.Reason.VALIDATION_FAILED, archived.getErrorReason());
        assertFalse(versions.isArchived(version));
        assertEquals(Integer.valueOf(version), versions.getDefaultVersionId(test.getId()));
    }

    @Test
    public void aRunReadAndUpdatedThroughThePublicApiPassesWithItsSteps() {
        Issue test = host.createManualTest("Change the address", "Open the profile", "Save a new address");
        Issue testExecution = host.createIssue(RavenIssueType.TESTEXECUTION, "Profile run");
        TestRun run = host.addToExecution(testExecution, test);

        // the GET of the run, never opened on the execution page: both API versions list its steps to do
        TestRunBeanV2 toDo = apiRun(run);
        assertEquals(List.of("TODO", "TODO"), toDo.getSteps().stream().map(TestStepResultBeanV2::getStatus).collect(Collectors.toList()));
        assertEquals(List.of("TODO", "TODO"), host.bean(TestRunBeanFactory.class).createV1Bean(testRunResult(run)).getSteps().stream()
                .map(TestStepResultWikiBean::getStatus).collect(Collectors.toList()));

        // the PUT of the run, as the v2 resource applies a comment and the steps by the ids the GET gave
        TestRun loaded = testRunResult(run);
        TestRunService service = host.bean(TestRunService.class);
        ServiceResultBean<?> commented = service.updateTestRunComment(loaded, "Done by the API");
        assertFalse(commented.getErrorMessages(), commented.hasErrors());
        // The step ids are those the GET gave, so the PUT matches the steps the caller saw.
        List<UpdateTestStepResultBean> steps = toDo.getSteps().stream()
                .map(step -> new UpdateTestStepResultBean(step.getId(), "PASS", null, null, null, null)).collect(Collectors.toList());
        ServiceResultBean<?> stepped = service.updateTestStepResults(loaded,
                ComponentAccessor.getComponent(IssueManager.class).getIssueObject(loaded.getTestExecIssue()), steps);
        assertFalse(stepped.getErrorMessages(), stepped.hasErrors());

        TestRunBeanV2 passed = apiRun(run);
        assertEquals("PASS", passed.getStatus());
        assertEquals("Done by the API", passed.getComment());
        assertEquals(List.of("PASS", "PASS"), passed.getSteps().stream().map(TestStepResultBeanV2::getStatus).collect(Collectors.toList()));
        assertEquals(NativeTestRunStatus.PASS.getId(), reload(run).getStatus());
        assertEquals(Map.of("PASS", 1L), counts(testExecution));
    }

    @Test
    public void aRunOfATestThatCallsAnotherListsTheCalledStepsInPlaceAndPassesWhenAllOfThemPass() {
        Issue called = host.createManualTest("Enter an address", "Type the street", "Type the town");
        Issue calling = host.createManualTest("Ship to an address", "Fill the cart");
        // as the modular tests resource adds the call as the calling test's second step (no version given: the default)
        ServiceResultBean<Integer> call = host.bean(ModularTestsService.class).createTestCall(calling, called, 2,
                host.bean(TestVersionManager.class).getDefaultTestVersionId(calling.getId()));
        assertFalse(call.getErrorMessages(), call.hasErrors());
        Issue testExecution = host.createIssue(RavenIssueType.TESTEXECUTION, "Shipping run");
        TestRun run = host.addToExecution(testExecution, calling);
        host.bean(TestRunManager.class).validateTestRun(reload(run));

        // the execution page reads the own step and the called test's steps in their order, once each
        assertEquals(List.of("Fill the cart", "Type the street", "Type the town"), stepActions(run));
        Map<Integer, String> toDo = host.stepStatuses(run);
        assertEquals(List.of("TODO", "TODO", "TODO"), new ArrayList<>(toDo.values()));
        // Initialising the run a second time must not add step results: the same ids and statuses
        // come back.
        host.bean(TestRunManager.class).validateTestRun(reload(run));
        assertEquals(toDo, host.stepStatuses(run));
        // Counted straight in the step result table: one own step plus the two called ones is 3,
        // so none was made twice.
        assertEquals(3, host.bean(ActiveObjects.class).count(TestStepResult.class, "TEST_RUN_ID = ?", run.getID()));

        List<Integer> steps = new ArrayList<>(toDo.keySet());
        setStepStatus(run, steps.get(0), "PASS");
        setStepStatus(run, steps.get(1), "PASS");
        // Two of three steps passed leaves the run executing; only the third passes it.
        assertEquals(NativeTestRunStatus.EXECUTING.getId(), reload(run).getStatus());
        setStepStatus(run, steps.get(2), "PASS");
        assertEquals(NativeTestRunStatus.PASS.getId(), reload(run).getStatus());
        assertEquals(List.of("PASS", "PASS", "PASS"), new ArrayList<>(host.stepStatuses(run).values()));
        assertEquals(Map.of("PASS", 1L), counts(testExecution));
    }

    @Test
    public void aCallThatWouldCloseACycleIsRefused() {
        Issue inner = host.createManualTest("Check the stock", "Look up the item");
        Issue outer = host.createManualTest("Reserve an item", "Pick the item");
        ModularTestsService service = host.bean(ModularTestsService.class);
        TestVersionManager versions = host.bean(TestVersionManager.class);
        ServiceResultBean<Integer> call = service.createTestCall(outer, inner, 2, versions.getDefaultTestVersionId(outer.getId()));
        assertFalse(call.getErrorMessages(), call.hasErrors());

        // A test calling itself is refused with its own message, before any cycle check.
        ServiceResultBean<Integer> itself = service.createTestCall(inner, inner, 2, versions.getDefaultTestVersionId(inner.getId()));
        assertTrue("a test was let call itself", itself.hasErrors());
        assertEquals(ErrorCollection.Reason.VALIDATION_FAILED, itself.getErrorReason());
        assertEquals(host.bean(I18nHelper.class).getText("raven.modular-tests.test-call.same-test.error"), itself.getErrorMessages());
        // outer already calls inner, so inner calling outer would make outer → inner → outer.
        ServiceResultBean<Integer> back = service.createTestCall(inner, outer, 2, versions.getDefaultTestVersionId(inner.getId()));
        assertTrue("a call back to its caller was made", back.hasErrors());
        assertEquals(ErrorCollection.Reason.VALIDATION_FAILED, back.getErrorReason());
        assertEquals(host.bean(I18nHelper.class).getText("raven.modular-tests.test-call.circular-dependency.error"), back.getErrorMessages());
        // Refused calls leave nothing stored: inner calls no test, and outer still calls only
        // inner.
        assertEquals(Set.of(), host.bean(ModularTestsManager.class).getCalledTestIds(inner.getId()));
        assertEquals(Set.of(inner.getId()), host.bean(ModularTestsManager.class).getCalledTestIds(outer.getId()));
    }

    @Test
    public void aRequiredTestRunFieldAnAdministratorDefinesTakesAValueOnARunAndIsNotLeftEmpty() {
        // the administration's test run fields page: a required text field for the runs of manual tests
        RavenFieldConfigService fields = host.bean(RavenFieldConfigService.class);
        // Unique per run because the database keeps fields. Required and limited to the runs of
        // manual tests.
        CustomFieldBean browser = new CustomFieldBean(null, "Browser " + RUN, "The browser of the run", null, host.project.getId(),
                CustomFieldType2.SINGLE_LINE_TEXT, null, 0, true, FieldEntity.TEST_RUN, true, List.of(TestType.MANUAL.getValue()), null);
        OperationResult<CustomFieldBean> created = FieldEntity.TEST_RUN.createField(fields, browser);
        assertTrue(created.getMessage(), created.isSuccessful());
        CustomFieldBean field = created.get();
        // From here the field exists, so the finally block removes it even when an assert fails.
        try {
            Issue testExecution = host.createIssue(RavenIssueType.TESTEXECUTION, "Browser run");
            TestRun run = host.addToExecution(testExecution, host.createManualTest("Open the shop", "Open the home page"));
            // as the execution page: the action initialises the run, then the run's custom field resource sets its values
            host.bean(TestRunManager.class).validateTestRun(reload(run));

            ServiceResultBean<?> set = setRunField(run, field, "Firefox");
            assertFalse(set.getErrorMessages(), set.hasErrors());
            assertEquals("Firefox", runFieldValue(run, field));

            // An empty string on a required field is refused, and the stored value stays
            // "Firefox".
            ServiceResultBean<?> emptied = setRunField(run, field, "");
            assertTrue("a required run field was emptied", emptied.hasErrors());
            assertEquals(ErrorCollection.Reason.VALIDATION_FAILED, emptied.getErrorReason());
            assertEquals(host.bean(I18nHelper.class).getText("view-issue-test-section.steps.error.requiredEmptyValue",
                    List.of(field.getName()).toString()), emptied.getErrorMessages());
            assertEquals("Firefox", runFieldValue(run, field));
        } finally {
            // the database keeps the fields: the one of this run goes
            OperationResult<String> deleted = fields.deleteField(field);
            assertTrue(deleted.getMessage(), deleted.isSuccessful());
        }
    }

    @Test
    public void anEvidenceAddedToARunIsListedWithItsContentUntilItIsRemoved() throws Exception {
        Issue testExecution = host.createIssue(RavenIssueType.TESTEXECUTION, "Receipt run");
        TestRun run = host.addToExecution(testExecution, host.createGenericTest("Print a receipt"));
        TestRunService service = host.bean(TestRunService.class);
        byte[] content = "Receipt printed\n".getBytes(StandardCharsets.UTF_8);

        // as the run's attachment blob resource: the file part is written to a temporary file the run service attaches
        File upload = File.createTempFile("attachment-", ".tmp");
        Files.write(upload.toPath(), content);
        // The service attaches the temporary file; the run's attachment list should then hold one
        // evidence.
        ServiceResultBean<?> added = service.uploadTestRunAttachment(run.getID(), upload, "receipt.txt", "text/plain");
        assertFalse(added.getErrorMessages(), added.hasErrors());
        List<Integer> listed = evidenceIds(run);
        assertEquals(1, listed.size());
        int evidence = listed.get(0);
        // its content as the attachment servlet reads the stored file
        File stored = RavenAttachmentUtils.getAttachmentFile(host.bean(RavenAttachmentService.class).getAttachment(evidence), testExecution);
        assertArrayEquals(content, Files.readAllBytes(stored.toPath()));

        // as the run's attachment resource removes it by its id
        assertEquals(Optional.empty(), service.removeTestRunEvidence(testRunResult(run), evidence));
        assertEquals(List.of(), evidenceIds(run));
        // Removing the evidence also deletes the stored file.
        assertFalse(stored.exists());
    }

    @Test
    public void anEvidenceIsNotAddedToARunByAUserWhoMayOnlyBrowse() {
        Issue testExecution = host.createIssue(RavenIssueType.TESTEXECUTION, "Refund run");
        TestRun run = host.addToExecution(testExecution, host.createGenericTest("Refund a payment"));
        // The content goes in Base64, as the JSON body of the evidence resource carries it.
        String data = Base64.getEncoder().encodeToString("Refund sent\n".getBytes(StandardCharsets.UTF_8));

        host.logIn(viewer);
        ServiceResultBean<List<Integer>> refused = host.bean(TestRunService.class)
                .addTestRunEvidenceById(run.getID(), new EvidenceBean(data, "refund.txt", "text/plain"));
        assertTrue("a user who may only browse added an evidence", refused.hasErrors());
        assertEquals(ErrorCollection.Reason.FORBIDDEN, refused.getErrorReason());
        // The refusal stores nothing.
        assertEquals(List.of(), evidenceIds(run));
    }

    @Test
    public void aTimeSetInDaysOnARunCountsTheHoursOfAWorkingDay() {
        TestRun run = host.addToExecution(host.createIssue(RavenIssueType.TESTEXECUTION, "Timed run"),
                host.createGenericTest("Time a payment"));

        // as the REST time tracking resource sets the timer; the host's working day has 8 hours
        Response set = host.bean(TestRunTimeTrackingService.class).setTime(run.getID(), "1d");
        assertEquals(200, set.getStatus());
        assertEquals(TimeUnit.HOURS.toMillis(8), ((TimeTrackingBean) set.getEntity()).getElapsedTime());
    }

    @Test
    public void aTestExecutionGoesInProgressWhenARunStartsAsTheAdministratorConfigured() {
        // as the miscellaneous administration page saves the in-progress transition of test executions
        RavenConfiguration settings = host.bean(RavenConfiguration.class);
        StatusManager hostStatuses = ComponentAccessor.getComponent(StatusManager.class);
        // Looked up by name; the test fails if the host has no "In Progress" status.
        String inProgress = hostStatuses.getStatuses().stream().filter(status -> "In Progress".equals(status.getName()))
                .findFirst().orElseThrow(AssertionError::new).getId();
        // Saved in the database and read by every later test, so the finally block sets it back.
        settings.setWorkflowInProgressStatus(ActiveContext.current(), new ConfigStringValue(inProgress));
        try {
            Issue testExecution = host.createIssue(RavenIssueType.TESTEXECUTION, "Workflow run");
            TestRun run = host.addToExecution(testExecution, host.createGenericTest("Ship an order"));
            // Adding a run to do does not move the execution. Only the run going to EXECUTING
            // below does.
            assertEquals("Open", hostStatus(testExecution));

            ServiceResultBean<String> started = host.bean(TestRunService.class).updateTestRunStatus(reload(run), "EXECUTING");
            assertFalse(started.getErrorMessages(), started.hasErrors());
            assertEquals("In Progress", hostStatus(testExecution));
        } finally {
            // the database keeps the settings: back to the default, no transition
            settings.setWorkflowInProgressStatus(ActiveContext.current(), new ConfigStringValue("none"));
        }
    }

    /** The name of the issue's status on the host. */
    private static String hostStatus(Issue issue) {
        // Read again by id so a transition made after the issue was loaded is seen.
        return ComponentAccessor.getComponent(IssueManager.class).getIssueObject(issue.getId()).getStatus().getName();
    }

    /**
     * The administration's test status form filled in for a new, not final status of the name. The page's
     * notification banner (BeamerCacheService) cannot be built here, its message bundle is not among the plug-in's
     * files; saving a status does not use it.
     */
    private static XrayTestStatusConfigurationAction statusForm(String name) {
        XrayTestStatusConfigurationAction form = new XrayTestStatusConfigurationAction(host.bean(TestStatusManager.class),
                host.bean(TestStatusService.class), host.bean(TestStepStatusService.class), host.bean(TestStepStatusManager.class),
                host.bean(TestRunManager.class), host.bean(RavenConfiguration.class), host.bean(RavenConfigurationService.class),
                host.bean(I18nHelper.class), host.bean(ReindexMessageManager.class), host.bean(XrayEventPublisherService.class),
                host.bean(TestStepResultManager.class), null);
        form.setStatusName(name);
        form.setStatusDescription("Waiting for a fix elsewhere");
        form.setStatusColor("#8B4513");
        // "off" makes the status not final.
        form.setStatusFinalOption("off");
        form.setRequirementStatus(RequirementStatus.NOK.name());
        return form;
    }

    /** The iteration of the run, as the iteration resource's GET reads it. */
    private static TestRunIterationStatusInformationBean iteration(TestRun run, long iterationId) {
        ServiceResultBean<TestRunIterationStatusInformationBean> read = host.bean(DatasetMementoService.class)
                .getIteration(testRunResult(run), iterationId);
        assertTrue(String.valueOf(read.getErrorMessages()), !read.hasErrors());
        return read.getResult();
    }

    /** The ids of the iteration's step results, as the iteration resource's step GET reads them. */
    private static List<Integer> iterationSteps(TestRun run, long iterationId) {
        ServiceResultBean<TestRunIterationResponseBean> read = host.bean(DatasetMementoService.class)
                .getIterationStep(testRunResult(run), iterationId);
        assertTrue(String.valueOf(read.getErrorMessages()), !read.hasErrors());
        return read.getResult().getTestSteps().stream().map(TestStepResultResponseBean::getId).collect(Collectors.toList());
    }

    /**
     * Sets the status of a step of an iteration as the iteration step's status resource does: the iteration must be
     * one of the run's and the step result one of the iteration's.
     */
    private static void setIterationStepStatus(TestRun run, long iterationId, int stepResultId, String status) {
        TestRun loaded = testRunResult(run);
        assertTrue(host.bean(DatasetMementoService.class).findIteration(loaded.getID(), iterationId).isPresent());
        TestStepResult stepResult = host.bean(TestStepResultService.class).findById(stepResultId).orElseThrow(AssertionError::new);
        assertEquals(loaded.getID(), stepResult.getTestRun().getID());
        assertEquals(iterationId, stepResult.getTestRunIteration().getID());
        OperationResult<TestStepResult> set = host.bean(TestRunManager.class).updateStepResultWithStatus(stepResultId, status, null, null);
        assertTrue(set.getMessage(), set.isSuccessful());
    }

    /** Sets the value of the run's field as the run's custom field resource does: validated and saved by the run service. */
    private static ServiceResultBean<?> setRunField(TestRun run, CustomFieldBean field, Object value) {
        TestRun loaded = reload(run);
        return host.bean(TestRunService.class).updateTestRunCustomFields(List.of(new UpdateTestRunCustomFields<>(field.getIdNumeric(), value)),
                loaded, ComponentAccessor.getComponent(IssueManager.class).getIssueObject(loaded.getTestExecIssue()),
                CustomFieldConstants.USER_LOCALE);
    }

    /** The value of the run's field as the run view's custom field resource reads the run's values. */
    private static Object runFieldValue(TestRun run, CustomFieldBean field) {
        OperationResult<FieldValuesBean> read = host.bean(RavenFieldService.class).getViewableRunFieldValues(reload(run));
        assertTrue(read.getMessage(), read.isSuccessful());
        // The field is matched by id; the test fails if the run view does not show it.
        return read.get().getFields().stream().filter(value -> field.getId().equals(value.getCustomField().getId()))
                .findFirst().orElseThrow(AssertionError::new).getValue();
    }

    /** The ids of the run's evidences as the run's attachments resource lists them (all of them receipt.txt here). */
    private static List<Integer> evidenceIds(TestRun run) {
        ServiceResultBean<List<AttachmentBean>> read = host.bean(TestRunService.class).getTestRunAttachments(run.getID());
        assertFalse(read.getErrorMessages(), read.hasErrors());
        // Every test that stores evidence here uses receipt.txt, so any other name means a stray
        // attachment.
        read.getResult().forEach(attachment -> assertEquals("receipt.txt", attachment.getFileName()));
        return read.getResult().stream().map(AttachmentBean::getId).collect(Collectors.toList());
    }

    /** The run as the v2 run resource's GET answers it. */
    private static TestRunBeanV2 apiRun(TestRun run) {
        return host.bean(TestRunService.class).getTestRunBeanV2(testRunResult(run)).orElseThrow(AssertionError::new);
    }

    /** The run as the run resources load it. */
    private static TestRun testRunResult(TestRun run) {
        ServiceResultBean<TestRun> loaded = host.bean(TestRunService.class).getTestRunResult(run.getID());
        assertTrue(String.valueOf(loaded.getErrorMessages()), !loaded.hasErrors());
        return loaded.getResult();
    }

    /** The actions of the run's steps in the order the execution page's steps resource reads them. */
    private static List<String> stepActions(TestRun run) {
        ServiceResultBean<TestStepsResultWikiBean> read = host.bean(TestRunService.class).getTestStepsResult(reload(run), null);
        assertFalse(read.getErrorMessages(), read.hasErrors());
        return read.getResult().getSteps().stream().map(step -> step.getFieldValuesBean().getFields().stream()
                .filter(field -> NativeField.STEP.getFieldName().equals(field.getCustomField().getUntranslatedName())).findFirst().orElseThrow(AssertionError::new))
                .map(field -> ((WikiFieldBean) field.getValue()).getRaw()).collect(Collectors.toList());
    }

    /** Sets a step's status as the execution page's step status resource does. */
    private static void setStepStatus(TestRun run, int stepResultId, String status) {
        ServiceResultBean<?> set = host.bean(TestRunService.class).updateTestStepResultStatus(run.getID(), stepResultId, status);
        assertTrue(String.valueOf(set.getErrorMessages()), !set.hasErrors());
    }

    /**
     * Reads the run again by id so status and finish date show what the services wrote. The
     * TestRun a test holds is never refreshed itself, so services are given reload(run) to act on
     * the current state.
     */
    private static TestRun reload(TestRun run) {
        return host.bean(TestRunManager.class).getTestRunById(run.getID());
    }

    /** The Test Execution's status bar as status name to count, the statuses with no run left out. */
    private static Map<String, Long> counts(Issue testExecution) {
        ExecStatusBarBean bar = host.bean(TestExecBeanFactory.class).createStatusBar(testExecution);
        // Statuses with no run are left out, so the maps compared in the tests name only counted
        // statuses.
        Map<String, Long> counts = bar.getStatuses().stream()
                .filter(status -> status.getStatusCount() > 0)
                .collect(Collectors.toMap(TestExecStatusBean::getName, TestExecStatusBean::getStatusCount));
        // The bar's total must equal the sum of the non-zero counts, so a run counted under no
        // listed status fails here. For example, one PASS and one custom run give {PASS=1,
        // BLOCKED_lfls=1} and a total of 2.
        assertEquals(counts.values().stream().mapToLong(Long::longValue).sum(), bar.getCount());
        return counts;
    }

    /** The keys of the run's defects, as the run's defects resource lists them. */
    private static List<String> defectKeys(TestRun run) {
        ServiceResultBean<List<TestRunDefectBean>> read = host.bean(TestRunService.class).getTestRunDefects(run.getID());
        assertFalse(read.getErrorMessages(), read.hasErrors());
        return read.getResult().stream().map(TestRunDefectBean::getKey).collect(Collectors.toList());
    }

}
