package com.soldara.raven;

import com.atlassian.activeobjects.external.ActiveObjects;
import com.atlassian.jira.event.type.EventDispatchOption;
import com.atlassian.jira.component.ComponentAccessor;
import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.issue.IssueManager;
import com.atlassian.jira.permission.ProjectPermissions;
import com.soldara.raven.beans.testrepository.FolderBean;
import com.soldara.raven.beans.customfields.FieldValuesBean;
import com.soldara.raven.beans.customfields.NativeCustomFieldValueBean;
import com.soldara.raven.issuetype.RavenIssueType;
import com.soldara.raven.model.Leaf;
import com.soldara.raven.model.TestRun;
import com.soldara.raven.model.TestStep;
import com.soldara.raven.model.TestStepMemento;
import com.soldara.raven.model.customfields.CustomFieldMemento;
import com.soldara.raven.service.IntegrityService;
import com.soldara.raven.service.RavenFieldService;
import com.soldara.raven.service.TestRepositoryManager;
import com.soldara.raven.service.TestRunManager;
import com.soldara.raven.service.TestStepService;
import com.soldara.raven.util.OperationResult;
import com.soldara.raven.util.RavenCustomFieldUtil;
import net.java.ao.Query;
import org.junit.Before;
import org.junit.ClassRule;
import org.junit.Test;

import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/**
 * Jobs whose faults showed as errors in the plug-in's log, on the stand-in host started from the descriptor (needs
 * the PostgreSQL of .ci/run): the integrity check of archived tests' leaves, the step mementos of a run, the
 * deletion of a step that ran.
 */
public class RavenLogFindingsJobTest {

    private static final String PROJECT_KEY = "LOGS";
    /**
     * The current time in base 36 gives each run its own folder name, so a folder left from an
     * earlier run is never reused.
     */
    private static final String RUN = Long.toString(System.currentTimeMillis(), 36);

    /**
     * One host serves every test of the class, so the project and its user are shared; each test
     * makes its own issues.
     */
    @ClassRule
    public static final RavenTestHost host = new RavenTestHost(PROJECT_KEY, "Logs", "logger", "Logger", "logger@example.com",
            ProjectPermissions.BROWSE_PROJECTS, ProjectPermissions.CREATE_ISSUES, ProjectPermissions.EDIT_ISSUES,
            ProjectPermissions.LINK_ISSUES, ProjectPermissions.ADMINISTER_PROJECTS);

    @Before
    public void logIn() {
        host.logIn(host.tester);
    }

    /**
     * The leaf is made while the test is live, and the issue is archived afterwards, so only the
     * integrity check can mark the leaf.
     */
    @Test
    public void theIntegrityCheckArchivesTheLeafOfAnArchivedTest() throws Exception {
        Issue test = host.createIssue(RavenIssueType.TEST, "Old login");
        TestRepositoryManager repository = host.bean(TestRepositoryManager.class);
        // Fails the test with an AssertionError if no folder comes back.
        FolderBean folder = repository.createFolderPath(PROJECT_KEY, "Archive " + RUN).orElseThrow(AssertionError::new);
        assertTrue(repository.addTestsToFolder(List.of(test.getId()), folder.getId()).isSuccessful());
        ComponentAccessor.getComponent(IssueManager.class).archiveIssue(host.tester, test, EventDispatchOption.ISSUE_ARCHIVED, false);

        IntegrityService integrity = host.bean(IntegrityService.class);
        // Guards the test: if archiving had already marked the leaf, the check below would have
        // nothing to do and the test would prove nothing.
        assertTrue("the leaf of the archived test is not archived", integrity.hasInvalidArchivedLeaves());
        integrity.checkIntegrity();
        assertFalse(integrity.hasInvalidArchivedLeaves());
        // Read straight from the table: the test sits in exactly one folder, so exactly one leaf
        // row is expected.
        Leaf[] leaves = host.bean(ActiveObjects.class).find(Leaf.class, Query.select().where("TEST_ID = ?", test.getId()));
        assertEquals(1, leaves.length);
        // The leaf's archived flag is kept as the string "Y".
        assertEquals("Y", leaves[0].getArchived());
    }

    @Test
    public void aRunKeepsTheFieldValuesOfItsStepsInTheirMementos() {
        Issue test = host.createManualTest("Log out", "Press log out");
        Issue testExecution = host.createIssue(RavenIssueType.TESTEXECUTION, "Log out run");
        TestRun run = host.addToExecution(testExecution, test);
        TestRunManager runs = host.bean(TestRunManager.class);
        // Mementos are looked up only after the run is validated; one manual step gives one
        // memento.
        runs.validateTestRun(runs.getTestRunById(run.getID()));

        ActiveObjects ao = host.bean(ActiveObjects.class);
        TestStepMemento[] mementos = ao.find(TestStepMemento.class, Query.select().where("TEST_RUN_ID = ?", run.getID()));
        assertEquals(1, mementos.length);
        CustomFieldMemento[] values = ao.find(CustomFieldMemento.class,
                Query.select().where(CustomFieldMemento.TEST_STEP_MEMENTO_ID + " = ?", mementos[0].getID()));
        assertEquals(1, values.length);
        // the step's fields as the memento keeps them, read back as the run's step values read them
        FieldValuesBean read = RavenCustomFieldUtil.getFieldValuesBean(values[0]).orElseThrow(AssertionError::new);
        // The memento's stored value is the failure message, so a wrong form shows as it was kept.
        assertTrue(values[0].getValue(), read.getFields().stream().anyMatch(field -> field instanceof NativeCustomFieldValueBean
                && "Press log out".equals(((NativeCustomFieldValueBean) field).getWikiField().getRaw())));
    }

    /**
     * Two steps, so the run has two mementos and deleting one still leaves a step on the test.
     */
    @Test
    public void aStepOfATestThatRanIsDeletedAndTheRunKeepsItsCopy() {
        Issue test = host.createManualTest("Log in twice", "Log in", "Log in again");
        TestRun run = host.addToExecution(host.createIssue(RavenIssueType.TESTEXECUTION, "Twice run"), test);
        TestRunManager runs = host.bean(TestRunManager.class);
        runs.validateTestRun(runs.getTestRunById(run.getID()));

        // as the step dialog's delete: the step resource hands the step to the field service
        TestStepService steps = host.bean(TestStepService.class);
        // Index 1 is "Log in again", assuming the steps come back in the order they were made.
        TestStep second = steps.getIssueTestSteps(test).get(1);
        OperationResult<String> deleted = host.bean(RavenFieldService.class).deleteStep(test, second);
        assertTrue(deleted.getMessage(), deleted.isSuccessful());
        assertEquals(1, steps.getIssueTestSteps(test).size());
        TestStepMemento[] mementos = host.bean(ActiveObjects.class).find(TestStepMemento.class,
                Query.select().where("TEST_RUN_ID = ?", run.getID()).order("ID"));
        assertEquals(2, mementos.length);
        assertEquals("Log in again", mementos[1].getStep());
        // The memento of the deleted step keeps its text but no longer links to the step.
        assertNull(mementos[1].getTestStep());
    }
}
