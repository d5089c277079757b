package com.soldara.raven;

import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.issue.fields.CustomField;
import com.atlassian.jira.permission.ProjectPermissions;
import com.atlassian.sal.api.message.Message;
import com.atlassian.sal.api.upgrade.PluginUpgradeTask;
import com.soldara.raven.beans.ExecStatusBarBean;
import com.soldara.raven.beans.ServiceResultBean;
import com.soldara.raven.beans.TestRunStatusBean;
import com.soldara.raven.configuration.RavenConfigurationService;
import com.soldara.raven.customfield.CustomFieldKey;
import com.soldara.raven.customfield.TestRunStatusCustomField;
import com.soldara.raven.issuetype.RavenIssueType;
import com.soldara.raven.model.TestRun;
import com.soldara.raven.model.TestType;
import com.soldara.raven.model.customtesttype.CustomTestTypeKind;
import com.soldara.raven.rest.internal.steplibrary.beans.AutoStepBean;
import com.soldara.raven.service.RavenIssueLinkService;
import com.soldara.raven.service.TestRunManager;
import com.soldara.raven.service.TestRunService;
import com.soldara.raven.service.automatedsteps.StepLibraryManager;
import com.soldara.raven.service.testdefinition.CucumberDefinitionService;
import com.soldara.raven.service.testversion.TestVersionManager;
import com.soldara.raven.upgrade.JIRAPluginUpgrader;
import com.soldara.raven.util.CustomFieldUtil;
import org.junit.Before;
import org.junit.ClassRule;
import org.junit.Test;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

/**
 * The settings a fresh installation starts with, as the setup leaves them (needs the PostgreSQL of .ci/run).
 */
public class RavenSetupDefaultsJobTest {

    private static final String PROJECT_KEY = "DEFS";

    @ClassRule
    public static final RavenTestHost host = new RavenTestHost(PROJECT_KEY, "Defaults", "definer", "Definer", "definer@example.com",
            ProjectPermissions.BROWSE_PROJECTS, ProjectPermissions.CREATE_ISSUES, ProjectPermissions.EDIT_ISSUES,
            ProjectPermissions.LINK_ISSUES);

    @Before
    public void logIn() {
        host.logIn(host.tester);
    }

    @Test
    public void testCreatedWithoutATestTypeIsAManualTestWithATestVersion() {
        // No test type value is given on creation.
        Issue test = host.createIssue(RavenIssueType.TEST, "Typeless");

        TestVersionManager versions = host.bean(TestVersionManager.class);
        assertTrue(versions.findTestVersion(test.getId()).isPresent());
        assertEquals(TestType.MANUAL, versions.getTestType(versions.getCurrentTestVersion(test.getId())));
    }

    @Test
    public void testRunStatusAndTestSetStatusFieldsGiveAStatusForTheVersionOfTheSetting() throws Exception {
        Issue test = host.createGenericTest("Status shown");
        Issue testSet = host.createIssue(RavenIssueType.TESTSET, "Status set");
        assertEquals(1, host.bean(RavenIssueLinkService.class).removeLinks(testSet, List.of(test)).size());
        TestRun run = host.addToExecution(host.createIssue(RavenIssueType.TESTEXECUTION, "Status run"), test);
        ServiceResultBean<String> passed = host.bean(TestRunService.class)
                .updateTestRunStatus(host.bean(TestRunManager.class).getTestRunById(run.getID()), "PASS");
        // The error messages become the assertion's message if the status update fails.
        assertTrue(String.valueOf(passed.getErrorMessages()), !passed.hasErrors());

        CustomField runStatus = CustomFieldUtil.getCustomField(CustomFieldKey.TEST_RUN_STATUS);
        Map<String, Object> shown = ((TestRunStatusCustomField) runStatus.getCustomFieldType()).getVelocityParameters(test, runStatus, null);
        assertNotNull(((TestRunStatusBean) shown.get("status")).getName());

        ExecStatusBarBean setStatus = (ExecStatusBarBean) CustomFieldUtil.getCustomField(CustomFieldKey.TESTSET_STATUS).getValue(testSet);
        assertNotNull(setStatus);
    }

    @Test
    public void testCountFieldShowsTheCountOfANewTestSetOnItsFirstRead() throws Exception {
        Issue testSet = host.createIssue(RavenIssueType.TESTSET, "Empty set");

        // The field's value is compared as the Double 0.0; an Integer 0 would not be equal.
        assertEquals(0.0, CustomFieldUtil.getCustomField(CustomFieldKey.TEST_COUNT).getValue(testSet));
    }

    @Test
    public void testRunStatusFieldShowsThePassedRunUnderTheDefaultNoVersionSetting() throws Exception {
        Issue test = host.createGenericTest("Passed shown");
        TestRun run = host.addToExecution(host.createIssue(RavenIssueType.TESTEXECUTION, "Passed run"), test);
        ServiceResultBean<String> passed = host.bean(TestRunService.class)
                .updateTestRunStatus(host.bean(TestRunManager.class).getTestRunById(run.getID()), "PASS");
        assertTrue(String.valueOf(passed.getErrorMessages()), !passed.hasErrors());

        CustomField runStatus = CustomFieldUtil.getCustomField(CustomFieldKey.TEST_RUN_STATUS);
        Map<String, Object> shown = ((TestRunStatusCustomField) runStatus.getCustomFieldType()).getVelocityParameters(test, runStatus, null);
        assertEquals("PASS", ((TestRunStatusBean) shown.get("status")).getName());
        assertEquals("PASS", shown.get("renderedValue"));
    }

    @Test
    public void cucumberTestsSavedWithTheStepLibraryOnFillTheLibrary() {
        RavenConfigurationService configuration = host.bean(RavenConfigurationService.class);
        // Enabled only for this test; the finally block sets it back to false so other tests keep
        // the default.
        configuration.setAutomatedStepsLibraryEnabled(true);
        try {
            saveCucumberTest("Sign in", "Given a user\nWhen the user signs in\nThen the home page shows");
            saveCucumberTest("Sign out", "Given a user\nWhen the user signs out\nThen the login page shows");

            // Other tests of the project may have added steps, so only containment is checked; the
            // steps are expected without their Given, When or Then keyword, and "a user" from both
            // scenarios is checked once.
            List<String> steps = host.bean(StepLibraryManager.class).findAutoSteps(PROJECT_KEY, null, null).right().get()
                    .stream().map(AutoStepBean::getStep).sorted().collect(Collectors.toList());
            assertTrue(String.valueOf(steps), steps.containsAll(List.of("a user", "the user signs in", "the user signs out")));
        } finally {
            configuration.setAutomatedStepsLibraryEnabled(false);
        }
    }

    @Test
    public void anUpgradeTaskThatFailedRunsAgainAtTheNextStartThoughALaterOneSucceeded() {
        // A plug-in key new on each run, so build numbers stored for an earlier run cannot mark
        // these tasks as done.
        String pluginKey = "upgraded.plugin." + System.currentTimeMillis();
        List<String> done = new ArrayList<>();
        List<PluginUpgradeTask> tasks = List.of(upgradeTask(pluginKey, 1, done), upgradeTask(pluginKey, 2, done));
        JIRAPluginUpgrader upgrader = host.bean(JIRAPluginUpgrader.class);

        upgrader.runUpgradeTasks(tasks);
        upgrader.runUpgradeTasks(tasks);
        // The first run stops at the failing task 1 without running task 2; the second runs 1 and
        // then 2. Had task 2 run in the first pass, "2" would come before "1".
        assertEquals(List.of("1 failed", "1", "2"), done);
    }

    /** An upgrade task that throws the first time it runs when its build number is 1. */
    private static PluginUpgradeTask upgradeTask(String pluginKey, int buildNumber, List<String> done) {
        return new PluginUpgradeTask() {
            @Override
            public int getBuildNumber() {
                return buildNumber;
            }

            @Override
            public String getShortDescription() {
                return "Build " + buildNumber;
            }

            @Override
            public Collection<Message> doUpgrade() {
                // Only the first call for build 1 throws; the shared list is what remembers that
                // it has already failed.
                if (buildNumber == 1 && !done.contains("1 failed")) {
                    done.add("1 failed");
                    throw new IllegalStateException("Build 1 could not upgrade");
                }
                done.add(Integer.toString(buildNumber));
                return null;
            }

            @Override
            public String getPluginKey() {
                return pluginKey;
            }
        };
    }

    private static void saveCucumberTest(String summary, String scenario) {
        // The test type field must exist; without it the test fails with an AssertionError.
        CustomField testType = CustomFieldUtil.getCustomFieldSafe(CustomFieldKey.TEST_TYPE).orElseThrow(AssertionError::new);
        String cucumber = host.testTypeOption(TestType.CUCUMBER, CustomTestTypeKind.GHERKIN);
        Issue test = host.createIssue(RavenIssueType.TEST, summary, input -> input.addCustomFieldValue(testType.getIdAsLong(), cucumber));
        // The scenario is saved on the test's current version.
        int version = host.bean(TestVersionManager.class).getCurrentTestVersion(test.getId());
        ServiceResultBean<?> saved = host.bean(CucumberDefinitionService.class).createDefinition(test.getId(), scenario, version);
        assertTrue(String.valueOf(saved.getErrorMessages()), !saved.hasErrors());
    }
}
