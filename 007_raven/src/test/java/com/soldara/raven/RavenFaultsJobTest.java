/*
 * Runs JUnit tests against one host that the class rule starts once and every test shares, each
 * test starting logged in as the host's tester. Each test makes its own issues in the shared
 * project and calls the plug-in's services and REST resources. Resources are built through the
 * launcher's Spring context by resource(), or reached over HTTP on a port the host serves.
 * Outcomes are read back through the plug-in's beans. Settings a test changes are reset in finally
 * blocks because later tests share the host. Runs are reloaded by id before each service call.
 */
package com.soldara.raven;

import com.atlassian.jira.component.ComponentAccessor;
import com.atlassian.jira.issue.CustomFieldManager;
import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.issue.context.IssueContextImpl;
import com.atlassian.jira.issue.customfields.option.Option;
import com.atlassian.jira.issue.fields.CustomField;
import com.atlassian.jira.permission.ProjectPermissions;
import com.atlassian.jira.project.Project;
import com.atlassian.jira.project.ProjectManager;
import com.atlassian.jira.security.PermissionManager;
import com.atlassian.jira.startup.InMemoryPermissionManager;
import com.atlassian.jira.startup.InMemoryProjectManager;
import com.atlassian.sal.api.message.I18nResolver;
import com.soldara.raven.attachment.AttachmentEntityType;
import com.soldara.raven.beans.ServiceResultBean;
import com.soldara.raven.beans.StatusBean;
import com.soldara.raven.beans.TestRunCustomTestV2Bean;
import com.soldara.raven.beans.TestPreConditionAssocResultBean;
import com.soldara.raven.beans.TestPreConditionBean;
import com.soldara.raven.beans.TestRunDefectBean;
import com.soldara.raven.beans.TestSetBean;
import com.soldara.raven.beans.TestTestSetAssocResultBean;
import com.soldara.raven.beans.TestTestSetEntryBean;
import com.soldara.raven.beans.TransportBeanFactory;
import com.soldara.raven.configuration.RavenConfiguration;
import com.soldara.raven.configuration.RavenConfigurationService;
import com.soldara.raven.customfield.CustomFieldKey;
import com.soldara.raven.document.generator.mapping.FieldMapperFactory;
import com.soldara.raven.document.generator.mapping.helper.TemplateHelper;
import com.soldara.raven.document.generator.mapping.service.MappingManagerService;
import com.soldara.raven.exception.document.generator.ExportValidationException;
import com.soldara.raven.issuetype.RavenIssueType;
import com.soldara.raven.model.TestRun;
import com.soldara.raven.model.TestStep;
import com.soldara.raven.model.customtesttype.CustomTestTypeKind;
import com.soldara.raven.model.document.generator.Template;
import com.soldara.raven.model.parameterizedtests.TestRunIteration;
import com.soldara.raven.parameterizedtest.dataset.bean.DatasetBean;
import com.soldara.raven.parameterizedtest.dataset.bean.DatasetEntityType;
import com.soldara.raven.parameterizedtest.dataset.bean.DatasetKey;
import com.soldara.raven.parameterizedtest.dataset.service.DatasetMementoService;
import com.soldara.raven.repository.document.generator.TemplateRepository;
import com.soldara.raven.rest.api.beans.CollectionBean;
import com.soldara.raven.rest.api.beans.testrun.TestRunBeanFactory;
import com.soldara.raven.rest.api.v2.testrun.TestRunsExportResource;
import com.soldara.raven.rest.internal.document.generator.beans.ExportRequestBean;
import com.soldara.raven.rest.internal.document.generator.beans.TemplateCreateFormBean;
import com.soldara.raven.rest.internal.requirement.RequirementTestCoverageResource;
import com.soldara.raven.rest.internal.test.TestPreconditionResource;
import com.soldara.raven.rest.internal.test.TestSetsResource;
import com.soldara.raven.rest.internal.test.TestStepsResource;
import com.soldara.raven.rest.internal.test.TestTestPlanResource;
import com.soldara.raven.rest.internal.testexec.TestExecResource;
import com.soldara.raven.rest.internal.test.beans.TestTestPlanAssocResultBean;
import com.soldara.raven.rest.internal.test.beans.TestTestPlanEntryBean;
import com.soldara.raven.service.DatasetManager;
import com.soldara.raven.service.DefectService;
import com.soldara.raven.service.RavenAttachmentService;
import com.soldara.raven.service.IssueTypeMappingManager;
import com.soldara.raven.service.RavenFieldService;
import com.soldara.raven.service.RavenIssueLinkManager;
import com.soldara.raven.service.RavenIssueLinkService;
import com.soldara.raven.service.RavenIssueLinkType;
import com.soldara.raven.service.TestRepositoryManager;
import com.soldara.raven.service.RequirementProjectMappingManager;
import com.soldara.raven.service.TestRunManager;
import com.soldara.raven.service.TestRunService;
import com.soldara.raven.service.TestStepManager;
import com.soldara.raven.service.customtesttype.CustomTestTypeManager;
import com.soldara.raven.service.document.generator.ExportService;
import com.soldara.raven.service.testversion.TestVersionManager;
import com.soldara.raven.util.CustomFieldUtil;
import com.soldara.raven.util.OperationResult;
import com.soldara.raven.util.RavenProperties;
import com.soldara.raven.zephyrimport.service.ZephyrImporterService;
import org.junit.Before;
import org.junit.ClassRule;
import org.junit.Test;
import org.springframework.beans.factory.config.AutowireCapableBeanFactory;

import javax.ws.rs.core.Response;
import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

/**
 * Jobs that went wrong through faults of the plug-in's own code, on the stand-in host started from the descriptor
 * (needs the PostgreSQL of .ci/run), grouped by job: a test's test sets and plans, the REST refusals, the issue type
 * mapping, a requirement's stored status, the test runs export (and its paging) and the public run beans, an
 * execution's test sets and defects, step order, a step's attachments and iterations.
 */
public class RavenFaultsJobTest {

    /**
     * Key of the project the host creates; it is also used in a REST query, as the folder path's
     * project and when removing requirement projects.
     */
    private static final String PROJECT_KEY = "FLTS";
    /**
     * Issue type name handed to requirementIssueTypeId when a requirement is needed.
     */
    private static final String STORY = "Story";

    /**
     * One host serves every test of the class, so the issues, links and settings a test leaves
     * behind are visible to the tests that run after it. The tester is created with exactly these
     * five project permissions in the shared project.
     */
    @ClassRule
    public static final RavenTestHost host = new RavenTestHost(PROJECT_KEY, "Faults", "mender", "Mender", "mender@example.com",
                ProjectPermissions.BROWSE_PROJECTS, ProjectPermissions.CREATE_ISSUES, ProjectPermissions.EDIT_ISSUES,
                ProjectPermissions.LINK_ISSUES, ProjectPermissions.ADMINISTER_PROJECTS);

    /**
     * Some tests log in another user (looker, reader) for their last steps, so each test logs the
     * tester in again before it starts.
     */
    @Before
    public void logIn() {
        // Without this, a test would run as whichever user the previous test left logged in.
        host.logIn(host.tester);
    }

    /**
     * Adds one set and one plan from the test's side, then removes the set, and checks that the
     * plan link survives the removal.
     */
    @Test
    public void aTestIsAddedToTestSetsAndPlansAndTakenOutOfItsTestSetsFromTheTestsView() {
        // The issues are created fresh, so the set and plan start with no links to the test.
        Issue test = host.createIssue(RavenIssueType.TEST, "Sign up");
        Issue testSet = host.createIssue(RavenIssueType.TESTSET, "Onboarding");
        Issue testPlan = host.createIssue(RavenIssueType.TESTPLAN, "Onboarding plan");
        TestSetsResource testSets = resource(TestSetsResource.class);
        RavenIssueLinkManager links = host.bean(RavenIssueLinkManager.class);

        // the entries the test's sections show are the set and the plan added, not the test itself
        List<TestTestSetEntryBean> addedSets = ((TestTestSetAssocResultBean) testSets.addTestSets(test.getKey(),
                new String[] {testSet.getKey()}).getEntity()).getTestSets();
        // Exactly one entry, the set's key, is expected, so a response that also listed the test
        // itself would fail here.
        assertEquals(List.of(testSet.getKey()), addedSets.stream().map(TestTestSetEntryBean::getKey).collect(Collectors.toList()));
        List<TestTestPlanEntryBean> addedPlans = ((TestTestPlanAssocResultBean) resource(TestTestPlanResource.class)
                .addTestPlans(test.getKey(), new String[] {testPlan.getKey()}).getEntity()).getEntries();
        assertEquals(List.of(testPlan.getKey()), addedPlans.stream().map(TestTestPlanEntryBean::getKey).collect(Collectors.toList()));
        // The link runs from the set to the test with type TESTSET_TEST; this is the link that
        // removal must delete.
        assertTrue(links.getIssueLink(testSet, test, RavenIssueLinkType.TESTSET_TEST) != null);

        // Both keys name the pair to unlink: the test first, then the set to take it out of.
        Response removed = testSets.removeTestSets(test.getKey(), testSet.getKey());

        assertEquals(200, removed.getStatus());
        // The set link is gone, so getIssueLink now returns null for the same pair and type.
        assertNull(links.getIssueLink(testSet, test, RavenIssueLinkType.TESTSET_TEST));
        // The plan was linked in the same way, so a removal that dropped all of the test's links
        // would fail here.
        assertTrue(links.getIssueLink(testPlan, test, RavenIssueLinkType.TESTPLAN_TEST) != null);
    }

    /**
     * Two tests are put in one plan, so the plan's test count seen from either test is two.
     */
    @Test
    public void aTestsPlansInAnExportCountTheTestsOfEachPlan() {
        Issue test = host.createIssue(RavenIssueType.TEST, "Log in");
        Issue otherTest = host.createIssue(RavenIssueType.TEST, "Log out");
        Issue testPlan = host.createIssue(RavenIssueType.TESTPLAN, "Session plan");
        TestTestPlanResource plans = resource(TestTestPlanResource.class);
        // Each test is added from its own side, so the plan ends up holding both tests.
        plans.addTestPlans(test.getKey(), new String[] {testPlan.getKey()});
        // This second add is what raises the count to two; with it removed the expected value
        // would be "1".
        plans.addTestPlans(otherTest.getKey(), new String[] {testPlan.getKey()});

        // the template field TestPlans[n].TestsCount, as the document generator reads it
        Map<String, Object> mapping = FieldMapperFactory.getMapping(test, host.bean(TemplateHelper.class)
                .normalizeFields(List.of("TestPlans[n].TestsCount")), host.bean(MappingManagerService.class));

        // The test is in one plan only, so [n] expands to index 0. The count comes back as the
        // string "2", not a number.
        assertEquals("2", mapping.get("TestPlans[0].TestsCount"));
    }

    /**
     * Sends real HTTP requests, with no credentials, to three resources and checks that each
     * refusal arrives as its own status code.
     */
    @Test
    public void resourcesAnswerTheirRefusalsInsteadOfAnInternalError() throws Exception {
        // Port 0 asks the host to bind any free port; serve returns the port it actually bound, so
        // the URL is built from that value.
        int port = host.launcher.serve(0);
        String rest = "http://127.0.0.1:" + port + "/rest/raven/1.0";

        // an issue type the plug-in does not have is a bad request
        assertEquals(400, get(rest + "/issue/search/filter?issueType=NoSuchType").getResponseCode());
        // the licence filter's refusal passes the exception filter
        HttpURLConnection licensed = get(rest + "/customtesttypes/" + "manual");
        // getResponseCode sends the request. The licence refusal must arrive as 401, not as a
        // server error.
        assertEquals(401, licensed.getResponseCode());
        // HttpURLConnection throws from getInputStream when the status is 400 or above, so the
        // refusal's body is read from the error stream. Try-with-resources closes that stream.
        try (InputStream body = licensed.getErrorStream()) {
            // The body is decoded as UTF-8 and must match the licence message in full.
            assertEquals("No license is installed for Raven.", new String(body.readAllBytes(), StandardCharsets.UTF_8));
        }
        // the project permission filter's refusal of a request with no user, where no exception filter is set
        assertEquals(403, get(rest + "/assignedtestruns?project=" + PROJECT_KEY).getResponseCode());
    }

    /**
     * Saves two defect types as one comma-separated id string and checks that the mapping returns
     * the same ids in the same order.
     */
    @Test
    public void defectIssueTypesSavedByTheAdministrationAreTheMappedDefectTypes() {
        // issueTypeId gives the id of the named type; the description is passed along with the
        // name.
        String bug = host.issueTypeId("Bug", "A problem");
        String incident = host.issueTypeId("Incident", "An outage");
        RavenConfigurationService settings = host.bean(RavenConfigurationService.class);
        IssueTypeMappingManager mapping = host.bean(IssueTypeMappingManager.class);
        try {
            // For example, ids 10004 and 10005 would be saved as "10004,10005", and the mapping
            // must return [10004, 10005].
            settings.saveDefectIssueTypeIds(bug + "," + incident);

            // List equality checks both the content and the order of the saved ids.
            assertEquals(List.of(bug, incident), mapping.getDefectIssueTypes().stream().map(t -> t.getId()).collect(Collectors.toList()));
        } finally {
            // Runs even when the assertion fails. It sets the setting back to Bug alone, because
            // the host, and so the setting, is shared with the later tests.
            settings.saveDefectIssueTypeIds(bug);
        }
    }

    /**
     * The host's project has no Zephyr tables, so hasZephyrData must answer false rather than
     * fail.
     */
    @Test
    public void aProjectWithoutZephyrTablesHasNoZephyrData() {
        assertFalse(host.bean(ZephyrImporterService.class).hasZephyrData(host.project));
    }

    /**
     * Links one generic test to a requirement, runs it in an execution, and checks that the
     * requirement's stored status follows the run: PASS gives OK and FAIL gives NOK.
     */
    @Test
    public void aRequirementsStoredStatusFollowsTheRunOfItsTest() throws Exception {
        Issue requirement = host.createIssue(host.requirementIssueTypeId(STORY), "Customers can reset their password");
        Issue test = host.createGenericTest("Reset the password");
        // The test must cover the requirement, or the run's status could not reach the
        // requirement.
        host.linkTestToRequirement(test, requirement);
        Issue testExecution = host.createIssue(RavenIssueType.TESTEXECUTION, "Password run");
        // addToExecution returns the run that links this test to this execution.
        TestRun run = host.addToExecution(testExecution, test);
        RequirementTestCoverageResource coverage = resource(RequirementTestCoverageResource.class);

        // The run is reloaded so that the update starts from the run as stored.
        ServiceResultBean<String> passed = host.bean(TestRunService.class).updateTestRunStatus(reload(run), "PASS");
        // The error messages serve as the assertion text, so a refused update says why.
        assertFalse(passed.getErrorMessages(), passed.hasErrors());
        // the requirement's status as its coverage section reads it, with no version: the stored status
        assertEquals("OK", ((StatusBean) coverage.getStatus(requirement.getKey(), "none", null, null, null).getEntity()).getStatus());

        // Reloaded again, because the PASS update changed the stored run after the object used
        // above was read.
        ServiceResultBean<String> failed = host.bean(TestRunService.class).updateTestRunStatus(reload(run), "FAIL");
        assertFalse(failed.getErrorMessages(), failed.hasErrors());
        // The same call with the same arguments now gives NOK, so the status is read anew after
        // each update.
        assertEquals("NOK", ((StatusBean) coverage.getStatus(requirement.getKey(), "none", null, null, null).getEntity()).getStatus());
    }

    /**
     * With no run at all, the requirement's status depends on whether the linked test's issue
     * status is in the coverage setting's list.
     */
    @Test
    public void aRequirementWithoutRunsIsNotRunOnlyWhileATestIsInATestIssueStatusOfTheCoverageSettings() throws Exception {
        Issue requirement = host.createIssue(host.requirementIssueTypeId(STORY), "Customers can change their e-mail");
        Issue test = host.createGenericTest("Change the e-mail");
        host.linkTestToRequirement(test, requirement);
        RequirementTestCoverageResource coverage = resource(RequirementTestCoverageResource.class);
        try {
            // the test issue statuses of the requirement coverage settings: the test's status, then only Done
            setTestIssueStatuses(test.getStatusId());
            assertEquals("Not Run", ((StatusBean) coverage.getStatus(requirement.getKey(), "none", null, null, null).getEntity()).getStatus());

            // The list now holds a different status only. Uncovered is expected, so this relies on
            // the freshly created test not being in that status.
            setTestIssueStatuses("10001");
            assertEquals("Uncovered", ((StatusBean) coverage.getStatus(requirement.getKey(), "none", null, null, null).getEntity()).getStatus());
        } finally {
            // Removes the property, whatever the assertions did, so later tests of the shared host
            // read no list.
            setTestIssueStatuses(null);
        }
    }

    /**
     * null removes the property; any other value, a comma-free single id in these tests, replaces
     * it.
     */
    private static void setTestIssueStatuses(String statusIds) {
        if (statusIds == null) {
            RavenProperties.remove("requirement-coverage.test-issue-statuses");
        } else {
            RavenProperties.set("requirement-coverage.test-issue-statuses", statusIds);
        }
        // Called after both branches, so tests use this helper rather than setting RavenProperties
        // alone.
        host.bean(RavenConfiguration.class).markChanged();
    }

    /**
     * Adds a defect to a run through the service, then reads the run back through the public V2
     * bean and through both versions of the test runs export, including the test issue fields it
     * asks for.
     */
    @Test
    public void aRunIsExportedAndReadThroughThePublicApiWithItsDefectsOfThisHost() {
        Issue defect = host.createIssue(host.defectIssueTypeId(), "The receipt is empty");
        Issue testExecution = host.createIssue(RavenIssueType.TESTEXECUTION, "Receipt run");
        Issue test = host.createGenericTest("Print a receipt");
        TestRun run = host.addToExecution(testExecution, test);
        // The collection bean's first list holds the defect's key and its second list is empty.
        ServiceResultBean<?> added = host.bean(TestRunService.class).updateTestRunLinks(reload(run),
                new CollectionBean<>(List.of(defect.getKey()), List.of()));
        assertFalse(added.getErrorMessages(), added.hasErrors());

        // the public run beans list the run's defect
        assertEquals(List.of(defect.getKey()), host.bean(TestRunBeanFactory.class).createV2Bean(reload(run)).getDefects().stream()
                .map(TestRunDefectBean::getKey).collect(Collectors.toList()));

        // the test runs export of both API versions, as /api/testruns builds each run
        TransportBeanFactory export = host.bean(TransportBeanFactory.class);
        // Both export versions are built from the same run, with no test and no field names. Each
        // must carry the run's own id.
        assertEquals(run.getID(), export.createTestRunCustomTestV2Bean(reload(run), null, null).getId());
        assertEquals(run.getID(), export.createTestRunCustomTestV1Bean(reload(run), null, null).getId());

        // includeTestFields=summary,<Test Repository Path>: a system field by its value, a custom field by its type
        String folder = "Receipts " + System.currentTimeMillis();
        TestRepositoryManager repository = host.bean(TestRepositoryManager.class);
        // createFolderPath returns an Optional; an empty one fails the test through AssertionError
        // before any tests are added.
        assertTrue(repository.addTestsToFolder(List.of(test.getId()),
                repository.createFolderPath(PROJECT_KEY, folder).orElseThrow(AssertionError::new).getId()).isSuccessful());
        // The Test Repository Path field is looked up by name, and the first match's id is used as
        // a requested field name.
        String path = host.bean(CustomFieldManager.class).getCustomFieldObjectsByName("Test Repository Path").iterator().next().getId();
        CustomField testType = host.bean(CustomFieldManager.class).getCustomFieldObjectsByName("Test Type").iterator().next();
        // The option the test's Test Type field holds; its id appears in the expected value.
        Option generic = (Option) testType.getValue(test);
        List<String> names = List.of("summary", path, testType.getId());
        Map<String, Object> fields = export.createTestRunCustomTestV2Bean(reload(run), test, names).getTestIssueFields();
        // The summary maps to its text and the path field to the folder name. The Test Type field
        // maps to a map of its option's value and its id as a string, for example {value=Generic,
        // id=10100}.
        assertEquals(Map.of("summary", "Print a receipt", path, folder,
                testType.getId(), Map.of("value", "Generic", "id", String.valueOf(generic.getOptionId()))), fields);
        // Fields are taken from a run reloaded anew for the V1 bean, which must give the same map
        // as V2.
        assertEquals(fields, export.createTestRunCustomTestV1Bean(reload(run), test, names).getTestIssueFields());
    }

    /**
     * Checks that an execution's test sets and defects are taken from its runs: the set of the
     * run's test and the defect added to the run.
     */
    @Test
    @SuppressWarnings("unchecked")
    public void anExecutionsTestSetsAndDefectsComeFromItsRuns() {
        Issue test = host.createGenericTest("Pay by card");
        Issue testSet = host.createIssue(RavenIssueType.TESTSET, "Payments");
        // removeLinks for the new set and test must return exactly one element; the test then goes
        // on with the test set key it expects from the execution.
        assertEquals(1, host.bean(RavenIssueLinkService.class).removeLinks(testSet, List.of(test)).size());
        Issue defect = host.createIssue(host.defectIssueTypeId(), "The card is refused");
        Issue testExecution = host.createIssue(RavenIssueType.TESTEXECUTION, "Payments run");
        TestRun run = host.addToExecution(testExecution, test);
        // The defect is linked to the run only, not to the execution itself.
        ServiceResultBean<?> added = host.bean(TestRunService.class).updateTestRunLinks(reload(run),
                new CollectionBean<>(List.of(defect.getKey()), List.of()));
        assertFalse(added.getErrorMessages(), added.hasErrors());

        // The entity is an untyped list, which is why the method suppresses the unchecked warning.
        List<TestSetBean> testSets = (List<TestSetBean>) resource(TestExecResource.class).getTestSets(testExecution.getKey()).getEntity();
        assertEquals(List.of(testSet.getKey()), testSets.stream().map(TestSetBean::getKey).collect(Collectors.toList()));
        // getDefectIds returns a collection; List.copyOf turns it into a list so it can be
        // compared with List.of.
        assertEquals(List.of(defect.getId()), List.copyOf(host.bean(DefectService.class).getDefectIds(testExecution)));
        // Counts the one defect reached through the one run.
        assertEquals(1, host.bean(DefectService.class).countAllDefects(testExecution));
    }

    /**
     * Pages the export with one run per page, once by the execution's key and once by the plan's
     * key, and expects the second run both times.
     */
    @Test
    public void theTestRunsExportPagesTheRunsOfAnExecutionAndOfAPlansTests() {
        Issue testPlan = host.createIssue(RavenIssueType.TESTPLAN, "Paged plan");
        Issue testExecution = host.createIssue(RavenIssueType.TESTEXECUTION, "Paged run");
        List<Integer> runs = new ArrayList<>();
        // Three tests are made, each added to the plan and run in the execution, so runs holds the
        // three run ids in creation order.
        for (String summary : List.of("Page one", "Page two", "Page three")) {
            Issue test = host.createGenericTest(summary);
            resource(TestTestPlanResource.class).addTestPlans(test.getKey(), new String[] {testPlan.getKey()});
            runs.add(host.addToExecution(testExecution, test).getID());
        }
        // The execution is also linked to the plan, so the plan's tests have runs that the export
        // can reach through the plan.
        assertEquals(1, host.bean(RavenIssueLinkService.class).createLinksFromIssues(List.of(testExecution), testPlan).size());
        TestRunsExportResource export = resource(TestRunsExportResource.class);

        // limit=1&page=2: the second run, of the execution and of the plan's second test
        assertEquals(List.of(runs.get(1)), exportedIds(export.exportTestRuns(testExecution.getKey(), null, null, null, null, 1, 2)));
        // The plan's key sits in the third argument. Its second test's only run is r1, so the same
        // page gives the same id.
        assertEquals(List.of(runs.get(1)), exportedIds(export.exportTestRuns(null, null, testPlan.getKey(), null, null, 1, 2)));
    }

    /**
     * Removes an issue list from an execution's plan links where the plan comes after a test the
     * execution is not linked to, and checks that the plan link is still removed.
     */
    @Test
    public void anExecutionTakenOutOfItsPlansLeavesAPlanListedAfterAnotherIssue() {
        Issue testExecution = host.createIssue(RavenIssueType.TESTEXECUTION, "Release run");
        Issue testPlan = host.createIssue(RavenIssueType.TESTPLAN, "Release plan");
        Issue test = host.createGenericTest("Release notes");
        RavenIssueLinkService links = host.bean(RavenIssueLinkService.class);
        RavenIssueLinkManager linkManager = host.bean(RavenIssueLinkManager.class);
        // createLinksFromIssues must make exactly one link, from the execution to the plan.
        assertEquals(1, links.createLinksFromIssues(List.of(testExecution), testPlan).size());
        // Before the purge, the plan is the execution's only outward plan link.
        assertEquals(List.of(testPlan.getId()), linkManager.getOutwardIssueIdLinks(testExecution.getId(), RavenIssueLinkType.TESTEXECUTION_TESTPLAN));

        // as the execution's Test Plan field removes the issues of the keys taken out, a test's among them
        links.purgeLinks(testExecution, List.of(test, testPlan));

        // The test in the list has no such link; the plan placed after it must be unlinked all the
        // same.
        assertEquals(List.of(), linkManager.getOutwardIssueIdLinks(testExecution.getId(), RavenIssueLinkType.TESTEXECUTION_TESTPLAN));
    }

    /**
     * Puts runs of tests from two projects in one execution and checks that a user who can browse
     * only the execution's project gets back only that project's run.
     */
    @Test
    public void theTestRunsExportLeavesOutRunsOfTestsInAProjectTheUserCannotBrowse() {
        // The casts work only while the host runs the in-memory managers; they give the test
        // createProject and grant.
        InMemoryProjectManager projects = (InMemoryProjectManager) ComponentAccessor.getComponent(ProjectManager.class);
        Project hidden = projects.createProject("HIDN", "Hidden", host.tester.getName());
        InMemoryPermissionManager permissions = (InMemoryPermissionManager) ComponentAccessor.getComponent(PermissionManager.class);
        // The tester needs browse and create in the new project to make the hidden test there.
        permissions.grant(ProjectPermissions.BROWSE_PROJECTS, hidden, host.tester);
        permissions.grant(ProjectPermissions.CREATE_ISSUES, hidden, host.tester);
        Issue testExecution = host.createIssue(RavenIssueType.TESTEXECUTION, "Mixed run");
        // This run's test is in the shared project, so its id is the one the export must return.
        int seen = host.addToExecution(testExecution, host.createIssue(RavenIssueType.TEST, "Seen test")).getID();
        // The project id is set on the issue input, so this test lives in the hidden project.
        host.addToExecution(testExecution, host.createIssue(RavenIssueType.TEST, "Hidden test",
                input -> input.setProjectId(hidden.getId())));

        // a user who may browse the execution's project only
        host.logIn(host.createUser("looker", "Looker", "looker@example.com", ProjectPermissions.BROWSE_PROJECTS));
        // No page or limit is given, so every run the user may see is returned: the seen run
        // alone.
        assertEquals(List.of(seen), exportedIds(resource(TestRunsExportResource.class)
                .exportTestRuns(testExecution.getKey(), null, null, null, null, null, null)));
    }

    /**
     * Logs in a user with browse permission only and checks that applying the test order to the
     * ranks is refused with 401.
     */
    @Test
    public void aUserWhoMayOnlyBrowseCannotApplyTheTestOrderToTheRanks() {
        Issue testExecution = host.createIssue(RavenIssueType.TESTEXECUTION, "Ranked run");
        // The execution holds one run, so there is something to rank.
        host.addToExecution(testExecution, host.createGenericTest("Rank me"));

        host.logIn(host.createUser("reader", "Reader", "reader@example.com", ProjectPermissions.BROWSE_PROJECTS));
        // The refusal is read from the resource's response status, not thrown as an exception.
        assertEquals(401, resource(TestExecResource.class).applyOrderToRank(testExecution.getKey()).getStatus());
    }

    /**
     * Moves the last of three steps to index 1 and checks the new order and the renumbered
     * indexes.
     */
    @Test
    public void aStepMovedToTheTopKeepsTheOrderOfTheOthers() {
        Issue test = host.createManualTest("Checkout", "Fill the cart", "Pay", "Print the receipt");
        // Steps are read for the test's current version, both before and after the move.
        int version = host.bean(TestVersionManager.class).getCurrentTestVersion(test.getId());
        List<TestStep> steps = host.bean(TestStepManager.class).getSteps(test, version);
        assertEquals(3, steps.size());

        // as the step dialog's move sends it: the last step to index 1
        OperationResult<String> moved = host.bean(RavenFieldService.class).moveStep(test, steps.get(2).getID(), 1);
        assertTrue(moved.getMessage(), moved.isSuccessful());

        List<TestStep> after = host.bean(TestStepManager.class).getSteps(test, version);
        // Worked through: [s0, s1, s2] with s2 moved to the top gives [s2, s0, s1]. The other two
        // keep their order.
        assertEquals(List.of(steps.get(2).getID(), steps.get(0).getID(), steps.get(1).getID()),
                after.stream().map(TestStep::getID).collect(Collectors.toList()));
        // Indexes are renumbered to run 1, 2, 3 with no gap or duplicate.
        assertEquals(List.of(1, 2, 3), after.stream().map(TestStep::getIndex).collect(Collectors.toList()));
    }

    /**
     * Puts an attachment on a step of one test and checks that naming that step under another
     * test's key finds nothing, while its own test's key lists and deletes it.
     */
    @Test
    public void aStepsAttachmentIsListedAndDeletedOnlyThroughTheStepsOwnTest() throws Exception {
        Issue checkout = host.createManualTest("Checkout", "Pay");
        Issue refund = host.createManualTest("Refund", "Return the goods");
        TestStep refundStep = host.bean(TestStepManager.class)
                .getSteps(refund, host.bean(TestVersionManager.class).getCurrentTestVersion(refund.getId())).get(0);
        // The attachment belongs to the refund test and its step, with the step's id and the
        // TEST_STEP entity type.
        int receipt = host.bean(RavenAttachmentService.class).createAttachment(new ByteArrayInputStream("Goods returned\n"
                .getBytes(StandardCharsets.UTF_8)), "receipt.txt", "text/plain", host.tester, refund, refundStep.getID(),
                AttachmentEntityType.TEST_STEP, new Date()).getID();
        TestStepsResource steps = resource(TestStepsResource.class);

        // the refund's step named under the checkout test
        assertEquals(404, steps.getStepAttachments(checkout.getKey(), refundStep.getID()).getStatus());
        // The delete under the wrong test is refused with 404 as well, not carried out.
        assertEquals(404, steps.deleteStepAttachment(checkout.getKey(), refundStep.getID(), receipt).getStatus());
        // The attachment is still on the step after the refused delete.
        assertEquals(List.of(receipt), host.bean(RavenAttachmentService.class).getAttachmentIds(refundStep.getID(), AttachmentEntityType.TEST_STEP));

        // The refund test's key is the step's own test, so the list and delete succeed with 200.
        assertEquals(200, steps.getStepAttachments(refund.getKey(), refundStep.getID()).getStatus());
        assertEquals(200, steps.deleteStepAttachment(refund.getKey(), refundStep.getID(), receipt).getStatus());
        // The step has no attachment left after the delete.
        assertEquals(List.of(), host.bean(RavenAttachmentService.class).getAttachmentIds(refundStep.getID(), AttachmentEntityType.TEST_STEP));
    }

    /**
     * Gives a test a dataset with one parameter of two values, runs it, and sets the first
     * iteration's status directly.
     */
    @Test
    public void anIterationsStatusIsSetByHand() {
        Issue test = host.createManualTest("Log in as each role", "Log in");
        int version = host.bean(TestVersionManager.class).getCurrentTestVersion(test.getId());
        // The dataset's key names the test by id and its current version, typed as TEST.
        DatasetKey key = DatasetKey.of(test.getId(), DatasetEntityType.TEST, (long) version);
        OperationResult<DatasetBean> saved = host.bean(DatasetManager.class)
                .saveDataset(key, new DatasetBean(List.of(RavenTestHost.datasetRow("role", 0, "admin", "guest")), key));
        assertTrue(saved.getMessage(), saved.isSuccessful());
        TestRun run = host.addToExecution(host.createIssue(RavenIssueType.TESTEXECUTION, "Roles run"), test);
        // The run is validated before its iterations are read, each step on a run reloaded from
        // storage.
        host.bean(TestRunManager.class).validateTestRun(reload(run));
        List<TestRunIteration> iterations = host.bean(DatasetMementoService.class).getIterationsResult(reload(run)).getResult();
        assertEquals(2, iterations.size());

        // as the internal test run resource's iteration status PUT sets it
        ServiceResultBean<?> set = host.bean(TestRunService.class).updateIterationStatus(reload(run), iterations.get(0).getID(), "PASS");

        assertFalse(set.getErrorMessages(), set.hasErrors());
        // The status is read back from a run reloaded anew, so it is the stored value that is
        // checked.
        assertEquals("PASS", host.bean(DatasetMementoService.class).getIteration(reload(run), iterations.get(0).getID())
                .getResult().getStatus());
    }

    /**
     * Builds a template that offers no scopes, then asks for an export with a scope, and checks
     * that the refusal's message gives the reason.
     */
    @Test
    public void anExportRefusedByItsChecksSaysWhy() throws Exception {
        // The template is made with empty scope and entity lists, so any scope the request names
        // is one the template does not offer.
        Template template = host.bean(TemplateRepository.class).create((TemplateCreateFormBean) new TemplateCreateFormBean.TemplateCreateFormBuilder()
                .withProjectId(host.project.getId()).withName("Run report").withDescription("The runs").withFilename("runs.xlsx")
                .withOutputFormats(List.of("XLSX")).withDefaultOutputFormat("XLSX").withScopes(List.of()).withEntities(List.of()).build(), host.tester.getKey());
        I18nResolver texts = host.bean(I18nResolver.class);

        try {
            // a scope the template does not offer, as the export dialog may send it
            host.bean(ExportService.class).export(new ExportRequestBean(null, template.getID(), "XLSX", 42L, "Runs", null, null, Map.of()), List.of());
            // Reached only if export returns instead of throwing; then the test fails.
            fail("an export the checks refuse was made");
        } catch (ExportValidationException refused) {
            // The expected text comes from the same resolver with its key, so the check does not
            // depend on the wording or the language.
            assertTrue(refused.getMessage(), refused.getMessage().contains(texts.getText("raven.docgen.export.validation.scope.invalid")));
        }
    }

    /**
     * Adds a Manual option to the project's pre-condition type field, makes a pre-condition of
     * that type, and checks that a manual test accepts it without errors.
     */
    @Test
    public void aManualPreConditionIsAddedToAManualTest() {
        // the project's Manual option of the Pre-Condition Type field, as the custom test types page adds it
        CustomField type = CustomFieldUtil.getCustomFieldSafe(CustomFieldKey.PRECONDITION_TYPE).orElseThrow(AssertionError::new);
        // The option is created in the field's config for the host's project with the STEPS kind.
        // Its id, turned into a string, is the value set on the pre-condition.
        String manual = String.valueOf(host.bean(CustomTestTypeManager.class).createType(type.getRelevantConfig(
                new IssueContextImpl(host.project.getId(), null)), "Manual", CustomTestTypeKind.STEPS.getValue()).orElseThrow(AssertionError::new).getId());
        Issue precondition = host.createIssue(RavenIssueType.PRECONDITION, "A signed in user",
                input -> input.addCustomFieldValue(type.getIdAsLong(), manual));
        Issue test = host.createManualTest("Sign out", "Press sign out");

        // as the Test's Pre-Conditions section adds it
        TestPreConditionAssocResultBean added = (TestPreConditionAssocResultBean) resource(TestPreconditionResource.class)
                .addPreconditions(test.getKey(), null, new String[] {precondition.getKey()}).getEntity();

        // An empty error list is required, not only a non-empty result.
        assertEquals(List.of(), added.getErrors());
        // The one pre-condition added is the only one the result lists.
        assertEquals(List.of(precondition.getKey()), added.getPreconditionBean().stream().map(TestPreConditionBean::getKey).collect(Collectors.toList()));
    }

    /**
     * Reads the requirement status field of a requirement in a project just added to the
     * requirement projects, with no strategy saved, and expects one count.
     */
    @Test
    public void theRequirementStatusFieldOfAFreshSetupCountsTheRequirement() {
        Issue requirement = host.createIssue(host.requirementIssueTypeId(STORY), "Orders can be cancelled");
        RequirementProjectMappingManager projects = host.bean(RequirementProjectMappingManager.class);
        // The project must be a requirement project for the field to give counts for the
        // requirement.
        projects.addProjects(List.of(host.project));
        try {
            // no strategy saved by the custom field settings page: the project has no versions, so one count
            Collection<?> counts = (Collection<?>) CustomFieldUtil.getCustomField(CustomFieldKey.REQUIREMENT_GROUP_TEST_STATUS).getValue(requirement);
            // Per the comment above, the project has no versions, so the field holds one count.
            assertEquals(1, counts.size());
        } finally {
            // The project is removed by key whatever happened, so later tests see it as before.
            projects.removeProjectKeys(List.of(PROJECT_KEY));
        }
    }

    /** The REST resource as the launcher makes it, with constructor injection. */
    private static <T> T resource(Class<T> type) {
        // createBean builds the resource through the Spring context, resolving its constructor
        // arguments from the context's beans. The false argument turns off the dependency check,
        // and each call builds a new resource.
        return type.cast(host.launcher.getContext().getAutowireCapableBeanFactory()
                .createBean(type, AutowireCapableBeanFactory.AUTOWIRE_CONSTRUCTOR, false));
    }

    /**
     * Each exported element is cast to the V2 run bean; any other element type would throw
     * ClassCastException and fail the calling test.
     */
    private static List<Integer> exportedIds(Response exported) {
        return ((List<?>) exported.getEntity()).stream().map(bean -> ((TestRunCustomTestV2Bean) bean).getId()).collect(Collectors.toList());
    }

    /**
     * openConnection does not contact the server; the GET request is sent when the caller first
     * asks for the response code.
     */
    private static HttpURLConnection get(String url) throws Exception {
        return (HttpURLConnection) new URL(url).openConnection();
    }

    /**
     * Fetches the run anew by its id, so a service call works on the run as stored rather than on
     * an object read before an earlier update.
     */
    private static TestRun reload(TestRun run) {
        return host.bean(TestRunManager.class).getTestRunById(run.getID());
    }
}
