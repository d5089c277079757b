/*
 * Runs the plug-in's test-management jobs end to end on the running host: repository folders and
 * the order of their tests, datasets inherited by plan tests, the folder JQL function, requirement
 * coverage, test sets, link custom fields saved from two threads, preconditions carried into runs,
 * executions built from plans and sets, plan folders and dynamic plans driven by saved filters.
 * Every test logs in the shared tester, creates its own issues through the class-wide host, and
 * reaches components through host.bean or the component accessor. Folder, link type and filter
 * names carry RUN because the database keeps rows between runs. The one test that changes stored
 * settings restores them in a finally block, and the private helpers at the end build, save and
 * read back custom field input and list the tests of a plan or of a saved filter.
 */
package com.soldara.raven;

import com.atlassian.jira.bc.JiraServiceContextImpl;
import com.atlassian.jira.bc.filter.SearchRequestService;
import com.atlassian.jira.bc.issue.IssueService;
import com.atlassian.jira.bc.issue.search.SearchService;
import com.atlassian.jira.component.ComponentAccessor;
import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.issue.fields.CustomField;
import com.atlassian.jira.issue.IssueInputParameters;
import com.atlassian.jira.issue.IssueManager;
import com.atlassian.jira.issue.link.IssueLinkManager;
import com.atlassian.jira.issue.link.IssueLinkTypeManager;
import com.atlassian.jira.issue.search.SearchRequest;
import com.atlassian.jira.jql.builder.JqlQueryBuilder;
import com.atlassian.jira.jql.parser.JqlQueryParser;
import com.atlassian.jira.jql.operand.QueryLiteral;
import com.atlassian.jira.permission.ProjectPermissions;
import com.atlassian.jira.util.SimpleErrorCollection;
import com.atlassian.jira.web.bean.PagerFilter;
import com.atlassian.query.clause.TerminalClauseImpl;
import com.atlassian.query.operand.FunctionOperand;
import com.atlassian.query.operator.Operator;
import com.soldara.raven.archiving.entityfilter.ArchivableEntityFilter;
import com.soldara.raven.beans.ServiceResultBean;
import com.soldara.raven.beans.testrepository.FolderBean;
import com.soldara.raven.configuration.RavenConfiguration;
import com.soldara.raven.beans.user.TestRunPreConditionMementoBean;
import com.soldara.raven.customfield.CustomFieldKey;
import com.soldara.raven.customfield.TestSetsCustomField;
import com.soldara.raven.dynamictestplan.DynamicTestPlanService;
import com.soldara.raven.dynamictestplan.TestPlanType;
import com.soldara.raven.exception.FolderOperationException;
import com.soldara.raven.issuetype.RavenIssueType;
import com.soldara.raven.jqlfunc.TestRepositoryFolderTestsFunction;
import com.soldara.raven.model.Folder.FolderKind;
import com.soldara.raven.model.Leaf;
import com.soldara.raven.model.RavenIssueLink;
import com.soldara.raven.model.TestEnvironment;
import com.soldara.raven.model.TestPreCondLink;
import com.soldara.raven.model.TestRun;
import com.soldara.raven.parameterizedtest.dataset.bean.Dataset;
import com.soldara.raven.parameterizedtest.dataset.bean.DatasetBean;
import com.soldara.raven.parameterizedtest.dataset.bean.DatasetEntityType;
import com.soldara.raven.parameterizedtest.dataset.bean.DatasetKey;
import com.soldara.raven.requirement.CachedRequirementCoverageService;
import com.soldara.raven.requirement.RequirementStatus;
import com.soldara.raven.requirement.RequirementStatusCount;
import com.soldara.raven.requirement.scope.VersionScope;
import com.soldara.raven.rest.api.testplan.beans.TestPlanTestBean;
import com.soldara.raven.rest.api.testplan.beans.TestPlanTestBeanFactory;
import com.soldara.raven.service.DatasetManager;
import com.soldara.raven.service.RavenIssueLinkManager;
import com.soldara.raven.service.RavenIssueLinkService;
import com.soldara.raven.service.RavenIssueLinkType;
import com.soldara.raven.service.RavenIssueTypeService;
import com.soldara.raven.service.TestPlanLinkCreator;
import com.soldara.raven.service.TestRepositoryManager;
import com.soldara.raven.service.TestRunManager;
import com.soldara.raven.service.TestRunService;
import com.soldara.raven.service.impl.PaginationHelper;
import com.soldara.raven.service.testversion.TestVersionManager;
import com.soldara.raven.util.CustomFieldUtil;
import com.soldara.raven.util.OperationResult;
import org.apache.commons.lang3.tuple.Pair;
import org.junit.Before;
import org.junit.ClassRule;
import org.junit.Test;

import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

/**
 * Runs the plug-in's main jobs on the stand-in host started from the descriptor (needs the PostgreSQL of
 * .ci/run): the components come from the launcher's context, the host data (a project, a user with its project
 * permissions, issues of the plug-in's issue types) from the in-memory host services. The in-memory host numbers
 * projects and issues from the same ids on every start while the database keeps its rows, so names made here
 * carry a suffix of this run and the issue ids the database holds are skipped.
 */
public class RavenJobsTest {

    /**
     * Key of the host project; it is also the first argument of every folder path call, the
     * project argument of the JQL function and part of the dynamic plan's filter JQL.
     */
    private static final String PROJECT_KEY = "JOBS";
    /**
     * Issue type name handed to host.requirementIssueTypeId, so every requirement made here is of
     * this type.
     */
    private static final String STORY = "Story";
    /**
     * Base-36 form of the start time in milliseconds, used as the suffix of names that must not
     * collide with rows of earlier runs; for example 1000 ms gives 27*36 + 28, written "rs".
     */
    private static final String RUN = Long.toString(System.currentTimeMillis(), 36);

    /**
     * Started once for the whole class and shared by every test, so issues, folders and links made
     * by one test stay visible to the others; the arguments give the project key and name, the
     * user's login, display name and mail, and the project permissions the user is granted.
     */
    @ClassRule
    public static final RavenTestHost host = new RavenTestHost(PROJECT_KEY, "Jobs", "tester", "Tester", "tester@example.com", ProjectPermissions.BROWSE_PROJECTS,
                ProjectPermissions.CREATE_ISSUES, ProjectPermissions.EDIT_ISSUES, ProjectPermissions.LINK_ISSUES, ProjectPermissions.ADMINISTER_PROJECTS);

    /**
     * Runs before each test.
     */
    @Before
    public void logIn() {
        // Makes the tester the logged-in user again before every test, whatever an earlier test
        // left behind.
        host.logIn(host.tester);
    }

    /**
     * Builds a two-level folder path, files a test in its leaf, then checks that a second folder
     * with the same name under the same parent is refused.
     */
    @Test
    public void testRepositoryPlacesATestInAFolderPathAndRefusesATwinFolder() throws Exception {
        TestRepositoryManager repository = host.bean(TestRepositoryManager.class);
        Issue test = host.createIssue(RavenIssueType.TEST, "Login works");

        // createFolderPath makes any missing folder along the slash-separated path and returns the
        // last one; an empty Optional fails the test.
        FolderBean folder = repository.createFolderPath(PROJECT_KEY, "Suite " + RUN + "/Login").orElseThrow(AssertionError::new);
        // The path read back from the folder id is the same string that was passed in.
        assertEquals("Suite " + RUN + "/Login", repository.getFolderPath(folder.getId()));
        assertTrue(repository.addTestsToFolder(List.of(test.getId()), folder.getId()).isSuccessful());
        // The folder id is an int on the bean, while getFolderTestKeys takes a long, hence the
        // cast.
        assertEquals(List.of(test.getKey()), repository.getFolderTestKeys((long) folder.getId()));

        // Looks up the parent folder by its name within the project and turns its int id into the
        // long that createFolder and getChildFolders take.
        Long parentId = repository.findFolder("Suite " + RUN, host.project.getId()).map(f -> (long) f.getId()).orElseThrow(AssertionError::new);
        try {
            // Same name, parent and project as the existing Login folder, so a
            // FolderOperationException is expected instead of a new folder.
            repository.createFolder(null, "Login", parentId, host.project.getId(), FolderKind.TEST, host.tester);
            fail("a second folder named Login under the same parent was created");
        } catch (FolderOperationException expected) {
            // The parent still has exactly one child, so the refused call left no folder behind.
            assertEquals(1, repository.getChildFolders(parentId, host.project.getId()).size());
        }
    }

    /**
     * Checks that a test added to a folder goes after the tests still in it, not into a place
     * emptied by tests moved out.
     */
    @Test
    public void testRepositoryFolderPlacesATestAddedAfterOthersLeftItAfterTheTestsStillInIt() throws Exception {
        TestRepositoryManager repository = host.bean(TestRepositoryManager.class);
        Issue first = host.createIssue(RavenIssueType.TEST, "Open the shelf");
        Issue second = host.createIssue(RavenIssueType.TEST, "Fill the shelf");
        Issue kept = host.createIssue(RavenIssueType.TEST, "Count the shelf");
        Issue added = host.createIssue(RavenIssueType.TEST, "Close the shelf");
        FolderBean shelf = repository.createFolderPath(PROJECT_KEY, "Store " + RUN + "/Shelf").orElseThrow(AssertionError::new);
        FolderBean other = repository.createFolderPath(PROJECT_KEY, "Store " + RUN + "/Other").orElseThrow(AssertionError::new);
        // The shelf starts with first, second and kept, in that order.
        assertTrue(repository.addTestsToFolder(List.of(first.getId(), second.getId(), kept.getId()), shelf.getId()).isSuccessful());

        // Moving first and second to Other leaves only kept on the shelf.
        assertTrue(repository.moveTestsToFolder(List.of(first.getId(), second.getId()), other.getId(), host.tester).isSuccessful());
        assertTrue(repository.addTestsToFolder(List.of(added.getId()), shelf.getId()).isSuccessful());
        // With kept as the only remaining test, the added test must be listed second; an order
        // that reused the moved tests' places would list it before kept.
        assertEquals(List.of(kept.getKey(), added.getKey()), repository.getFolderTestKeys((long) shelf.getId()));
    }

    /**
     * Gives a test a dataset, adds the test to a plan without a dataset of its own, and checks
     * that the plan's test reads the test's rows.
     */
    @Test
    public void testPlanTestWithoutDatasetInheritsTheDatasetOfItsTest() throws Exception {
        DatasetManager datasets = host.bean(DatasetManager.class);
        Issue test = host.createIssue(RavenIssueType.TEST, "Login with many users");
        Issue testPlan = host.createIssue(RavenIssueType.TESTPLAN, "Release plan");
        // Creates the first version of the new test; the returned int version id becomes the third
        // part of the test's dataset key.
        int versionId = host.bean(TestVersionManager.class).createInitialVersion(test.getId());

        // A test's dataset key combines its issue id, the TEST entity type and its version.
        DatasetKey testKey = DatasetKey.of(test.getId(), DatasetEntityType.TEST, (long) versionId);
        // Two parameters, user at index 0 and browser at index 1, each with three values, so the
        // dataset has three iterations.
        DatasetBean rows = new DatasetBean(List.of(
                RavenTestHost.datasetRow("user", 0, "alice", "bob", "carol"),
                RavenTestHost.datasetRow("browser", 1, "firefox", "chrome", "safari")), testKey);
        OperationResult<DatasetBean> saved = datasets.saveDataset(testKey, rows);
        // The operation's message is the failure text if saving fails.
        assertTrue(saved.getMessage(), saved.isSuccessful());

        // One link comes back per test given to the plan, so a single link is expected.
        List<RavenIssueLink> links = host.bean(TestPlanLinkCreator.class).createTestPlanLinks(testPlan, List.of(test));
        assertEquals(1, links.size());
        // The plan's test is keyed by the link id and TEST_TP, with no version.
        DatasetKey planTestKey = DatasetKey.of(links.get(0).getID(), DatasetEntityType.TEST_TP);
        assertFalse("the test in the plan has no dataset of its own", datasets.exists(planTestKey));

        // Although nothing was saved under planTestKey, getDataset returns the test's dataset.
        Dataset inherited = datasets.getDataset(planTestKey);
        assertEquals(3, inherited.getRowCount());
        // The parameters keep the order they were saved in.
        assertEquals(List.of("user", "browser"), inherited.getContent().getRows().stream()
                .map(r -> r.getParamDefinition().getName()).collect(Collectors.toList()));
        // Value 1 of each parameter is the second iteration: bob for user and chrome for browser.
        assertEquals(List.of("bob", "chrome"), inherited.getContent().getRows().stream()
                .map(r -> r.getValues().get(1).getValue()).collect(Collectors.toList()));
        // The iteration count is looked up for a set of keys and read back per key; three values
        // per parameter give a count of 3.
        assertEquals(3, datasets.getIterationCounts(Set.of(planTestKey)).forKey(planTestKey)
                .orElseThrow(AssertionError::new).getCount());
    }

    /**
     * Files one test in Cart and another in its sibling Search, then evaluates the folder function
     * on the Cart path.
     */
    @Test
    public void testRepositoryFolderTestsFunctionFindsTheTestsOfTheFolder() throws Exception {
        TestRepositoryManager repository = host.bean(TestRepositoryManager.class);
        Issue inFolder = host.createIssue(RavenIssueType.TEST, "Checkout");
        Issue elsewhere = host.createIssue(RavenIssueType.TEST, "Search");
        FolderBean cart = repository.createFolderPath(PROJECT_KEY, "Shop " + RUN + "/Cart").orElseThrow(AssertionError::new);
        FolderBean search = repository.createFolderPath(PROJECT_KEY, "Shop " + RUN + "/Search").orElseThrow(AssertionError::new);
        assertTrue(repository.addTestsToFolder(List.of(inFolder.getId()), cart.getId()).isSuccessful());
        assertTrue(repository.addTestsToFolder(List.of(elsewhere.getId()), search.getId()).isSuccessful());

        // Gets the JQL function instance from the host, so its own dependencies are set up.
        TestRepositoryFolderTestsFunction function = host.jqlFunction(TestRepositoryFolderTestsFunction.class);
        // The function's arguments are the project key and the folder path.
        FunctionOperand operand = new FunctionOperand(TestRepositoryFolderTestsFunction.FUNC_NAME, PROJECT_KEY, "Shop " + RUN + "/Cart");
        // getValues receives the user through the lambda, the operand, and a clause that reads as
        // issue in the function; each returned literal carries an issue id as its long value.
        List<QueryLiteral> found = function.getValues(() -> host.tester, operand, new TerminalClauseImpl("issue", Operator.IN, operand));
        // Only the test in Cart comes back; the test in the sibling Search folder does not.
        assertEquals(List.of(inFolder.getId()), found.stream().map(QueryLiteral::getLongValue).collect(Collectors.toList()));
    }

    /**
     * Files one test in a folder and one in its sub-folder, then runs the function with and
     * without a fourth argument.
     */
    @Test
    public void testRepositoryFolderTestsFunctionTakesTheSubFoldersOnlyWhenFlattened() throws Exception {
        TestRepositoryManager repository = host.bean(TestRepositoryManager.class);
        Issue inFolder = host.createIssue(RavenIssueType.TEST, "Pay by card");
        Issue inSubFolder = host.createIssue(RavenIssueType.TEST, "Pay by saved card");
        FolderBean pay = repository.createFolderPath(PROJECT_KEY, "Pay " + RUN).orElseThrow(AssertionError::new);
        FolderBean saved = repository.createFolderPath(PROJECT_KEY, "Pay " + RUN + "/Saved").orElseThrow(AssertionError::new);
        assertTrue(repository.addTestsToFolder(List.of(inFolder.getId()), pay.getId()).isSuccessful());
        assertTrue(repository.addTestsToFolder(List.of(inSubFolder.getId()), saved.getId()).isSuccessful());

        TestRepositoryFolderTestsFunction function = host.jqlFunction(TestRepositoryFolderTestsFunction.class);
        FunctionOperand direct = new FunctionOperand(TestRepositoryFolderTestsFunction.FUNC_NAME, PROJECT_KEY, "Pay " + RUN);
        // The same function with "true" as a fourth argument.
        FunctionOperand flat = new FunctionOperand(TestRepositoryFolderTestsFunction.FUNC_NAME, PROJECT_KEY, "Pay " + RUN, "true");
        // Without the fourth argument only the folder's own test is found; sets are compared, so
        // the order of the found ids does not matter.
        assertEquals(Set.of(inFolder.getId()), function.getValues(() -> host.tester, direct, new TerminalClauseImpl("issue", Operator.IN, direct))
                .stream().map(QueryLiteral::getLongValue).collect(Collectors.toSet()));
        // With "true", the sub-folder's test is found as well.
        assertEquals(Set.of(inFolder.getId(), inSubFolder.getId()), function.getValues(() -> host.tester, flat, new TerminalClauseImpl("issue", Operator.IN, flat))
                .stream().map(QueryLiteral::getLongValue).collect(Collectors.toSet()));
    }

    /**
     * Checks that a requirement with no linked test is uncovered and that linking a test which
     * never ran makes it NOTRUN.
     */
    @Test
    public void requirementWithALinkedTestThatNeverRanIsNotRun() throws Exception {
        Issue requirement = host.createIssue(host.requirementIssueTypeId(STORY), "Users can log in");
        Issue test = host.createIssue(RavenIssueType.TEST, "Log in with a valid password");

        CachedRequirementCoverageService coverage = host.bean(CachedRequirementCoverageService.class);
        // A scope with no version and all test environments.
        VersionScope scope = new VersionScope(null, TestEnvironment.all());
        // Read before any test is linked to the requirement.
        assertEquals(RequirementStatus.UNCOVERED, coverage.getCoverage(requirement, scope).getStatus());

        host.linkTestToRequirement(test, requirement);
        // The requirement is refreshed after the link is made and before coverage is read a second
        // time.
        coverage.refresh(List.of(requirement));
        RequirementStatusCount count = coverage.getCoverage(requirement, scope);
        // The linked test is the one test listed as not run.
        assertEquals(Set.of(test.getId()), count.getNotRun());
        assertEquals(RequirementStatus.NOTRUN, count.getStatus());
    }

    /**
     * Builds a diamond of requirements, where two siblings share one sub-requirement, and checks
     * each sibling lists it.
     */
    @Test
    public void requirementSharingASubRequirementWithASiblingKeepsItInItsCoverage() throws Exception {
        // as the administration maps a link type to sub-requirements, the parent on the outward side
        String linkName = "Breaks down " + RUN;
        // A new link type per run, since the database keeps link types and the name carries RUN.
        IssueLinkTypeManager linkTypes = ComponentAccessor.getComponent(IssueLinkTypeManager.class);
        linkTypes.createIssueLinkType(linkName, "breaks down into", "is part of", null);
        // Takes the id of the first link type with that name; with the RUN suffix the name is
        // expected to be new.
        Long linkTypeId = linkTypes.getIssueLinkTypesByName(linkName).iterator().next().getId();
        RavenConfiguration settings = host.bean(RavenConfiguration.class);
        // The current link type name and label are kept to be written back in the finally block.
        String linkType = settings.getSubRequirementLinkTypeName();
        String childLabel = settings.getSubRequirementLinkLabel();
        // Makes the new link type the sub-requirement link; the opposite description set next
        // matches the outward description given to the link type above.
        settings.setSubRequirementsLinkType(linkName);
        settings.setSubRequirementsLinkOppositeDescription("breaks down into");
        try {
            Issue orders = host.createIssue(host.requirementIssueTypeId(STORY), "Customers can order");
            Issue byPhone = host.createIssue(host.requirementIssueTypeId(STORY), "Customers can order by phone");
            Issue online = host.createIssue(host.requirementIssueTypeId(STORY), "Customers can order online");
            Issue confirmed = host.createIssue(host.requirementIssueTypeId(STORY), "Customers get an order confirmation");
            IssueLinkManager links = ComponentAccessor.getComponent(IssueLinkManager.class);
            // Each link goes from its first issue to its second on the outward side: orders breaks
            // down into byPhone and online, and each of those breaks down into confirmed.
            links.createIssueLink(orders.getId(), byPhone.getId(), linkTypeId, null, host.tester);
            links.createIssueLink(orders.getId(), online.getId(), linkTypeId, null, host.tester);
            links.createIssueLink(byPhone.getId(), confirmed.getId(), linkTypeId, null, host.tester);
            links.createIssueLink(online.getId(), confirmed.getId(), linkTypeId, null, host.tester);

            CachedRequirementCoverageService coverage = host.bean(CachedRequirementCoverageService.class);
            VersionScope scope = new VersionScope(null, TestEnvironment.all());
            // orders counts its two direct sub-requirements; confirmed sits one level further down
            // and is not among them.
            assertEquals(2, coverage.getCoverage(orders, scope).getSubRequirements().size());
            // confirmed is the single sub-requirement of byPhone.
            assertEquals(List.of(confirmed.getId()), coverage.getCoverage(byPhone, scope).getSubRequirements().stream()
                    .map(RequirementStatusCount::getReqIssueId).collect(Collectors.toList()));
            // confirmed is also the single sub-requirement of online, so sharing it with byPhone
            // did not take it out of online's coverage.
            assertEquals(List.of(confirmed.getId()), coverage.getCoverage(online, scope).getSubRequirements().stream()
                    .map(RequirementStatusCount::getReqIssueId).collect(Collectors.toList()));
        } finally {
            // the database keeps the settings: back to the ones before
            settings.setSubRequirementsLinkType(linkType);
            settings.setSubRequirementsLinkOppositeDescription(childLabel);
        }
    }

    /**
     * Adds three tests to a set in one call and checks they are listed in that order with ranks 1
     * to 3.
     */
    @Test
    public void testSetListsTheTestsAddedToItInTheOrderTheyWereAdded() throws Exception {
        // Created in the order the assertions expect them listed.
        Issue testSet = host.createIssue(RavenIssueType.TESTSET, "Smoke");
        List<Issue> tests = List.of(host.createIssue(RavenIssueType.TEST, "Open the shop"),
                host.createIssue(RavenIssueType.TEST, "Fill the cart"), host.createIssue(RavenIssueType.TEST, "Pay"));

        // as the Test Set's resources add tests: one call of the link service for the tests of the request
        List<RavenIssueLink> added = host.bean(RavenIssueLinkService.class).removeLinks(testSet, tests);
        // The call returns the links it made, one per test.
        assertEquals(3, added.size());

        // as the Test Set's resource lists its tests: the outward links of the set by rank
        List<RavenIssueLink> listed = host.bean(RavenIssueLinkManager.class)
                .getOutwardIssueLinkObjects(testSet, RavenIssueLinkType.TESTSET_TEST, null, null, true);
        // getTargetIssue yields the test's issue id, so the listed targets are compared with the
        // ids of the tests in the order they were given.
        assertEquals(tests.stream().map(Issue::getId).collect(Collectors.toList()),
                listed.stream().map(RavenIssueLink::getTargetIssue).collect(Collectors.toList()));
        // Ranks start at 1 and follow the order the tests were added.
        assertEquals(List.of(1, 2, 3), listed.stream().map(RavenIssueLink::getRank).collect(Collectors.toList()));
    }

    /**
     * Adds a test and a precondition to a set and checks only the test is linked, and that the
     * link can be found to refuse a second add.
     */
    @Test
    public void testSetTakesATestOnlyOnceAndIgnoresAnIssueThatIsNotATest() throws Exception {
        Issue testSet = host.createIssue(RavenIssueType.TESTSET, "Regression");
        Issue test = host.createIssue(RavenIssueType.TEST, "Search by name");
        Issue precondition = host.createIssue(RavenIssueType.PRECONDITION, "Catalogue loaded");
        RavenIssueLinkService links = host.bean(RavenIssueLinkService.class);
        RavenIssueLinkManager linkManager = host.bean(RavenIssueLinkManager.class);

        // Of the two issues given, only the test yields a link.
        List<RavenIssueLink> added = links.removeLinks(testSet, List.of(test, precondition));
        assertEquals(List.of(test.getId()), added.stream().map(RavenIssueLink::getTargetIssue).collect(Collectors.toList()));

        // the Test Set's resource refuses to add a test again when this link is found ("testexists")
        RavenIssueLink existing = linkManager.getIssueLink(testSet, test, RavenIssueLinkType.TESTSET_TEST);
        // The message is shown if no link is found.
        assertNotNull("the test in the set was not found, so it would be added again", existing);
        // The link found is the one made above, not a second one.
        assertEquals(added.get(0).getID(), existing.getID());
        // No set link exists for the precondition, as it was skipped.
        assertNull(linkManager.getIssueLink(testSet, precondition, RavenIssueLinkType.TESTSET_TEST));
        // The set lists a single test.
        assertEquals(List.of(test.getId()), linkManager.getOutwardIssueLinkObjects(testSet, RavenIssueLinkType.TESTSET_TEST, null, null, true)
                .stream().map(RavenIssueLink::getTargetIssue).collect(Collectors.toList()));
    }

    /**
     * Creates a test with one test set, then edits its field with two keys joined into one string
     * and checks it belongs to both sets.
     */
    @Test
    public void testEditedWithItsTestSetsAsOneCommaSeparatedValueIsInEachOfThem() throws Exception {
        Issue test = host.createIssue(RavenIssueType.TEST, "Apply a coupon");
        Issue smoke = host.createIssue(RavenIssueType.TESTSET, "Smoke");
        Issue checkout = host.createIssue(RavenIssueType.TESTSET, "Checkout");
        // The field is found by its plug-in key, and its field type is used directly to create,
        // update and read values.
        CustomField testSetsField = CustomFieldUtil.getCustomField(CustomFieldKey.TEST_TESTSETS);
        TestSetsCustomField testSetsType = (TestSetsCustomField) testSetsField.getCustomFieldType();
        // The test starts in smoke only.
        testSetsType.createValue(testSetsField, test, List.of(smoke.getKey()));

        // as the Test's edit submits its Test Sets: the keys as one comma-separated value, as on create
        testSetsType.updateValue(testSetsField, test, List.of(smoke.getKey() + ", " + checkout.getKey()));

        // Compared as sets, so the order the keys are read back in does not matter; both sets must
        // be present.
        assertEquals(Set.of(smoke.getKey(), checkout.getKey()), Set.copyOf(testSetsType.getValueFromIssue(testSetsField, test)));
    }

    /**
     * For four link fields, an edit is stored even though another thread validates the same field
     * with a marker meanwhile; then two of the fields saved with their marker and saved empty end
     * up cleared.
     */
    @Test
    public void linkFieldsKeepAnEditWhileAnotherUserSavesThemUneditedAndAreClearedAfterAnUneditedSave() throws Exception {
        Issue test = host.createIssue(RavenIssueType.TEST, "Pay by voucher");
        Issue precondition = host.createIssue(RavenIssueType.PRECONDITION, "A voucher");
        Issue otherTest = host.createIssue(RavenIssueType.TEST, "Refund a voucher");
        Issue otherPrecondition = host.createIssue(RavenIssueType.PRECONDITION, "A spent voucher");
        Issue execution = host.createIssue(RavenIssueType.TESTEXECUTION, "Voucher run");
        Issue plan = host.createIssue(RavenIssueType.TESTPLAN, "Voucher plan");
        Issue testSet = host.createIssue(RavenIssueType.TESTSET, "Voucher set");

        // each edit is validated, another user's request on its own thread sends the field unedited (its marker), then
        // the edit is stored
        editWhileAnotherUserSavesUnedited(CustomFieldKey.PRECONDITION_TEST, precondition, test.getKey(), "RAVEN_PRECONDITION:");
        // Each call passes the field, the issue to edit, the key to link and the marker the other
        // thread sends.
        editWhileAnotherUserSavesUnedited(CustomFieldKey.TEST_PRECONDITION, otherTest, otherPrecondition.getKey(), "RAVEN_TEST:");
        editWhileAnotherUserSavesUnedited(CustomFieldKey.TEST_PLAN, execution, plan.getKey(), "RAVEN_IGNORE");
        editWhileAnotherUserSavesUnedited(CustomFieldKey.TESTSET_TEST, testSet, test.getKey(), "RAVEN_IGNORE");
        // Each field holds exactly the key of its edit, so the marker validated on the other
        // thread did not replace it.
        assertEquals(List.of(List.of(test.getKey()), List.of(otherPrecondition.getKey()), List.of(plan.getKey()), List.of(test.getKey())),
                List.of(linked(CustomFieldKey.PRECONDITION_TEST, precondition), linked(CustomFieldKey.TEST_PRECONDITION, otherTest),
                        linked(CustomFieldKey.TEST_PLAN, execution), linked(CustomFieldKey.TESTSET_TEST, testSet)));

        // a form saved unedited, then the field cleared on the same thread
        save(CustomFieldKey.PRECONDITION_TEST, precondition, "RAVEN_PRECONDITION:");
        // With no values, this save clears the field after the marker save just before it on the
        // same thread.
        save(CustomFieldKey.PRECONDITION_TEST, precondition);
        save(CustomFieldKey.TEST_PRECONDITION, otherTest, "RAVEN_TEST:");
        // The same pair of saves for the test's precondition field.
        save(CustomFieldKey.TEST_PRECONDITION, otherTest);
        // Both fields read back empty.
        assertEquals(List.of(List.of(), List.of()),
                List.of(linked(CustomFieldKey.PRECONDITION_TEST, precondition), linked(CustomFieldKey.TEST_PRECONDITION, otherTest)));
    }

    /**
     * Validates the edit first, then on another thread validates the same field with the marker
     * and waits for it, and only then stores the edit with the first validation result.
     */
    private static void editWhileAnotherUserSavesUnedited(CustomFieldKey field, Issue issue, String key, String marker) throws Exception {
        IssueService issues = ComponentAccessor.getComponent(IssueService.class);
        // The tester's edit of one field, naming the key to link.
        IssueService.UpdateValidationResult edit = issues.validateUpdate(host.tester, issue.getId(), input(field, key));
        // The error collection is the failure text.
        assertTrue(String.valueOf(edit.getErrorCollection()), edit.isValid());
        // Same user and issue, but on its own thread with the marker as value; its validation
        // result is not kept.
        Thread otherUser = new Thread(() -> issues.validateUpdate(host.tester, issue.getId(), input(field, marker)));
        otherUser.start();
        // join makes the other validation finish before the update, so the update always comes
        // after it.
        otherUser.join();
        // Stores the result of the first validation, not of the marker's.
        assertTrue(issues.update(host.tester, edit).isValid());
    }

    /**
     * Validates and stores one field in a single step; with no values the field is submitted
     * empty.
     */
    private static void save(CustomFieldKey field, Issue issue, String... values) {
        IssueService issues = ComponentAccessor.getComponent(IssueService.class);
        IssueService.UpdateValidationResult edit = issues.validateUpdate(host.tester, issue.getId(), input(field, values));
        assertTrue(String.valueOf(edit.getErrorCollection()), edit.isValid());
        assertTrue(issues.update(host.tester, edit).isValid());
    }

    /**
     * Input for one custom field only, found by plug-in key and addressed by its numeric id;
     * values may be empty.
     */
    private static IssueInputParameters input(CustomFieldKey field, String... values) {
        return ComponentAccessor.getComponent(IssueService.class).newIssueInputParameters()
                .addCustomFieldValue(CustomFieldUtil.getCustomField(field).getIdAsLong(), values);
    }

    /**
     * The field value is cast without a check to a collection of keys.
     */
    @SuppressWarnings("unchecked")
    private static List<String> linked(CustomFieldKey field, Issue issue) {
        // List.copyOf throws on a null collection, so a cleared field must read as an empty
        // collection for the assertions above to pass.
        return List.copyOf((Collection<String>) CustomFieldUtil.getCustomField(field).getValue(issue));
    }

    /**
     * Links a precondition to a test, runs the test in an execution, and checks the run carries
     * the precondition's key and summary.
     */
    @Test
    public void preConditionLinkedToATestIsCarriedByTheRunOfTheTestInATestExecution() throws Exception {
        Issue test = host.createIssue(RavenIssueType.TEST, "Pay by card");
        Issue precondition = host.createIssue(RavenIssueType.PRECONDITION, "A card with funds");
        Issue testExecution = host.createIssue(RavenIssueType.TESTEXECUTION, "Release run");

        // as the Pre-Condition's resource adds tests to it: linked to the current version of each test
        List<RavenIssueLink> linked = host.bean(RavenIssueLinkService.class).createLinksToIssue(List.of(test), precondition);
        // One link for the one test given.
        assertEquals(1, linked.size());
        // The entry itself must not be null.
        assertNotNull(linked.get(0));

        // as the Test's resource lists its preconditions: the links of its test version
        Integer version = host.bean(TestVersionManager.class).getTestVersion(test.getId());
        // The test's preconditions are read at its current version, the one the link was made
        // against.
        List<TestPreCondLink> preconditions = host.bean(RavenIssueLinkManager.class).getOutwardPreCondLinks(test, version);
        assertEquals(List.of(precondition.getId()), preconditions.stream().map(RavenIssueLink::getTargetIssue).collect(Collectors.toList()));

        // as the Test Execution's resource adds the test, then as the run view opens the run
        TestRunManager runs = host.bean(TestRunManager.class);
        // The third argument is null; each pair holds a run and whether it was newly made.
        List<Pair<TestRun, Boolean>> created = runs.createTestRuns(testExecution, List.of(test), null);
        assertEquals(1, created.size());
        // true on the right means the run is new.
        assertTrue("the run was not new", created.get(0).getRight());
        // Finds the run by execution and test rather than from the pair.
        TestRun run = runs.findTestRun(testExecution, test);
        // The run is tied to the test version current when it was made.
        assertEquals(version, run.getTestVersionId());
        // Validated before its precondition records are listed, in the order the run view uses.
        runs.validateTestRun(run);

        // The run is loaded again by id before its preconditions are listed.
        List<TestRunPreConditionMementoBean> carried = host.bean(TestRunService.class).listPreConditionMementos(runs.getTestRunById(run.getID()));
        assertEquals(List.of(precondition.getKey()), carried.stream().map(TestRunPreConditionMementoBean::getKey).collect(Collectors.toList()));
        assertEquals("A card with funds", carried.get(0).getSummary());
        // The record reports itself as created.
        assertTrue(carried.get(0).isCreated());
    }

    /**
     * Makes an execution naming a plan, runs two of the plan's three tests, fails one run and
     * checks the plan lists each test's latest status.
     */
    @Test
    public void testExecutionCreatedFromATestPlanIsInThePlanWithARunPerChosenTestWhoseStatusIsTheTestStatusInThePlan() throws Exception {
        Issue testPlan = host.createIssue(RavenIssueType.TESTPLAN, "Sprint plan");
        Issue login = host.createIssue(RavenIssueType.TEST, "Log in");
        Issue logout = host.createIssue(RavenIssueType.TEST, "Log out");
        Issue search = host.createIssue(RavenIssueType.TEST, "Search the shop");
        // One plan link per test, three in all.
        assertEquals(3, host.bean(TestPlanLinkCreator.class).createTestPlanLinks(testPlan, List.of(login, logout, search)).size());

        // as the Test Plan's resource creates a Test Execution of some of its tests: an execution naming the
        // plan in its Test Plan field, then a run per chosen test key that is not archived
        String testPlanField = CustomFieldUtil.getCustomField(CustomFieldKey.TEST_PLAN).getId();
        // The execution is created with the plan's key in its Test Plan field; the field is
        // addressed by its string id here.
        Issue execution = host.createIssue(RavenIssueType.TESTEXECUTION, "Sprint run",
                input -> input.addCustomFieldValue(testPlanField, testPlan.getKey()));
        // Turns the chosen keys into issues and keeps those that are not archived; search is not
        // chosen, so it gets no run.
        List<Issue> chosen = Stream.of(login.getKey(), logout.getKey()).map(ComponentAccessor.getComponent(IssueManager.class)::getIssueObject)
                .filter(host.bean(ArchivableEntityFilter.class)::isNotArchived).collect(Collectors.toList());
        TestRunManager runs = host.bean(TestRunManager.class);
        runs.createTestRuns(execution, chosen, null);

        // The plan gets exactly one inward execution link, to the new execution, made from its
        // field value.
        assertEquals(List.of(execution.getKey()), host.bean(RavenIssueLinkManager.class)
                .getInwardIssueLinks(testPlan, RavenIssueLinkType.TESTEXECUTION_TESTPLAN).stream().map(Issue::getKey).collect(Collectors.toList()));
        List<TestRun> made = runs.getAllTestRunsForExecution(execution);
        // The runs belong to login and logout.
        assertEquals(Set.of(login.getId(), logout.getId()), made.stream().map(TestRun::getTestIssueId).collect(Collectors.toSet()));
        // The size check catches a duplicate run, which the set comparison above would hide.
        assertEquals(2, made.size());

        // the run is failed as the REST test run resource sets it, then the plan's tests are listed as its
        // tests resource lists the first page
        TestRun logoutRun = runs.findTestRun(execution, logout);
        // Sets the logout run's status to FAIL; the error messages are the failure text.
        ServiceResultBean<String> failed = host.bean(TestRunService.class).updateTestRunStatus(runs.getTestRunById(logoutRun.getID()), "FAIL");
        assertFalse(String.valueOf(failed.getErrorMessages()), failed.hasErrors());
        PaginationHelper pages = host.bean(PaginationHelper.class);
        // Null start and size take the default first page; errors would go to the throwaway
        // collection.
        Pair<Integer, Integer> firstPage = pages.validatePaginationParams(null, null, new SimpleErrorCollection());
        // Start and end indexes of that page are worked out from the validated pair, and the
        // plan's test beans are built for them.
        List<TestPlanTestBean> listed = host.bean(TestPlanTestBeanFactory.class).createTestBeans(testPlan,
                pages.getStartIndex(firstPage.getLeft(), firstPage.getRight()), pages.getEndIndex(firstPage.getLeft(), firstPage.getRight()), true);
        assertEquals(Map.of(login.getKey(), "TODO", logout.getKey(), "FAIL", search.getKey(), "TODO"),
                listed.stream().collect(Collectors.toMap(TestPlanTestBean::getKey, TestPlanTestBean::getLatestStatus)));
    }

    /**
     * Creates nested folders on a plan, moves one of the plan's tests into the inner folder and
     * checks a twin folder is refused.
     */
    @Test
    public void testPlanFolderHoldsATestOfThePlanMovedIntoItAndRefusesATwinFolder() throws Exception {
        TestRepositoryManager repository = host.bean(TestRepositoryManager.class);
        Issue testPlan = host.createIssue(RavenIssueType.TESTPLAN, "Board plan");
        Issue checkout = host.createIssue(RavenIssueType.TEST, "Check out");
        Issue refund = host.createIssue(RavenIssueType.TEST, "Refund");
        host.bean(TestPlanLinkCreator.class).createTestPlanLinks(testPlan, List.of(checkout, refund));

        // as the plan board creates folders, moves tests of the plan and lists a folder's tests
        FolderBean payments = repository.createFolder(null, "Payments", null, testPlan.getKey()).orElseThrow(AssertionError::new);
        // Passing the plan key makes a plan folder; Cards goes under Payments, whose int id is
        // cast to the long parent id.
        FolderBean cards = repository.createFolder(null, "Cards", (long) payments.getId(), testPlan.getKey()).orElseThrow(AssertionError::new);
        // The folder is of plan kind and belongs to the plan's issue id.
        assertEquals(FolderKind.TESTPLAN, cards.getType());
        assertEquals(testPlan.getId(), cards.getEntityId());
        // The third argument is true; the message is the failure text.
        OperationResult<String> moved = repository.addTestsToFolder(List.of(checkout.getId()), cards.getId(), true);
        assertTrue(moved.getMessage(), moved.isSuccessful());
        // The inner folder holds just the moved test.
        assertEquals(List.of(checkout.getId()), repository.getFolderTests(cards.getId()).stream().map(Leaf::getTestId).collect(Collectors.toList()));

        try {
            // Same name and parent as the existing Cards folder.
            repository.createFolder(null, "Cards", (long) payments.getId(), testPlan.getKey());
            fail("a second folder named Cards under the same parent was created");
        } catch (FolderOperationException expected) {
            // Payments still has one child folder on this plan.
            assertEquals(1, repository.getEntityChildFolders(payments.getId(), testPlan.getKey()).size());
        }
    }

    /**
     * Moves a folder with a test under another, renames it, refuses a move into its own
     * sub-folder, then deletes it and finds the test at the project root.
     */
    @Test
    public void testRepositoryFolderMovedRenamedAndDeletedTakesItsTestAlongAndLeavesItAtTheRoot() throws Exception {
        TestRepositoryManager repository = host.bean(TestRepositoryManager.class);
        Issue test = host.createIssue(RavenIssueType.TEST, "Empty the cart");
        long projectId = host.project.getId();
        // Two root folders, with null parent; their names carry RUN so they do not meet folders
        // from earlier runs.
        FolderBean area = repository.createFolder(null, "Area " + RUN, null, projectId, FolderKind.TEST, host.tester).orElseThrow(AssertionError::new);
        FolderBean cart = repository.createFolder(null, "Cart " + RUN, null, projectId, FolderKind.TEST, host.tester).orElseThrow(AssertionError::new);
        assertTrue(repository.addTestsToFolder(List.of(test.getId()), cart.getId()).isSuccessful());

        // as the repository's resource moves folders under a parent, then renames one
        repository.moveFolder((long) cart.getId(), (long) area.getId());
        // The moved folder's path now starts with its new parent.
        assertEquals("Area " + RUN + "/Cart " + RUN, repository.getFolderPath(cart.getId()));
        // The test moved along with its folder.
        assertEquals(List.of(test.getKey()), repository.getFolderTestKeys((long) cart.getId()));
        // The parent's leaves include the test in its sub-folder.
        assertEquals(List.of(test.getId()), repository.getFolderLeavesById(area.getId()).stream().map(Leaf::getTestId).collect(Collectors.toList()));
        // A bean with only the id and new name is enough to rename.
        FolderBean renaming = new FolderBean();
        renaming.setId(cart.getId());
        renaming.setName("Basket " + RUN);
        assertTrue(repository.renameFolder(renaming).isSuccessful());
        // The test's leaf now reports the renamed folder's path.
        assertEquals("Area " + RUN + "/Basket " + RUN, repository.findTestLeaf(test.getId(), projectId)
                .map(leaf -> repository.getFolderPath(leaf.getFolder().getId())).orElseThrow(AssertionError::new));

        try {
            // area is an ancestor of cart, so moving it under cart is refused with a
            // FolderOperationException.
            repository.moveFolder((long) area.getId(), (long) cart.getId());
            fail("a folder was moved into its own sub-folder");
        } catch (FolderOperationException expected) {
            // area stays at the root after the refused move.
            assertEquals("Area " + RUN, repository.getFolderPath(area.getId()));
        }

        // deleting the folder deletes the test's place in it: the test is left at the root of the project
        repository.deleteFolder((long) cart.getId());
        // The folder is gone.
        assertFalse(repository.findFolder(cart.getId()).isPresent());
        // The parent no longer lists the test.
        assertTrue(repository.getFolderLeavesById(area.getId()).isEmpty());
        // The test has no leaf in the project any more.
        assertFalse(repository.findTestLeaf(test.getId(), projectId).isPresent());
        // The test is now among the project's tests without a folder, read with an unlimited pager
        // and a null second argument.
        assertTrue(repository.getOrphanTestIds(PROJECT_KEY, null, PagerFilter.getUnlimitedFilter()).contains(test.getId()));
    }

    /**
     * Fills a set with two tests, adds the set's unarchived tests to an execution and checks it
     * gets one new run per test.
     */
    @Test
    public void testSetAddedToATestExecutionGivesItARunPerTestOfTheSet() throws Exception {
        Issue testSet = host.createIssue(RavenIssueType.TESTSET, "Checkout set");
        List<Issue> tests = List.of(host.createIssue(RavenIssueType.TEST, "Pay by transfer"), host.createIssue(RavenIssueType.TEST, "Pay on delivery"));
        // Two links, one per test.
        assertEquals(2, host.bean(RavenIssueLinkService.class).removeLinks(testSet, tests).size());
        Issue execution = host.createIssue(RavenIssueType.TESTEXECUTION, "Checkout run");

        // as the Test Execution's resource adds the key of a test set: the set's unarchived tests, then a run per test
        List<Issue> ofSet = host.bean(RavenIssueLinkManager.class).getOutwardLinkedUnarchivedIssues(testSet, RavenIssueLinkType.TESTSET_TEST);
        // The set's unarchived tests are handed over as the tests of the execution.
        TestRunManager runs = host.bean(TestRunManager.class);
        List<Pair<TestRun, Boolean>> created = runs.createTestRuns(execution, ofSet, null);

        // Both runs are new.
        assertEquals(List.of(true, true), created.stream().map(Pair::getRight).collect(Collectors.toList()));
        List<TestRun> made = runs.getAllTestRunsForExecution(execution);
        // The runs belong to the set's tests.
        assertEquals(tests.stream().map(Issue::getId).collect(Collectors.toSet()), made.stream().map(TestRun::getTestIssueId).collect(Collectors.toSet()));
        // No duplicate runs beyond the two tests.
        assertEquals(2, made.size());
    }

    /**
     * Makes a plan dynamic with a saved filter of the project's tests, checks it follows the
     * filter after a new test and after a switch to a one-test filter.
     */
    @Test
    public void dynamicTestPlanHoldsTheTestsOfItsSavedFilterAndFollowsTheFilter() throws Exception {
        Issue testPlan = host.createIssue(RavenIssueType.TESTPLAN, "Filtered plan");
        Issue signIn = host.createIssue(RavenIssueType.TEST, "Sign in");
        Issue signOut = host.createIssue(RavenIssueType.TEST, "Sign out");
        Issue precondition = host.createIssue(RavenIssueType.PRECONDITION, "Shop is open");
        // The Test issue type's id, used in the filter's JQL.
        String testType = host.bean(RavenIssueTypeService.class).findIssueType(RavenIssueType.TEST).getId();
        // The filter name carries RUN, since saved filters stay in the database.
        SearchRequest projectTests = saveFilter("Tests " + RUN, "project = " + PROJECT_KEY + " AND issuetype = " + testType);

        // as the Test Plan's filter field sets the saved filter of the plan
        DynamicTestPlanService plans = host.bean(DynamicTestPlanService.class);
        // Sets the plan's filter with the plan's issue id, the type name and the filter id.
        ServiceResultBean<Boolean> made = plans.upsertFilter(testPlan.getId(), TestPlanType.DYNAMIC.name(), projectTests.getId());
        assertFalse(String.valueOf(made.getErrorMessages()), made.hasErrors());
        // The plan is now dynamic.
        assertTrue(plans.isDynamicTestPlan(testPlan.getId()));
        Set<Long> planTests = planTests(testPlan);
        assertTrue(planTests.containsAll(List.of(signIn.getId(), signOut.getId())));
        // The precondition does not match the filter's issue type, so it stays out.
        assertFalse(planTests.contains(precondition.getId()));
        // The plan holds the whole search result, including tests made by the class's other tests
        // in the same project.
        assertEquals(filterTests(projectTests), planTests);

        // a new test of the project joins the plan when the plan's tests resource refreshes it before listing them
        Issue pay = host.createIssue(RavenIssueType.TEST, "Pay");
        // Refreshing after the new test is created brings it into the plan.
        plans.refreshTests(testPlan.getId());
        assertTrue(planTests(testPlan).contains(pay.getId()));
        // After the refresh the plan again matches the filter exactly.
        assertEquals(filterTests(projectTests), planTests(testPlan));

        // another filter of one test: the plan keeps only that test
        SearchRequest oneTest = saveFilter("Sign in " + RUN, "key = " + signIn.getKey());
        // Replacing the filter with one matching a single key.
        assertFalse(plans.upsertFilter(testPlan.getId(), TestPlanType.DYNAMIC.name(), oneTest.getId()).hasErrors());
        // Only that test remains; the tests of the old filter are dropped.
        assertEquals(Set.of(signIn.getId()), planTests(testPlan));
    }

    /** Saves the JQL as a filter of the tester, as he saves a search. */
    private static SearchRequest saveFilter(String name, String jql) throws Exception {
        // Parses the JQL and builds a request owned by the tester with the given name and a null
        // description.
        SearchRequest search = new SearchRequest(ComponentAccessor.getComponent(JqlQueryParser.class).parseQuery(jql), host.tester, name, null);
        // createFilter saves the request for the tester and returns it; its id is used by
        // upsertFilter and the searches.
        return ComponentAccessor.getComponent(SearchRequestService.class).createFilter(new JiraServiceContextImpl(host.tester), search);
    }

    /** The tests the host search of {@code filter = id} finds for the tester. */
    private static Set<Long> filterTests(SearchRequest filter) throws Exception {
        // Searches for every issue of the saved filter with an unlimited pager, then keeps only
        // tests, giving ids to compare with planTests.
        return ComponentAccessor.getComponent(SearchService.class).search(host.tester,
                JqlQueryBuilder.newBuilder().where().savedFilter(String.valueOf(filter.getId())).buildQuery(), PagerFilter.getUnlimitedFilter())
                .getIssues().stream().filter(host.bean(RavenIssueTypeService.class)::isTest).map(Issue::getId).collect(Collectors.toSet());
    }

    /**
     * Ids of the plan's tests, read from its outward plan-test links by rank.
     */
    private static Set<Long> planTests(Issue testPlan) throws Exception {
        return host.bean(RavenIssueLinkManager.class).getOutwardIssueLinkObjects(testPlan, RavenIssueLinkType.TESTPLAN_TEST, null, null, true)
                .stream().map(RavenIssueLink::getTargetIssue).collect(Collectors.toSet());
    }
}
