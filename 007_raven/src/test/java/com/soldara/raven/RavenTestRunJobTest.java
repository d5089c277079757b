package com.soldara.raven;

import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.issue.context.IssueContextImpl;
import com.atlassian.jira.issue.fields.CustomField;
import com.atlassian.jira.issue.fields.config.FieldConfig;
import com.atlassian.jira.permission.ProjectPermissions;
import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.jira.util.ErrorCollection;
import com.soldara.raven.beans.ExecStatusBarBean;
import com.soldara.raven.beans.ServiceResultBean;
import com.soldara.raven.beans.TestExecStatusBean;
import com.soldara.raven.beans.TestStepsResultWikiBean;
import com.soldara.raven.beans.WikiFieldBean;
import com.soldara.raven.beans.customfields.CustomFieldValueBean;
import com.soldara.raven.beans.customfields.FieldValuesBean;
import com.soldara.raven.beans.customfields.NativeCustomFieldValueBean;
import com.soldara.raven.beans.customtesttype.CustomTestTypeBean;
import com.soldara.raven.customfield.CustomFieldKey;
import com.soldara.raven.exception.BeanImportException;
import com.soldara.raven.issue.view.testexec.beans.TestExecBeanFactory;
import com.soldara.raven.issuetype.RavenIssueType;
import com.soldara.raven.model.TestRun;
import com.soldara.raven.model.TestType;
import com.soldara.raven.model.customfields.NativeField;
import com.soldara.raven.model.customtesttype.CustomTestTypeKind;
import com.soldara.raven.service.RavenFieldManager;
import com.soldara.raven.service.RavenFieldService;
import com.soldara.raven.service.TestRunManager;
import com.soldara.raven.service.TestRunService;
import com.soldara.raven.service.TestTypeService;
import com.soldara.raven.service.customtesttype.CustomTestTypeManager;
import com.soldara.raven.service.testversion.TestVersionManager;
import com.soldara.raven.statuses.NativeTestRunStatus;
import com.soldara.raven.util.CustomFieldUtil;
import com.soldara.raven.util.OperationResult;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import static org.junit.Assert.assertEquals;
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

    private static RavenTestHost host;
    private static ApplicationUser viewer;
    private static String manualTestType;

    @BeforeClass
    public static void startPlugin() throws Exception {
        host = RavenTestHost.start(PROJECT_KEY, "Runs", "runner", "Runner", "runner@example.com", ProjectPermissions.BROWSE_PROJECTS,
                ProjectPermissions.CREATE_ISSUES, ProjectPermissions.EDIT_ISSUES, ProjectPermissions.ADMINISTER_PROJECTS);
        viewer = host.createUser("onlooker", "Onlooker", "onlooker@example.com", ProjectPermissions.BROWSE_PROJECTS);
        host.logIn(host.tester);
        manualTestType = manualTestTypeOption();
    }

    @AfterClass
    public static void stopPlugin() {
        if (host != null) {
            host.stop();
        }
    }

    @Before
    public void logIn() {
        host.logIn(host.tester);
    }

    @Test
    public void aManualRunToDoCannotBePassedByHand() {
        Issue test = createManualTest("Pay by card", "Open the cart", "Pay with a valid card");
        Issue testExecution = host.createIssue(RavenIssueType.TESTEXECUTION, "Release run");
        TestRun run = host.addToExecution(testExecution, test);
        assertEquals(NativeTestRunStatus.TODO.getId(), run.getStatus());
        assertEquals(Map.of("TODO", 1L), counts(testExecution));

        // a manual run passes through its steps only; by hand it may be failed or aborted
        ServiceResultBean<String> passed = host.bean(TestRunService.class).updateTestRunStatus(reload(run), "PASS");
        assertTrue("a manual run to do was passed by hand", passed.hasErrors());
        assertEquals(ErrorCollection.Reason.VALIDATION_FAILED, passed.getErrorReason());
        TestRun unchanged = reload(run);
        assertEquals(NativeTestRunStatus.TODO.getId(), unchanged.getStatus());
        assertNull(unchanged.getFinishDate());
        assertEquals(Map.of("TODO", 1L), counts(testExecution));
    }

    @Test
    public void aStatusChangeToAnUnknownStatusOrByAUserWhoMayNotExecuteIsRefused() {
        Issue test = createManualTest("Log out", "Press log out");
        Issue testExecution = host.createIssue(RavenIssueType.TESTEXECUTION, "Nightly run");
        TestRun run = host.addToExecution(testExecution, test);
        TestRunService service = host.bean(TestRunService.class);

        ServiceResultBean<String> unknown = service.updateTestRunStatus(reload(run), "NO_SUCH_STATUS");
        assertTrue("a status nobody defined was accepted", unknown.hasErrors());
        assertEquals(ErrorCollection.Reason.NOT_FOUND, unknown.getErrorReason());
        assertEquals(NativeTestRunStatus.TODO.getId(), reload(run).getStatus());

        host.logIn(viewer);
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
        Issue test = createManualTest("Reset password", "Ask for a reset mail", "Set a new password");
        Issue testExecution = host.createIssue(RavenIssueType.TESTEXECUTION, "Sprint run");
        TestRun run = host.addToExecution(testExecution, test);

        // as the execution page: the action initialises the run, then its steps are read for the tester
        host.bean(TestRunManager.class).validateTestRun(reload(run));
        Map<Integer, String> toDo = stepStatuses(run);
        assertEquals(List.of("TODO", "TODO"), new ArrayList<>(toDo.values()));
        List<Integer> steps = new ArrayList<>(toDo.keySet());

        setStepStatus(run, steps.get(0), "PASS");
        assertEquals(NativeTestRunStatus.EXECUTING.getId(), reload(run).getStatus());
        assertEquals(Map.of("EXECUTING", 1L), counts(testExecution));

        setStepStatus(run, steps.get(1), "PASS");
        assertEquals(NativeTestRunStatus.PASS.getId(), reload(run).getStatus());
        assertNotNull(reload(run).getFinishDate());
        assertEquals(Map.of("PASS", 1L), counts(testExecution));

        setStepStatus(run, steps.get(1), "FAIL");
        assertEquals(NativeTestRunStatus.FAIL.getId(), reload(run).getStatus());
        assertEquals(Map.of("FAIL", 1L), counts(testExecution));
        assertEquals(List.of("PASS", "FAIL"), new ArrayList<>(stepStatuses(run).values()));
    }

    /** The run's step results, id to status name in step order, as the execution page's steps resource reads them. */
    private static Map<Integer, String> stepStatuses(TestRun run) {
        ServiceResultBean<TestStepsResultWikiBean> read = host.bean(TestRunService.class).getTestStepsResult(reload(run), null);
        assertTrue(String.valueOf(read.getErrorMessages()), !read.hasErrors());
        Map<Integer, String> statuses = new LinkedHashMap<>();
        read.getResult().getSteps().forEach(step -> statuses.put(step.getId(), step.getStatus().getName()));
        return statuses;
    }

    /** Sets a step's status as the execution page's step status resource does. */
    private static void setStepStatus(TestRun run, int stepResultId, String status) {
        ServiceResultBean<?> set = host.bean(TestRunService.class).updateTestStepResultStatus(run.getID(), stepResultId, status);
        assertTrue(String.valueOf(set.getErrorMessages()), !set.hasErrors());
    }

    private static TestRun reload(TestRun run) {
        return host.bean(TestRunManager.class).getTestRunById(run.getID());
    }

    /** The Test Execution's status bar as status name to count, the statuses with no run left out. */
    private static Map<String, Long> counts(Issue testExecution) {
        ExecStatusBarBean bar = host.bean(TestExecBeanFactory.class).createStatusBar(testExecution);
        Map<String, Long> counts = bar.getStatuses().stream()
                .filter(status -> status.getStatusCount() > 0)
                .collect(Collectors.toMap(TestExecStatusBean::getName, TestExecStatusBean::getStatusCount));
        assertEquals(counts.values().stream().mapToLong(Long::longValue).sum(), bar.getCount());
        return counts;
    }

    /**
     * The id of the project's "Manual" option of the Test Type field; the setup makes the field without options, so
     * the option (of the steps kind) is added as the administration's custom test types page does.
     */
    private static String manualTestTypeOption() {
        try {
            return String.valueOf(host.bean(TestTypeService.class).findTestTypeOption(host.project, TestType.MANUAL).getOptionId());
        } catch (BeanImportException noOption) {
            CustomField testType = CustomFieldUtil.getCustomFieldSafe(CustomFieldKey.TEST_TYPE).orElseThrow(AssertionError::new);
            FieldConfig config = testType.getRelevantConfig(new IssueContextImpl(host.project.getId(), null));
            CustomTestTypeBean manual = host.bean(CustomTestTypeManager.class)
                    .createType(config, TestType.MANUAL.getValue(), CustomTestTypeKind.STEPS.getValue())
                    .orElseThrow(AssertionError::new);
            return String.valueOf(manual.getId());
        }
    }

    /** A Test of the manual test type with the actions as its steps, made through the plug-in's step service. */
    private static Issue createManualTest(String summary, String... actions) {
        CustomField testType = CustomFieldUtil.getCustomFieldSafe(CustomFieldKey.TEST_TYPE).orElseThrow(AssertionError::new);
        Issue test = host.createIssue(RavenIssueType.TEST, summary, input -> input.addCustomFieldValue(testType.getIdAsLong(), manualTestType));
        int version = host.bean(TestVersionManager.class).getCurrentTestVersion(test.getId());
        assertEquals(TestType.MANUAL, host.bean(TestVersionManager.class).getTestType(version));

        RavenFieldManager fields = host.bean(RavenFieldManager.class);
        int rank = 1;
        for (String action : actions) {
            List<CustomFieldValueBean> values = new ArrayList<>();
            values.add(new NativeCustomFieldValueBean(-1, fields.findNativeFieldBean(NativeField.STEP, host.project), new WikiFieldBean(action, action)));
            values.add(new NativeCustomFieldValueBean(-1, fields.findNativeFieldBean(NativeField.DATA, host.project), new WikiFieldBean("", "")));
            values.add(new NativeCustomFieldValueBean(-1, fields.findNativeFieldBean(NativeField.RESULT, host.project), new WikiFieldBean("Done", "Done")));
            // a new step, as the step dialog sends it to the createStep resource: entity id -1
            FieldValuesBean step = FieldValuesBean.builder().withEntityId(-1).withRank(rank++).withParentEntityId(test.getId())
                    .withFields(values).withTestVersion(version).build();
            RavenFieldService stepService = host.bean(RavenFieldService.class);
            FieldValuesBean parsed = stepService.parseFieldValues(step).orElseThrow(AssertionError::new);
            OperationResult<Integer> saved = stepService.saveFieldValues(parsed, test);
            assertTrue(saved.getMessage(), saved.isSuccessful());
        }
        return test;
    }
}
