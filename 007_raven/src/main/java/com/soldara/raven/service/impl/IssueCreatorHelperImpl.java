/*
 * Turns imported test runs, execution results and raw JSON files into IssueUpdateBean payloads for
 * Jira issues of the Test and Test Execution types. createTestUpdate, buildExecutionResultUpdate
 * and buildUpdateFromValues each fill an IssueDataBean builder with project, summary, assignee,
 * reporter, issue type and custom field values, and then merge its map into the update. The two
 * file parsers read a raw update and add the issue type on top. Reporter, and assignee when no
 * user is supplied, become the logged-in user only when the project allows it and the field is on
 * the create screen. An unconfigured issue type, custom field or test type option throws
 * BeanImportException with a localized message.
 */
package com.soldara.raven.service.impl;

import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.issue.IssueConstant;
import com.atlassian.jira.issue.IssueManager;
import com.atlassian.jira.issue.context.IssueContextImpl;
import com.atlassian.jira.issue.customfields.manager.OptionsManager;
import com.atlassian.jira.issue.customfields.option.Option;
import com.atlassian.jira.issue.customfields.option.Options;
import com.atlassian.jira.issue.fields.CustomField;
import com.atlassian.jira.issue.fields.config.FieldConfig;
import com.atlassian.jira.project.Project;
import com.atlassian.jira.project.ProjectManager;
import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.jira.util.I18nHelper;
import com.atlassian.plugins.rest.common.multipart.FilePart;
import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.soldara.raven.exception.InvalidImportDataException;
import com.soldara.raven.exception.BeanImportException;
import com.soldara.raven.beans.IssueDataBean;
import com.soldara.raven.beans.IssueDataBean.IssueDataBeanBuilder;
import com.soldara.raven.beans.TestUpdateBean;
import com.soldara.raven.beans.execution.ExecutionResultBean;
import com.soldara.raven.beans.execution.StepBean;
import com.soldara.raven.beans.execution.TestExecutionInfoBean;
import com.soldara.raven.beans.execution.TestInfoBean;
import com.soldara.raven.beans.execution.TestRunBean;
import com.soldara.raven.customfield.CustomFieldKey;
import com.soldara.raven.issuetype.RavenIssueType;
import com.soldara.raven.model.TestType;
import com.soldara.raven.parameterizedtest.dataset.service.DatasetService;
import com.soldara.raven.rest.api.v2.teststep.beans.TestStepValueBean;
import com.soldara.raven.rest.internal.jira.IssueUpdateBean;
import com.soldara.raven.screen.RavenScreenManager;
import com.soldara.raven.service.IssueCreatorHelper;
import com.soldara.raven.service.PermissionService;
import com.soldara.raven.service.RavenIssueTypeService;
import com.soldara.raven.service.executionresult.JQLTestSearcherHelper;
import com.soldara.raven.service.executionresult.converter.model.IssueMatch;
import com.soldara.raven.service.testversion.TestVersionManager;
import com.soldara.raven.util.CustomFieldUtil;
import com.soldara.raven.util.RavenDateFormatter;
import com.soldara.raven.util.UserUtil;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.IntStream;
import java.util.stream.Stream;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.tuple.Pair;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import static com.google.common.collect.Lists.newArrayList;
import static com.soldara.raven.issuetype.RavenIssueType.TEST;
import static com.soldara.raven.issuetype.RavenIssueType.TESTEXECUTION;
import static com.soldara.raven.util.RavenDateFormatter.getInstance;
import static java.util.Optional.ofNullable;

public class IssueCreatorHelperImpl implements IssueCreatorHelper {

    /**
     * One Gson instance shared by every call; toIssueUpdateBean and parseReader both use it to
     * build IssueUpdateBean objects.
     */
    private static final Gson gson = new Gson();
    private static final Logger logger = LoggerFactory.getLogger(IssueCreatorHelperImpl.class);

    public static final String STEPS = "steps";
    public static final String VALUE = "value";
    private static final String FIELDS = "fields";
    /**
     * formatDate writes the start and end date fields with this pattern: millisecond precision and
     * a numeric zone offset, for example +0000.
     */
    private static final String DATE_TIME_PATTERN = "yyyy-MM-dd'T'HH:mm:ss.SSSZ";

    private final IssueManager issueManager;
    private final RavenIssueTypeService issueTypeService;
    private final OptionsManager optionsManager;
    private final ProjectManager projectManager;
    private final PermissionService permissionService;
    private final I18nHelper i18nHelper;
    private final JQLTestSearcherHelper testSearcherHelper;
    private final RavenScreenManager screenManager;
    private final DatasetService datasetService;
    private final TestVersionManager testVersionManager;

    public IssueCreatorHelperImpl(IssueManager issueManager, RavenIssueTypeService issueTypeService,
                                  OptionsManager optionsManager, ProjectManager projectManager,
                                  PermissionService permissionService,
                                  I18nHelper i18nHelper, JQLTestSearcherHelper testSearcherHelper,
                                  RavenScreenManager screenManager, DatasetService datasetService,
                                  TestVersionManager testVersionManager) {
        this.issueManager = issueManager;
        this.issueTypeService = issueTypeService;
        this.optionsManager = optionsManager;
        this.projectManager = projectManager;
        this.permissionService = permissionService;
        this.i18nHelper = i18nHelper;
        this.testSearcherHelper = testSearcherHelper;
        this.screenManager = screenManager;
        this.datasetService = datasetService;
        this.testVersionManager = testVersionManager;
    }

    /**
     * Copies rawUpdate and overlays fields taken from the run's test info, then adds requirements,
     * the test definition, any matching existing issue and, for manual tests, a dataset.
     * currentTestType sets the Test Type custom field and the issue lookup. testType chooses which
     * definition is attached and whether a dataset is built.
     */
    @Override
    public TestUpdateBean createTestUpdate(IssueUpdateBean rawUpdate, TestType currentTestType, Project project, TestRunBean testRun, TestType testType) {

        IssueUpdateBean testIssue = IssueUpdateBean.createFrom(rawUpdate);
        IssueDataBeanBuilder builder = IssueDataBean.builder();

        TestInfoBean testInfoBean = testRun.getTestInfo();

        // A run without a test key describes a new Test and so gets a project. A run with a key
        // gets no project field.
        if (StringUtils.isEmpty(testRun.getTestKey())) {
            builder.withProject(testInfoBean.getProjectKey());
        }

        ofNullable(testInfoBean).map(TestInfoBean::getSummary).ifPresent(builder::withSummary);
        ofNullable(testInfoBean).map(TestInfoBean::getDescription).ifPresent(builder::withDescription);
        ofNullable(testInfoBean).map(TestInfoBean::getWorkflowStatus).ifPresent(builder::withWorkflowStatus);

        // Absent labels and an empty label set both leave labels out of the fields.
        Set<String> labels = ofNullable(testInfoBean).map(TestInfoBean::getLabels).orElseGet(HashSet::new);
        if (CollectionUtils.isNotEmpty(labels)) {
            builder.withLabels(newArrayList(labels));
        }

        builder.withAssignee(resolveAssignee(project));
        builder.withReporter(resolveReporter(project));

        builder.withIssueType(getIssueTypeId(TEST))
                .withCustomFields(buildCustomFields(project, currentTestType));

        IssueDataBean issueData = builder.build();
        // putAll lets the values built here replace same-named fields of the copied raw update.
        testIssue.fields().putAll(issueData.toMap());

        Set<String> requirements = extractRequirementKeys(testInfoBean);

        TestUpdateBean.Builder testUpdateBuilder = TestUpdateBean.builder(testIssue)
                .withImportTestType(currentTestType).withRequirements(requirements);

        applyTestDefinition(testType, testInfoBean, testUpdateBuilder);
        findTestIssue(testRun, currentTestType, project).ifPresent(testUpdateBuilder::withTestIssue);

        // Only manual runs with non-null iterations get a dataset. The iterations are read again
        // from the run and converted by datasetService.
        if (isManualTest(testType)) {
            ofNullable(testRun.getIterations())
                    .map(it -> datasetService.iterationsToDataset(testRun.getIterations()))
                    .ifPresent(testUpdateBuilder::withDatasetRestBean);
        }

        return testUpdateBuilder.build();
    }

    /**
     * MANUAL attaches numbered steps, GENERIC the definition text and CUCUMBER the scenario type
     * and scenario pair. Every other type attaches nothing.
     */
    private void applyTestDefinition(TestType runTestType, TestInfoBean testInfoBean, TestUpdateBean.Builder testUpdateBuilder) {
        switch (runTestType) {
            case MANUAL:
                testUpdateBuilder.withTestSteps(buildTestSteps(testInfoBean));
                break;
            case GENERIC:
                testUpdateBuilder.withGenericDefinition(extractDefinition(testInfoBean));
                break;
            case CUCUMBER:
                testUpdateBuilder.withCucumberDefinition(extractScenario(testInfoBean));
                break;
            default:
                //do nothing
        }
    }

    /**
     * Non-generic tests are matched only by key. A generic test whose key finds nothing falls back
     * to a search by its definition text within the project. For example, a generic run with no
     * key and definition "login" becomes testSearcherHelper.findTest("login", projectKey).
     */
    private Optional<IssueMatch> findTestIssue(TestRunBean testRun, TestType testType, Project project) {
        if (testType != TestType.GENERIC) {
            return findTestIssueByKey(testRun);
        }
        Optional<IssueMatch> byKey = findTestIssueByKey(testRun);
        if (byKey.isPresent()) {
            return byKey;
        }
        return ofNullable(testRun.getTestInfo())
                .map(TestInfoBean::getDefinition)
                .flatMap(it -> testSearcherHelper.findTest(it, project.getKey()));
    }

    /**
     * An unknown key maps to an empty Optional, because a null from getIssueObject ends the chain. A run naming no
     * version is matched at the test's default version, as the searches by definition match it.
     */
    private Optional<IssueMatch> findTestIssueByKey(TestRunBean testRun) {
        return ofNullable(testRun.getTestKey())
                .map(issueManager::getIssueObject)
                .map(it -> new IssueMatch(it, ofNullable(testRun.getTestVersionId())
                        .orElseGet(() -> testVersionManager.getCurrentTestVersion(it.getId()))));
    }

    @NotNull
    private Set<String> extractRequirementKeys(TestInfoBean testInfoBean) {
        return ofNullable(testInfoBean).map(TestInfoBean::getRequirementKeys).orElseGet(Collections::emptySet);
    }

    /**
     * Returns null rather than an empty list when info or its steps are missing, so withTestSteps
     * receives null in that case.
     */
    private List<TestStepValueBean> buildTestSteps(TestInfoBean testInfoBean) {
        return ofNullable(testInfoBean).map(TestInfoBean::getSteps).map(this::convertSteps).orElse(null);
    }

    @NotNull
    private Map<String, Object> buildCustomFields(Project project, TestType testType) {
        Map<String, Object> fields = new HashMap<>();
        String customField = getCustomFieldId(CustomFieldKey.TEST_TYPE);
        fields.put(customField, buildTestTypeField(project, testType));
        return fields;
    }

    private String extractDefinition(TestInfoBean testInfoBean) {
        return ofNullable(testInfoBean).map(TestInfoBean::getDefinition).orElse(null);
    }

    private Pair<String, String> extractScenario(TestInfoBean testInfoBean) {
        // Either half of the pair is null when info or that value is missing, so the pair itself
        // is never null.
        return Pair.of(ofNullable(testInfoBean).map(TestInfoBean::getScenarioType).orElse(null),
                ofNullable(testInfoBean).map(TestInfoBean::getScenario).orElse(null));
    }

    /**
     * The stream index is 0-based and convertStep adds 1, so three steps are numbered 1, 2 and 3
     * in list order.
     */
    private List<TestStepValueBean> convertSteps(List<StepBean> stepBeans) {
        return IntStream.range(0, stepBeans.size())
                .mapToObj(i -> convertStep(i, stepBeans.get(i)))
                .collect(Collectors.toList());
    }

    private TestStepValueBean convertStep(Integer step, StepBean stepBean) {
        Map<String, Object> value = stepToMap(stepBean);
        return new TestStepValueBean(value, step + 1);
    }

    /**
     * The three keys name the step fields. Null action, data or result values are kept as null
     * entries, since HashMap allows them.
     */
    private Map<String, Object> stepToMap(StepBean step) {
        Map<String, Object> map = new HashMap<>();
        map.put("Action", step.getAction());
        map.put("Data", step.getData());
        map.put("Expected Result", step.getResult());
        return map;
    }

    @Override
    public IssueUpdateBean buildExecutionResultUpdate(ExecutionResultBean executionResult) {
        IssueDataBeanBuilder builder = IssueDataBean.builder();

        String text = executionResult.getTestExecutionKey();
        TestExecutionInfoBean info = executionResult.getInfo();
        String projectKey = resolveProjectKey(text, executionResult);

        builder.withProject(projectKey);

        // isBlank counts null, empty and whitespace-only keys as no key.
        if (isBlankValue(text)) {
            builder.withIssueType(getIssueTypeId(TESTEXECUTION));
            builder.withSummary(resolveSummary(info));
            builder.withDescription(resolveDescription(info));
            builder.withAssignee(resolveAssigneeFromInfo(projectKey, info));
            builder.withReporter(getReporterForProjectKey(projectKey));
        }

        builder.withVersions(getVersions(info));
        builder.withCustomFields(buildExecutionInfoFields(info));

        return toIssueUpdateBean(builder.build());
    }

    @NotNull
    private Map<String, Object> buildExecutionInfoFields(TestExecutionInfoBean info) {
        Map<String, Object> fields = new HashMap<>();

        ofNullable(info).map(TestExecutionInfoBean::getRevision).ifPresent(it ->
                fields.put(getCustomFieldId(CustomFieldKey.TESTEXEC_REVISION), it));

        ofNullable(info).map(TestExecutionInfoBean::getStartDate).ifPresent(it ->
                fields.put(getCustomFieldId(CustomFieldKey.TESTEXEC_START_DATE), formatDate(it)));

        ofNullable(info).map(TestExecutionInfoBean::getFinishDate).ifPresent(it ->
                fields.put(getCustomFieldId(CustomFieldKey.TESTEXEC_END_DATE), formatDate(it)));

        ofNullable(info).map(TestExecutionInfoBean::getTestEnvironments).ifPresent(it ->
                fields.put(getCustomFieldId(CustomFieldKey.TEST_ENVIRONMENTS), it));

        ofNullable(info).map(TestExecutionInfoBean::getTestPlanKey).ifPresent(it ->
                fields.put(getCustomFieldId(CustomFieldKey.TEST_PLAN), wrapAsList(it)));

        // The tests field always carries the single "RAVEN_IGNORE" value, as in
        // buildExecutionFields; parseReader adds it only when the field is absent.
        fields.put(getCustomFieldId(CustomFieldKey.TESTEXEC_TESTS), Collections.singletonList("RAVEN_IGNORE"));
        return fields;
    }

    /**
     * Parses the incoming date with RavenDateFormatter and rewrites it in DATE_TIME_PATTERN. A
     * null input falls back to the current time, though the callers here pass only non-null
     * values.
     */
    private String formatDate(String isoFormattedDate) {
        Date date = ofNullable(isoFormattedDate)
                    .map(it -> getInstance().parseDate(isoFormattedDate).toDate())
                    .orElse(new Date());
        return getInstance().formatWithPattern(date, DATE_TIME_PATTERN);
    }

    /**
     * Builds the bean by round-tripping through JSON: the field map is nested under a "fields" key
     * and Gson deserializes the whole object into an IssueUpdateBean.
     */
    private IssueUpdateBean toIssueUpdateBean(IssueDataBean dataBean) {
        Map<String, Object> mapped = dataBean.toMap();
        JsonObject jsonObject = new JsonObject();
        jsonObject.add(FIELDS, gson.toJsonTree(mapped));

        return gson.fromJson(jsonObject, IssueUpdateBean.class);
    }

    @Override
    public IssueUpdateBean parseExecutionResultFile(FilePart file) {
        return parseFile(file, TESTEXECUTION);
    }

    @Override
    public IssueUpdateBean parseTestFile(FilePart file) {
        return parseFile(file, TEST);
    }

    /**
     * try-with-resources closes the upload's stream. An IOException becomes
     * InvalidImportDataException naming the issue type. JSON syntax errors from Gson are unchecked
     * and are not caught here.
     */
    private IssueUpdateBean parseFile(FilePart file, RavenIssueType issueType) {
        try (InputStreamReader in = new InputStreamReader(file.getInputStream(), StandardCharsets.UTF_8)) {
            return parseReader(in, issueType);
        } catch (IOException ex) {
            throw new InvalidImportDataException(i18nHelper.getText("raven.import-exec-results.invalid-issue-data", issueType.getName()));
        }
    }

    /**
     * For execution files, computeIfAbsent adds the tests marker only when the file lacks that
     * field, so a supplied value is kept. The issue type map is merged last with putAll, so its
     * entries win over same-named fields from the file.
     */
    protected IssueUpdateBean parseReader(InputStreamReader in, RavenIssueType issueType) {
        BufferedReader bufferedReader = new BufferedReader(in);
        IssueUpdateBean updateBean = gson.fromJson(bufferedReader, IssueUpdateBean.class);
        if (issueType == TESTEXECUTION) {
            updateBean.fields().computeIfAbsent(getCustomFieldId(CustomFieldKey.TESTEXEC_TESTS), key -> Collections.singletonList("RAVEN_IGNORE"));
        }
        IssueDataBean dataBean = IssueDataBean.builder()
                .withIssueType(getIssueTypeId(issueType))
                .build();
        updateBean.fields().putAll(dataBean.toMap());
        return updateBean;
    }

    @Override
    public IssueUpdateBean buildUpdateFromValues(String summary, String testExecutionKey, String defaultProjectKey,
                                                 String testPlanKey, String environments, String revision, String version) {
        IssueDataBeanBuilder builder = IssueDataBean.builder();
        String projectKey = getProjectKeyOrDefault(testExecutionKey, defaultProjectKey);

        builder.withProject(projectKey);

        if (isBlankValue(testExecutionKey)) {
            builder.withIssueType(getIssueTypeId(TESTEXECUTION));
            builder.withSummary(buildSummary(summary));
            builder.withDescription(getDefaultDescription());
            builder.withAssignee(resolveAssigneeForKey(projectKey));
            builder.withReporter(getReporterForProjectKey(projectKey));
        }
        // A null version becomes a null version list rather than an empty one.
        builder.withVersions(toSingletonList(version));
        builder.withCustomFields(buildExecutionFields(revision, environments, testPlanKey));

        return toIssueUpdateBean(builder.build());
    }

    @NotNull
    private Map<String, Object> buildExecutionFields(String revision, String environments, String planKey) {
        Map<String, Object> fields = new HashMap<>();

        ofNullable(revision).ifPresent(it ->
                fields.put(getCustomFieldId(CustomFieldKey.TESTEXEC_REVISION), it));

        // Environments are split on ";", so "chrome;linux" becomes ["chrome", "linux"].
        ofNullable(environments).ifPresent(it ->
                fields.put(getCustomFieldId(CustomFieldKey.TEST_ENVIRONMENTS), splitEnvironments(it)));

        ofNullable(planKey).ifPresent(it ->
                fields.put(getCustomFieldId(CustomFieldKey.TEST_PLAN), wrapAsList(it)));

        fields.put(getCustomFieldId(CustomFieldKey.TESTEXEC_TESTS), Collections.singletonList("RAVEN_IGNORE"));
        return fields;
    }

    @Override
    public boolean isManualTest(TestType testType) {
        return testType == TestType.MANUAL;
    }

    private boolean isBlankValue(String value) {
        return StringUtils.isBlank(value);
    }

    @NotNull
    private String getProjectKeyOrDefault(String issueKey, String defaultProjectKey) {
        return findProjectKey(issueKey).orElse(defaultProjectKey);
    }

    /**
     * Empty when the key is null or no issue exists with that key.
     */
    private Optional<String> findProjectKey(String issueKey) {
        return ofNullable(issueKey)
                .map(issueManager::getIssueObject)
                .map(Issue::getProjectObject)
                .map(Project::getKey);
    }

    @Nullable
    private String resolveProjectKey(String keyOrId, ExecutionResultBean executionBean) {
        return findProjectKey(keyOrId).orElseGet(() -> getProjectKeyFromInfo(executionBean));
    }

    @Nullable
    private String getProjectKeyFromInfo(ExecutionResultBean executionBean) {
        return ofNullable(executionBean)
                .map(ExecutionResultBean::getInfo)
                .map(TestExecutionInfoBean::getProject)
                .orElseGet(() -> getProjectKeyFromTests(executionBean));
    }

    @Nullable
    private String getProjectKeyFromTests(ExecutionResultBean executionBean) {
        return ofNullable(executionBean)
                .map(ExecutionResultBean::getTests)
                .filter(CollectionUtils::isNotEmpty)
                .map(testRunBeans -> testRunBeans.get(0))
                .map(TestRunBean::getTestKey)
                .map(issueManager::getIssueObject)
                .map(Issue::getProjectObject)
                .map(Project::getKey)
                .orElse(null);
    }

    @NotNull
    private String getDefaultSummary() {
        // With a null base, buildSummary gives the short form, such as "Execution results
        // [12345]".
        return buildSummary((String) null);
    }

    @NotNull
    private String resolveSummary(TestExecutionInfoBean info) {
        return ofNullable(info).map(TestExecutionInfoBean::getSummary).orElseGet(this::getDefaultSummary);
    }

    @NotNull
    private String buildSummary(@Nullable String base) {
        long millis = System.currentTimeMillis();

        return StringUtils.isBlank(base)
                ? "Execution results [" + millis + "]"
                : "Execution results - " + base + " - [" + millis + "]";
    }

    @Nullable
    private String resolveDescription(TestExecutionInfoBean info) {
        return ofNullable(info).map(TestExecutionInfoBean::getDescription).orElse(null);
    }

    @NotNull
    private String getDefaultDescription() {
        return "Execution results imported from external source";
    }

    @Nullable
    private String getReporterForProjectKey(@Nullable String projectKey) {
        return resolveReporter(projectManager.getProjectObjByKey(projectKey));
    }

    @Nullable
    private String resolveReporter(@Nullable Project project) {
        if (project != null && permissionService.canModifyReporter(project)) {
            return resolveUserForField(project.getKey(), "reporter");
        }
        return null;
    }

    /**
     * Requires canAssignIssues on the project and the assignee field on its create screen.
     * Otherwise it returns null.
     */
    private String resolveAssignee(Project project) {
        if (lacksPermission(project)) {
            return null;
        }
        return resolveUserForField(project.getKey(), "assignee");
    }

    private String resolveAssigneeForKey(String projectKey) {
        if (lacksPermissionForKey(projectKey)) {
            return null;
        }
        return resolveUserForField(projectKey, "assignee");
    }

    @Nullable
    private String resolveAssigneeFromInfo(String projectKey, TestExecutionInfoBean info) {
        if (lacksPermissionForKey(projectKey)) {
            return null;
        }
        return ofNullable(info).map(TestExecutionInfoBean::getUser)
                .orElseGet(() -> resolveUserForField(projectKey, "assignee"));
    }

    /**
     * Looks the project up again by current key. Returns null when that project is missing, the
     * field is not on its create screen, or nobody is logged in.
     */
    private String resolveUserForField(String projectKey, String fieldName) {
        Project project = projectManager.getProjectByCurrentKey(projectKey);
        if (project == null) {
            logger.debug("Error checking if field is in create screen: project with key {} not found.", projectKey);
            return null;
        }

        return screenManager.isFieldInCreateScreen(project, fieldName)
                ? getLoggedInUserName()
                : null;
    }

    private boolean lacksPermission(@Nullable Project project) {
        // A null project counts as lacking permission, so callers return a null assignee.
        return project == null || !permissionService.canAssignIssues(project);
    }

    private boolean lacksPermissionForKey(@Nullable String projectKey) {
        return lacksPermission(projectManager.getProjectObjByKey(projectKey));
    }

    @Nullable
    private String getLoggedInUserName() {
        return UserUtil.getLoggedInUserOpt()
                .map(ApplicationUser::getName)
                .orElse(null);
    }

    @Nullable
    private List<String> toSingletonList(String object) {
        return ofNullable(object).map(Collections::singletonList).orElse(null);
    }

    @Nullable
    private List<String> getVersions(TestExecutionInfoBean info) {
        return Optional.ofNullable(info)
                .map(TestExecutionInfoBean::getVersion)
                .map(Collections::singletonList)
                .orElse(null);
    }

    @NotNull
    private List<String> wrapAsList(String value) {
        return Collections.singletonList(value);
    }

    @NotNull
    private List<String> splitEnvironments(String text) {
        return Stream.of(text.split(";")).collect(Collectors.toList());
    }

    @NotNull
    private String getIssueTypeId(RavenIssueType issueType) {
        return issueTypeService.safeFindIssueType(issueType)
                .map(IssueConstant::getId)
                .orElseThrow(() -> new BeanImportException(i18nHelper.getText("raven.import-exec-results.invalid-issue-type", issueType.getName())));
    }

    @NotNull
    protected String getCustomFieldId(CustomFieldKey key) {
        return CustomFieldUtil.getCustomFieldId(key)
                .orElseThrow(() -> new BeanImportException(i18nHelper.getText("raven.import-exec-results.invalid-custom-field", key.getName())));
    }

    @NotNull
    private Map<String, Object> buildTestTypeField(Project project, TestType testType) {
        return Collections.singletonMap(VALUE, getTestTypeOptionValue(project, testType));
    }

    @NotNull
    protected String getTestTypeOptionValue(Project project, TestType testType) {
        CustomField customField = getCustomField(CustomFieldKey.TEST_TYPE);
        // The context names the project and no issue type, so the field config chosen is the one
        // relevant to this project.
        FieldConfig fieldConfig = customField.getRelevantConfig(new IssueContextImpl(project.getId(), null));

        Options options = optionsManager.getOptions(fieldConfig);
        if (options == null) {
            throw new BeanImportException(i18nHelper.getText("raven.import-exec-results.invalid-test-type", testType.getName()));
        }

        return options.stream()
                .filter(it -> !Boolean.TRUE.equals(it.getDisabled()))
                .filter(it -> TestType.forValue(it.getOptionId()) == testType)
                .findFirst()
                .map(Option::getValue)
                .orElseThrow(() -> new BeanImportException(i18nHelper.getText("raven.import-exec-results.invalid-test-type", testType.getName())));
    }

    @NotNull
    protected CustomField getCustomField(CustomFieldKey key) {
        return CustomFieldUtil.getCustomFieldSafe(key)
                .orElseThrow(() -> new BeanImportException(i18nHelper.getText("raven.import-exec-results.invalid-custom-field", key.getName())));
    }
}
