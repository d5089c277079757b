package com.soldara.raven;

import com.atlassian.activeobjects.external.ActiveObjects;
import com.atlassian.jira.bc.issue.IssueService;
import com.atlassian.jira.component.ComponentAccessor;
import com.atlassian.jira.config.IssueTypeManager;
import com.atlassian.jira.exception.CreateException;
import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.issue.IssueInputParameters;
import com.atlassian.jira.issue.context.IssueContextImpl;
import com.atlassian.jira.issue.fields.CustomField;
import com.atlassian.jira.issue.fields.config.FieldConfig;
import com.atlassian.jira.issue.link.IssueLinkManager;
import com.atlassian.jira.issue.link.IssueLinkType;
import com.atlassian.jira.issue.link.IssueLinkTypeManager;
import com.atlassian.jira.plugin.jql.function.JqlFunction;
import com.atlassian.jira.project.Project;
import com.atlassian.jira.project.ProjectManager;
import com.atlassian.jira.security.JiraAuthenticationContext;
import com.atlassian.jira.security.PermissionManager;
import com.atlassian.jira.security.plugin.ProjectPermissionKey;
import com.atlassian.jira.startup.InMemoryPermissionManager;
import com.atlassian.jira.startup.InMemoryProjectManager;
import com.atlassian.jira.startup.InMemoryUserManager;
import com.atlassian.jira.startup.Launcher;
import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.jira.user.util.UserManager;
import com.atlassian.plugins.rest.common.multipart.FilePart;
import com.soldara.raven.beans.ServiceResultBean;
import com.soldara.raven.beans.TestStepsResultWikiBean;
import com.soldara.raven.beans.WikiFieldBean;
import com.soldara.raven.beans.customfields.CustomFieldValueBean;
import com.soldara.raven.beans.customfields.FieldValuesBean;
import com.soldara.raven.beans.customfields.NativeCustomFieldValueBean;
import com.soldara.raven.configuration.RavenConfiguration;
import com.soldara.raven.configuration.RavenConfigurationService;
import com.soldara.raven.customfield.CustomFieldKey;
import com.soldara.raven.exception.BeanImportException;
import com.soldara.raven.issuetype.RavenIssueType;
import com.soldara.raven.model.RavenIssueLink;
import com.soldara.raven.model.TestRun;
import com.soldara.raven.model.TestStep;
import com.soldara.raven.model.TestType;
import com.soldara.raven.model.customfields.NativeField;
import com.soldara.raven.model.customtesttype.CustomTestTypeKind;
import com.soldara.raven.model.testversion.TestVersion;
import com.soldara.raven.parameterizedtest.dataset.bean.DatasetRow;
import com.soldara.raven.parameterizedtest.dataset.bean.IssueLinkHelper;
import com.soldara.raven.parameterizedtest.dataset.bean.ParamDefinition;
import com.soldara.raven.parameterizedtest.dataset.bean.ParamType;
import com.soldara.raven.parameterizedtest.dataset.bean.ParamValue;
import com.soldara.raven.service.RavenFieldManager;
import com.soldara.raven.service.RavenFieldService;
import com.soldara.raven.service.RavenIssueLinkType;
import com.soldara.raven.service.RavenIssueTypeService;
import com.soldara.raven.service.TestRunManager;
import com.soldara.raven.service.TestRunService;
import com.soldara.raven.service.TestTypeService;
import com.soldara.raven.service.customtesttype.CustomTestTypeManager;
import com.soldara.raven.service.testversion.TestVersionManager;
import com.soldara.raven.util.CustomFieldUtil;
import com.soldara.raven.util.OperationResult;
import org.apache.commons.lang3.tuple.Pair;
import org.junit.rules.ExternalResource;
import org.springframework.beans.factory.config.AutowireCapableBeanFactory;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

/**
 * Starts the plug-in on the stand-in host for the job tests of a class (a class rule), with a project and a user with
 * its project permissions, and stops it after them.
 */
final class RavenTestHost extends ExternalResource {

    private static final String FILLER_TYPE = "Task";

    private final String projectKey;
    private final String projectName;
    private final String userName;
    private final String displayName;
    private final String email;
    private final ProjectPermissionKey[] permissions;

    Launcher launcher;
    ApplicationUser tester;
    Project project;

    RavenTestHost(String projectKey, String projectName, String userName, String displayName, String email,
            ProjectPermissionKey... permissions) {
        this.projectKey = projectKey;
        this.projectName = projectName;
        this.userName = userName;
        this.displayName = displayName;
        this.email = email;
        this.permissions = permissions;
    }

    /**
     * Starts the launcher and creates the project, led by the user, and the user with the permissions in it, logged
     * in; issue ids the database still holds are skipped.
     */
    @Override
    protected void before() throws Exception {
        // before() throws only after stopping the launcher itself, because JUnit's
        // ExternalResource calls after() only when before() has returned normally; a failed start
        // would otherwise leave the host running for the next class.
        launcher = new Launcher();
        try {
            launcher.start();
            project = ((InMemoryProjectManager) ComponentAccessor.getComponent(ProjectManager.class))
                    .createProject(projectKey, projectName, userName);
            // The user is made after the project because the permissions are granted in that
            // project.
            tester = createUser(userName, displayName, email, permissions);
            // This must follow createUser: the filler issues are created as the tester, in the
            // project, with the tester's permissions.
            skipIssueIdsTheDatabaseHolds();
            logIn(tester);
        } catch (Exception | Error failed) {
            // Errors are caught as well as exceptions, so failed assertions in the setup also stop
            // the host.
            launcher.stop();
            throw failed;
        }
    }

    @Override
    protected void after() {
        launcher.stop();
    }

    /** Creates a user of the host with the permissions in the project. */
    ApplicationUser createUser(String userName, String displayName, String email, ProjectPermissionKey... permissions) {
        ApplicationUser user = ((InMemoryUserManager) ComponentAccessor.getComponent(UserManager.class))
                .createUser(userName, displayName, email);
        InMemoryPermissionManager permissionManager = (InMemoryPermissionManager) ComponentAccessor.getComponent(PermissionManager.class);
        for (ProjectPermissionKey permission : permissions) {
            permissionManager.grant(permission, project, user);
        }
        return user;
    }

    void logIn(ApplicationUser user) {
        ComponentAccessor.getComponent(JiraAuthenticationContext.class).setLoggedInUser(user);
    }

    <T> T bean(Class<T> type) {
        return launcher.getContext().getBean(type);
    }

    /**
     * Creates the JQL function of the descriptor with the components of the launcher's context and hands it the
     * host's texts as its module descriptor does.
     */
    <T extends JqlFunction> T jqlFunction(Class<T> type) {
        // Constructor autowiring, with dependency checking off, fills the function's constructor
        // from the launcher's beans.
        T function = type.cast(launcher.getContext().getAutowireCapableBeanFactory()
                .createBean(type, AutowireCapableBeanFactory.AUTOWIRE_CONSTRUCTOR, false));
        // The supplier looks up the logged-in user's I18n helper each time it is asked. Its texts
        // therefore follow whoever is logged in when the function runs, not when it was made.
        function.init(() -> ComponentAccessor.getComponent(JiraAuthenticationContext.class).getI18nHelper());
        return function;
    }

    /** The id of the host issue type of the name, made with the description when the host has none yet. */
    String issueTypeId(String name, String description) {
        IssueTypeManager issueTypes = ComponentAccessor.getComponent(IssueTypeManager.class);
        // The first type whose name matches exactly is used. A type is created only when none
        // matches.
        return issueTypes.getIssueTypes().stream().filter(t -> name.equals(t.getName())).findFirst()
                .orElseGet(() -> issueTypes.createIssueType(name, description, null)).getId();
    }

    /** The id of the host issue type of the name, set as the plug-in's requirement issue type. */
    String requirementIssueTypeId(String name) {
        String id = issueTypeId(name, "A requirement");
        // The setting takes a JSON array, and here it holds only this id: id 10001 gives
        // ["10001"].
        bean(RavenConfiguration.class).setRequirementIssueTypes("[\"" + id + "\"]");
        return id;
    }

    /** Links the test to the requirement with the plug-in's tests link type, as a user links them in the host. */
    void linkTestToRequirement(Issue test, Issue requirement) throws CreateException {
        // Fails the test if the plug-in has no tests link type name configured. The first host
        // link type with that name is used.
        String testsLinkName = bean(RavenConfigurationService.class).getTestsLinkTypeName().orElseThrow(AssertionError::new);
        IssueLinkType testsLink = ComponentAccessor.getComponent(IssueLinkTypeManager.class).getIssueLinkTypesByName(testsLinkName)
                .iterator().next();
        // The test is the source and the requirement the destination of the link.
        ComponentAccessor.getComponent(IssueLinkManager.class).createIssueLink(test.getId(), requirement.getId(), testsLink.getId(), null, tester);
    }

    /** Creates an issue of the plug-in's type in the project through the host's issue service, as the tester. */
    Issue createIssue(RavenIssueType type, String summary) {
        return createIssue(type, summary, input -> { });
    }

    Issue createIssue(RavenIssueType type, String summary, Consumer<IssueInputParameters> extra) {
        return createIssue(bean(RavenIssueTypeService.class).findIssueType(type).getId(), summary, extra);
    }

    /** Creates an issue of the host issue type in the project through the host's issue service, as the tester. */
    Issue createIssue(String issueTypeId, String summary) {
        return createIssue(issueTypeId, summary, input -> { });
    }

    Issue createIssue(String issueTypeId, String summary, Consumer<IssueInputParameters> extra) {
        IssueService issueService = ComponentAccessor.getComponent(IssueService.class);
        IssueInputParameters input = issueService.newIssueInputParameters();
        input.setProjectId(project.getId());
        input.setIssueTypeId(issueTypeId);
        input.setSummary(summary);
        // The extra input is applied after the project, type and summary, so it can add fields or
        // override them.
        extra.accept(input);
        // Validation and creation are both checked. The assertion messages carry the host's error
        // collection.
        IssueService.CreateValidationResult validation = issueService.validateCreate(tester, input);
        assertTrue(String.valueOf(validation.getErrorCollection()), validation.isValid());
        IssueService.IssueResult result = issueService.create(tester, validation);
        assertNotNull(String.valueOf(result.getErrorCollection()), result.getIssue());
        return result.getIssue();
    }

    /** Adds the test to the test execution as the test execution's REST resource does; the run made for it. */
    TestRun addToExecution(Issue testExecution, Issue test) {
        // Exactly one pair must come back for the one test. Its flag must be true, meaning a new
        // run was created rather than an existing one reused.
        List<Pair<TestRun, Boolean>> created = bean(TestRunManager.class).createTestRuns(testExecution, List.of(test), null);
        assertEquals(1, created.size());
        assertTrue("the run was not new", created.get(0).getRight());
        // The run is read back by execution and test, to check that the stored run is the one just
        // created.
        TestRun run = bean(TestRunManager.class).findTestRun(testExecution, test);
        assertNotNull(run);
        assertEquals(created.get(0).getLeft().getID(), run.getID());
        return run;
    }

    /**
     * The id of the project's option of the test type in the Test Type field; the setup makes the field without
     * options, so a missing option (of the kind) is added as the administration's custom test types page does.
     */
    String testTypeOption(TestType type, CustomTestTypeKind kind) {
        try {
            return String.valueOf(bean(TestTypeService.class).findTestTypeOption(project, type).getOptionId());
        } catch (BeanImportException noOption) {
            CustomField testType = CustomFieldUtil.getCustomFieldSafe(CustomFieldKey.TEST_TYPE).orElseThrow(AssertionError::new);
            FieldConfig config = testType.getRelevantConfig(new IssueContextImpl(project.getId(), null));
            return String.valueOf(bean(CustomTestTypeManager.class).createType(config, type.getValue(), kind.getValue())
                    .orElseThrow(AssertionError::new).getId());
        }
    }

    /** A Test of the generic test type (no steps: its run's status is set by hand). */
    Issue createGenericTest(String summary) {
        CustomField testType = CustomFieldUtil.getCustomFieldSafe(CustomFieldKey.TEST_TYPE).orElseThrow(AssertionError::new);
        String generic = testTypeOption(TestType.GENERIC, TestType.GENERIC.getKind());
        Issue test = createIssue(RavenIssueType.TEST, summary, input -> input.addCustomFieldValue(testType.getIdAsLong(), generic));
        TestVersionManager versions = bean(TestVersionManager.class);
        // Checks that the field value reached the plug-in: the current test version must record
        // the generic type.
        assertEquals(TestType.GENERIC, versions.getTestType(versions.getCurrentTestVersion(test.getId())));
        return test;
    }

    /** The id of the host's Bug issue type, set as the plug-in's defect issue type. */
    String defectIssueTypeId() {
        String bug = issueTypeId("Bug", "A problem");
        // The same JSON array form as the requirement setting, holding only the Bug type's id.
        bean(RavenConfiguration.class).setIssueTypeMapping("[\"" + bug + "\"]");
        return bug;
    }

    /** A Test of the manual test type with the actions as its steps, made through the plug-in's step service. */
    Issue createManualTest(String summary, String... actions) {
        CustomField testType = CustomFieldUtil.getCustomFieldSafe(CustomFieldKey.TEST_TYPE).orElseThrow(AssertionError::new);
        String manualTestType = testTypeOption(TestType.MANUAL, CustomTestTypeKind.STEPS);
        Issue test = createIssue(RavenIssueType.TEST, summary, input -> input.addCustomFieldValue(testType.getIdAsLong(), manualTestType));
        int version = bean(TestVersionManager.class).getCurrentTestVersion(test.getId());
        assertEquals(TestType.MANUAL, bean(TestVersionManager.class).getTestType(version));

        // Step ranks start at 1 and follow the order of the actions.
        int rank = 1;
        for (String action : actions) {
            addStep(test, version, rank++, action);
        }
        return test;
    }

    /** Adds a step of the action at the rank to the version of the test, made through the plug-in's step service. */
    void addStep(Issue test, int version, int rank, String action) {
        RavenFieldManager fields = bean(RavenFieldManager.class);
        List<CustomFieldValueBean> values = new ArrayList<>();
        // Each value is a new one, id -1, keyed by the project's native step, data and result
        // fields. The data is empty and the expected result is always "Done".
        values.add(new NativeCustomFieldValueBean(-1, fields.findNativeFieldBean(NativeField.STEP, project), new WikiFieldBean(action, action)));
        values.add(new NativeCustomFieldValueBean(-1, fields.findNativeFieldBean(NativeField.DATA, project), new WikiFieldBean("", "")));
        values.add(new NativeCustomFieldValueBean(-1, fields.findNativeFieldBean(NativeField.RESULT, project), new WikiFieldBean("Done", "Done")));
        // a new step, as the step dialog sends it to the createStep resource: entity id -1
        FieldValuesBean step = FieldValuesBean.builder().withEntityId(-1).withRank(rank).withParentEntityId(test.getId())
                .withFields(values).withTestVersion(version).build();
        RavenFieldService stepService = bean(RavenFieldService.class);
        // The bean is parsed as the resource parses it before saving. An empty parse fails the
        // test.
        FieldValuesBean parsed = stepService.parseFieldValues(step).orElseThrow(AssertionError::new);
        OperationResult<Integer> saved = stepService.saveFieldValues(parsed, test);
        assertTrue(saved.getMessage(), saved.isSuccessful());
    }

    /** The run's step results, id to status name in step order, as the execution page's steps resource reads them. */
    Map<Integer, String> stepStatuses(TestRun run) {
        // The run is read again by id, so the statuses come from the stored run, not from the
        // object passed in.
        TestRun stored = bean(TestRunManager.class).getTestRunById(run.getID());
        ServiceResultBean<TestStepsResultWikiBean> read = bean(TestRunService.class).getTestStepsResult(stored, null);
        assertTrue(String.valueOf(read.getErrorMessages()), !read.hasErrors());
        // Insertion order keeps the steps in the order the service returns them.
        Map<Integer, String> statuses = new LinkedHashMap<>();
        read.getResult().getSteps().forEach(step -> statuses.put(step.getId(), step.getStatus().getName()));
        return statuses;
    }

    /** A row of a dataset as the dataset editor sends it: a text parameter of the rank with a value per iteration. */
    static DatasetRow datasetRow(String parameter, int rank, String... values) {
        List<ParamValue> indexed = new ArrayList<>();
        for (int i = 0; i < values.length; i++) {
            // Each value's iteration index is its position: ("a", "b") gives a at 0 and b at 1.
            indexed.add(new ParamValue(values[i], i));
        }
        return new DatasetRow(new ParamDefinition(parameter, rank, false, new IssueLinkHelper(ParamType.TEXT)), indexed);
    }

    /**
     * The in-memory host numbers issues from the same ids on every start while the database keeps the runs, test
     * versions, steps and issue links of earlier starts under those ids; filler issues of a host type take the ids up
     * to the highest one the database holds, so the tests and executions made here start clean.
     */
    private void skipIssueIdsTheDatabaseHolds() {
        ActiveObjects ao = bean(ActiveObjects.class);
        long highest = 0;
        for (TestRun run : ao.find(TestRun.class)) {
            // Both the execution and the test of a run count, since either id can clash with a new
            // issue.
            highest = max(max(highest, run.getTestExecIssue()), run.getTestIssueId());
        }
        for (TestVersion version : ao.find(TestVersion.class)) {
            highest = max(highest, version.getEntityId());
        }
        for (TestStep step : ao.find(TestStep.class)) {
            highest = max(highest, step.getIssue());
        }
        // Every plug-in link type is stored in its own entity class, so each one is scanned, with
        // both ends of each link.
        for (RavenIssueLinkType type : RavenIssueLinkType.values()) {
            for (RavenIssueLink link : ao.find(type.getEntityClass())) {
                highest = max(max(highest, link.getSourceIssue()), link.getTargetIssue());
            }
        }
        // Uses the host issue type, created if the host lacks it, so fillers are not plug-in
        // issues.
        String task = issueTypeId(FILLER_TYPE, "A plain host issue");
        long id = 0;
        // Filler issues are created until the host hands out an id at or above the highest stored
        // one. For example, with highest 7 and fresh ids 1, 2, 3, seven fillers are made. On an
        // empty database highest stays 0 and no filler is made.
        while (id < highest) {
            id = createIssue(task, "Filler").getId();
        }
    }

    /**
     * A null stored id leaves the running highest as it is. For example, max(5, null) is 5 and
     * max(5, 9L) is 9.
     */
    private static long max(long highest, Long id) {
        return id == null ? highest : Math.max(highest, id);
    }

    /** The text of a test resource. */
    static String resource(String name) throws IOException {
        try (InputStream in = RavenTestHost.class.getClassLoader().getResourceAsStream(name)) {
            // A missing resource fails with its name. The text is always read as UTF-8.
            assertNotNull(name, in);
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    /** A report uploaded as the results part of a multipart import request. */
    static final class ReportPart implements FilePart {
        private final String name;
        private final byte[] content;

        ReportPart(String name, String content) {
            this(name, content.getBytes(StandardCharsets.UTF_8));
        }

        ReportPart(String name, byte[] content) {
            this.name = name;
            this.content = content;
        }

        @Override
        public String getName() {
            return name;
        }

        @Override
        public String getContentType() {
            // Any name not ending in .zip or .json is sent as XML.
            return name.endsWith(".zip") ? "application/zip" : name.endsWith(".json") ? "application/json" : "application/xml";
        }

        @Override
        public String getValue() {
            // The value decodes the content again on every call.
            return new String(content, StandardCharsets.UTF_8);
        }

        @Override
        public InputStream getInputStream() {
            // A new stream on every call, so the part can be read more than once.
            return new ByteArrayInputStream(content);
        }

        @Override
        public void write(File file) throws IOException {
            Files.write(file.toPath(), content);
        }
    }

}
