/*
 * Lets an external data-generator plugin fill the test-management model by calling into it. It can
 * store parameter datasets, create test runs under a test plan, and overwrite run, iteration, step
 * and example statuses. It can also create test-run and test-step custom fields with their
 * options, set custom field values, save JQL filters and attach them to test plans. Most public
 * methods first call isXrayDataGenDisabled and return nothing or an empty collection when it
 * reports true. The exceptions are createFilter, applyTestPlanFilter and refreshTestPlanTests,
 * which run without that check. Status names from the caller are resolved through getTestRunStatus
 * or getTestStepStatus, and list-based updates pair the i-th status with the i-th stored record.
 */
package com.soldara.raven.export.service.impl;

import com.atlassian.jira.bc.JiraServiceContext;
import com.atlassian.jira.bc.JiraServiceContextImpl;
import com.atlassian.jira.bc.filter.SearchRequestService;
import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.issue.IssueManager;
import com.atlassian.jira.issue.MutableIssue;
import com.atlassian.jira.issue.search.SearchRequest;
import com.atlassian.jira.jql.parser.JqlParseException;
import com.atlassian.jira.jql.parser.JqlQueryParser;
import com.atlassian.jira.project.Project;
import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.plugin.PluginAccessor;
import com.atlassian.query.Query;
import com.google.common.collect.Lists;
import com.soldara.raven.beans.customfields.CustomFieldBean;
import com.soldara.raven.beans.customfields.FieldOptionBean;
import com.soldara.raven.beans.customfields.FieldOptionMappingBean;
import com.soldara.raven.beans.customfields.MappedOptionBean;
import com.soldara.raven.beans.execution.UpdateTestRunCustomFields;
import com.soldara.raven.customfield.service.TestRunStatusCustomFieldService;
import com.soldara.raven.dynamictestplan.DynamicTestPlanService;
import com.soldara.raven.export.service.DataGeneratorIntegrationService;
import com.soldara.raven.model.TestExampleResult;
import com.soldara.raven.model.TestRun;
import com.soldara.raven.model.TestStepResult;
import com.soldara.raven.model.customfields.CustomFieldCategory;
import com.soldara.raven.model.customfields.CustomFieldConstants;
import com.soldara.raven.model.customfields.FieldEntity;
import com.soldara.raven.model.customfields.CustomFieldType2;
import com.soldara.raven.model.parameterizedtests.TestRunIteration;
import com.soldara.raven.parameterizedtest.dataset.bean.DatasetBean;
import com.soldara.raven.parameterizedtest.dataset.bean.DatasetKey;
import com.soldara.raven.parameterizedtest.dataset.bean.DatasetEntityType;
import com.soldara.raven.parameterizedtest.dataset.bean.ParamType;
import com.soldara.raven.parameterizedtest.dataset.bean.IssueLinkHelper;
import com.soldara.raven.parameterizedtest.dataset.bean.DatasetRow;
import com.soldara.raven.parameterizedtest.dataset.bean.ParamDefinition;
import com.soldara.raven.parameterizedtest.dataset.bean.ParamValue;
import com.soldara.raven.parameterizedtest.dataset.manager.DatasetMementoManager;
import com.soldara.raven.repository.IssueLinkRepository;
import com.soldara.raven.repository.TestExampleResultRepository;
import com.soldara.raven.repository.TestRunRepository;
import com.soldara.raven.repository.TestStepResultRepository;
import com.soldara.raven.repository.dynamictestplan.TestPlanFilterRepository;
import com.soldara.raven.service.DatasetManager;
import com.soldara.raven.service.RavenFieldConfigService;
import com.soldara.raven.service.RavenFieldManager;
import com.soldara.raven.service.RavenIssueLinkType;
import com.soldara.raven.service.RequirementProjectMappingManager;
import com.soldara.raven.service.RequirementStatusUpdateService;
import com.soldara.raven.service.TestRunManager;
import com.soldara.raven.service.TestRunService;
import com.soldara.raven.service.TestStepResultService;
import com.soldara.raven.statuses.NativeTestRunStatus;
import com.soldara.raven.statuses.TestRunStatus;
import com.soldara.raven.statuses.TestStatusManager;
import com.soldara.raven.statuses.steps.NativeTestStepStatus;
import com.soldara.raven.statuses.steps.TestStepStatus;
import com.soldara.raven.statuses.steps.TestStepStatusManager;
import com.soldara.raven.util.OperationResult;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import net.java.ao.Entity;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang3.tuple.Pair;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.util.CollectionUtils;

public class DataGeneratorIntegrationServiceImpl
    implements DataGeneratorIntegrationService
{

    private static final Logger logger = LoggerFactory.getLogger(DataGeneratorIntegrationServiceImpl.class);

    /**
     * Plugin key passed to PluginAccessor.isPluginEnabled on every guarded call; if it does not
     * match the installed plugin's key, every guarded method does nothing.
     */
    private static final String DATAGEN_PLUGIN_KEY = "com.soldara.xray.XrayDataGenerator";


    private final RavenFieldManager              ravenFieldManager;
    private final TestRunService testRunService;
    private final TestRunManager                 testRunManager;
    private final IssueManager                   issueManager;
    private final DatasetManager                 datasetManager;
    private final DynamicTestPlanService         dynamicTestPlanService;
    private final JqlQueryParser                 jqlQueryParser;
    private final SearchRequestService           searchRequestService;
    private final TestPlanFilterRepository       testPlanFilterRepository;
    private final RavenFieldConfigService        ravenFieldConfigService;
    private final IssueLinkRepository            issueLinkRepository;
    private final PluginAccessor                 pluginAccessor;
    private final TestStatusManager              testStatusManager;
    private final TestStepStatusManager          testStepStatusManager;
    private final DatasetMementoManager          datasetMementoManager;
    private final TestStepResultRepository       testStepResultRep;
    private final TestExampleResultRepository    testExampleResultRepository;
    private final TestRunRepository              testRunRepository;
    private final TestStepResultService          testStepResultService;
    private final TestRunStatusCustomFieldService testRunStatusCustomFieldService;
    private final RequirementStatusUpdateService requirementStatusUpdateService;
    private final RequirementProjectMappingManager projectMappingManager;

    /**
     * All collaborators are injected and stored unchanged; there are no null checks, so a missing
     * dependency only fails when a method first uses it.
     */
    public DataGeneratorIntegrationServiceImpl(RavenFieldManager ravenFieldManager, TestRunService testRunService,
            TestRunManager testRunManager, IssueManager issueManager,
            DatasetManager datasetManager, DynamicTestPlanService dynamicTestPlanService,
            JqlQueryParser jqlQueryParser, SearchRequestService searchRequestService,
            TestPlanFilterRepository testPlanFilterRepository, RavenFieldConfigService ravenFieldConfigService,
            IssueLinkRepository issueLinkRepository, PluginAccessor pluginAccessor,
            TestStatusManager testStatusManager, TestStepStatusManager testStepStatusManager,
            DatasetMementoManager datasetMementoManager, TestStepResultRepository testStepResultRep,
            TestExampleResultRepository testExampleResultRepository, TestRunRepository testRunRepository, TestStepResultService testStepResultService,
            TestRunStatusCustomFieldService testRunStatusCustomFieldService, RequirementStatusUpdateService requirementStatusUpdateService, RequirementProjectMappingManager projectMappingManager)
    {
        this.ravenFieldManager = ravenFieldManager;
        this.testRunService = testRunService;
        this.testRunManager = testRunManager;
        this.issueManager = issueManager;
        this.datasetManager = datasetManager;
        this.dynamicTestPlanService = dynamicTestPlanService;
        this.jqlQueryParser = jqlQueryParser;
        this.searchRequestService = searchRequestService;
        this.testPlanFilterRepository = testPlanFilterRepository;
        this.ravenFieldConfigService = ravenFieldConfigService;
        this.issueLinkRepository = issueLinkRepository;
        this.pluginAccessor = pluginAccessor;
        this.testStatusManager = testStatusManager;
        this.testStepStatusManager = testStepStatusManager;
        this.datasetMementoManager = datasetMementoManager;
        this.testStepResultRep = testStepResultRep;
        this.testExampleResultRepository = testExampleResultRepository;
        this.testRunRepository = testRunRepository;
        this.testStepResultService = testStepResultService;
        this.testRunStatusCustomFieldService = testRunStatusCustomFieldService;
        this.requirementStatusUpdateService = requirementStatusUpdateService;
        this.projectMappingManager = projectMappingManager;
    }

    /**
     * Turns two name-to-values maps into one dataset saved under (id, entity type): entries of
     * params become shared parameters and entries of otherParams become non-shared ones. An
     * entityType string that DatasetEntityType.forValue does not recognise is logged and nothing
     * is saved.
     */
    @Override
    public void createDataset(long id, String entityType, Map<String, List<String>> params, Map<String, List<String>> otherParams)
    {
        if (isXrayDataGenDisabled())
            return;

        // The counter is shared by both generateParameters calls, so definitions are numbered
        // continuously. For example, params with two entries get 0 and 1 and otherParams with one
        // entry gets 2. An AtomicInteger is used because a plain int could not be advanced from
        // inside the stream lambdas.
        AtomicInteger index = new AtomicInteger(0);

        Optional<DatasetEntityType> entityTypeOpt = DatasetEntityType.forValue(entityType);
        if (!entityTypeOpt.isPresent())
        {
            logger.error("Param entity type not found: {}", entityType);
            return;
        }

        DatasetKey datasetKey = DatasetKey.of(id, entityTypeOpt.get());
        List<DatasetRow> paramList = generateParameters(params, index, true);
        List<DatasetRow> otherParamsList = generateParameters(otherParams, index, false);

        // Shared rows come first, then the others, in the same order their indexes were handed
        // out.
        List<DatasetRow> rows = Stream.concat(paramList.stream(), otherParamsList.stream()).collect(Collectors.toList());

        DatasetBean datasetBean = new DatasetBean(rows, datasetKey);
        datasetManager.saveDataset(datasetKey, datasetBean);
    }

    /**
     * CollectionUtils.isEmpty treats null and empty alike, so neither reaches the status service.
     * The current time is the moment the statuses are refreshed at.
     */
    @Override
    public void calculateTestRunStatus(Set<Issue> testRunIssues)
    {
        if (isXrayDataGenDisabled())
            return;

        if (CollectionUtils.isEmpty(testRunIssues))
            return;

        testRunStatusCustomFieldService.refreshStatusesAt(testRunIssues, System.currentTimeMillis());
    }

    /**
     * Null or empty id sets return before the update service is called.
     */
    @Override
    public void calculateRequirementStatus(Set<Long> requirementIds)
    {
        if (isXrayDataGenDisabled())
            return;

        if (CollectionUtils.isEmpty(requirementIds))
            return;

        requirementStatusUpdateService.updateStatuses(requirementIds);
    }

    /**
     * Returns the IDs of the TESTPLAN_TEST link entities for the plan, that is the link rows
     * themselves rather than the linked test issues.
     */
    @Override
    public Set<Integer> getTestPlanTestLinks(long testPlanIssueId)
    {
        if (isXrayDataGenDisabled())
            return Collections.emptySet();

        return issueLinkRepository.findLinks(testPlanIssueId, RavenIssueLinkType.TESTPLAN_TEST).stream()
                .map(Entity::getID)
                .collect(Collectors.toSet());
    }

    /**
     * The JQL is parsed before anything is built, so malformed JQL throws JqlParseException and no
     * filter is saved. The name is passed as both the filter's name and its description, and the
     * id of the filter returned by the service is handed back.
     */
    @Override
    public long createFilter(String name, String jql, ApplicationUser loggedInUser) throws JqlParseException
    {
        Query query = jqlQueryParser.parseQuery(jql);
        JiraServiceContext ctx = new JiraServiceContextImpl(loggedInUser);
        SearchRequest searchRequest = new SearchRequest(query, loggedInUser, name, name);
        SearchRequest savedFilter = searchRequestService.createFilter(ctx, searchRequest);
        return savedFilter.getId();
    }

    /**
     * Stores the filter-to-test-plan association as given; neither id is checked here.
     */
    @Override
    public void applyTestPlanFilter(long filterId, long testPlanIssueId)
    {
        testPlanFilterRepository.saveFilter(filterId, testPlanIssueId);
    }

    /**
     * Delegates the refresh of the plan's tests to the dynamic test plan service with a fixed
     * second argument of 0L.
     */
    @Override
    public void refreshTestPlanTests(long testPlanIssueId)
    {
        dynamicTestPlanService.refreshTests(testPlanIssueId, 0L);
    }

    /**
     * Produces one DatasetRow per map entry. Each entry takes the next index, so the map's
     * iteration order decides parameter numbering.
     */
    private List<DatasetRow> generateParameters(Map<String, List<String>> paramsWithValues, AtomicInteger index, boolean shared)
    {
        return paramsWithValues.entrySet()
                .stream()
                .map(entry -> generateParamValues(entry.getKey(), entry.getValue(), index, shared))
                .collect(Collectors.toList());
    }

    /**
     * getAndIncrement returns the current index and then advances it for the next parameter.
     * Values keep their list position, so ["x","y"] becomes ParamValue("x",0) and
     * ParamValue("y",1); an empty list yields a row with no values.
     */
    private DatasetRow generateParamValues(String param, List<String> values, AtomicInteger index, boolean shared)
    {
        ParamDefinition paramDefinition = generateParameter(param, index.getAndIncrement(), shared);

        List<ParamValue> paramValues = new ArrayList<>();
        for (int i = 0; i < values.size(); i++)
            paramValues.add(new ParamValue(values.get(i), i));

        return new DatasetRow(paramDefinition, paramValues);
    }

    /**
     * Every generated parameter is a TEXT parameter with id -1; only name, index and the shared
     * flag vary.
     */
    private ParamDefinition generateParameter(String param, int index, boolean shared)
    {
        return new ParamDefinition(-1, param, index, shared, new IssueLinkHelper(ParamType.TEXT));
    }

    /**
     * Resolves the plan and test issues by current key and asks the run manager to create runs for
     * them. Only runs whose pair carries a true Boolean are kept, and their entity IDs are
     * returned.
     */
    @Override
    public Set<Integer> createTestRuns(String testPlanKey, List<String> testKeys)
    {
        if (isXrayDataGenDisabled())
            return Collections.emptySet();

        Issue testPlanIssue = issueManager.getIssueByCurrentKey(testPlanKey);
        Set<Issue> testKeysIssues = testKeys.stream().map(issueManager::getIssueByCurrentKey).collect(Collectors.toSet());

        // Passes null as the third argument; the manager's handling of it decides what that means.
        List<Pair<TestRun, Boolean>> testRuns = testRunManager.createTestRuns(testPlanIssue, testKeysIssues, null);

        return testRuns.stream()
                .filter(Pair::getValue)
                .map(Pair::getKey)
                .map(Entity::getID)
                .collect(Collectors.toSet());
    }

    /**
     * A missing run is logged and ignored; otherwise the run is handed to validateTestRun and
     * nothing is returned.
     */
    @Override
    public void initTestRun(int testRunId)
    {
        if (isXrayDataGenDisabled())
            return;

        Optional<TestRun> testRunOpt = testRunManager.findTestRunOptionalById(testRunId);
        if (!testRunOpt.isPresent())
        {
            logger.error("Test Run does not exist");
            return;
        }

        TestRun testRun = testRunOpt.get();
        testRunManager.validateTestRun(testRun);
    }

    /**
     * Returns the names of non-native run statuses in the order the status manager lists them.
     */
    @Override
    public List<String> getAllCustomTestRunStatuses()
    {
        if (isXrayDataGenDisabled())
            return Collections.emptyList();

        return testStatusManager.getAllStatuses().stream()
                .filter(status -> !status.isNative())
                .map(TestRunStatus::getName)
                .collect(Collectors.toList());
    }

    /**
     * Same filtering as for run statuses, applied to step statuses.
     */
    @Override
    public List<String> getAllCustomTestStepStatuses()
    {
        if (isXrayDataGenDisabled())
            return Collections.emptyList();

        return testStepStatusManager.getAllStatuses().stream()
                .filter(status -> !status.isNative())
                .map(TestStepStatus::getName)
                .collect(Collectors.toList());
    }

    /**
     * Builds a TEST_RUN dataset key for each run id, fetches the iteration counts and re-keys them
     * by entity id. An empty id set yields an empty key set.
     */
    @Override
    public Map<Long, Integer> getIterationsCount(Set<Integer> testRunIds)
    {
        if (isXrayDataGenDisabled())
            return Collections.emptyMap();

        Set<DatasetKey> datasetKeys = testRunIds.stream()
                .map(id -> DatasetKey.of(id, DatasetEntityType.TEST_RUN))
                .collect(Collectors.toSet());

        return datasetManager.getIterationCounts(datasetKeys)
                .getCounts()
                .entrySet()
                .stream()
                .collect(Collectors.toMap(entry -> entry.getKey().getEntityId(),
                        entry -> entry.getValue().getCount(), (a, b) -> a));
    }

    /**
     * Sets the run's status, optionally its dates, then saves it once; a missing run is logged and
     * nothing changes.
     */
    @Override
    public void updateTestRunStatus(int testRunId, String newTestRunStatus, Date startDate, Date finishDate)
    {
        if (isXrayDataGenDisabled())
            return;

        Optional<TestRun> testRunOpt = testRunManager.findTestRunOptionalById(testRunId);
        if (!testRunOpt.isPresent())
        {
            logger.error("Test Run does not exist");
            return;
        }

        TestRun testRun = testRunOpt.get();
        TestRunStatus status = getTestRunStatus(newTestRunStatus);
        testRun.setStatus(status.getId());

        // A null start date leaves the stored start date unchanged.
        if (startDate != null)
            testRun.setStartDate(startDate);

        // The finish date is written only for final statuses. For example, a non-final status sent
        // with a finish date keeps whatever finish date the run already had.
        if (finishDate != null && status.isFinal())
            testRun.setFinishDate(finishDate);

        testRunRepository.save(testRun);
    }

    /**
     * Applies the statuses to the run's iterations by position after resolving every name first.
     */
    @Override
    public void updateIterationStatuses(int testRunId, List<String> statuses)
    {
        if (isXrayDataGenDisabled())
            return;

        Optional<TestRun> testRunOpt = testRunManager.findTestRunOptionalById(testRunId);
        if (!testRunOpt.isPresent())
        {
            logger.error("Test Run does not exist");
            return;
        }

        TestRun testRun = testRunOpt.get();

        List<TestRunStatus> testRunStatuses = statuses.stream()
                .map(this::getTestRunStatus)
                .collect(Collectors.toList());

        List<TestRunIteration> iterations = datasetMementoManager.getIterations(testRun.getID());


        // The loop runs over the iterations and skips positions with no status. With 3 iterations
        // and 2 statuses, the first two are updated and the third is left alone; extra statuses
        // beyond the iteration count are ignored.
        for (int index = 0; index < iterations.size(); index++)
        {
            if (testRunStatuses.size() > index)
                datasetMementoManager.updateIterationStatus(iterations.get(index), testRunStatuses.get(index), false);
        }
    }

    /**
     * Sets step result statuses by position: the i-th name, resolved through getTestStepStatus,
     * goes to the i-th result from findResultsForRun.
     */
    @Override
    public void updateStepResultStatuses(int testRunId, List<String> statuses)
    {
        if (isXrayDataGenDisabled())
            return;

        Optional<TestRun> testRunOpt = testRunManager.findTestRunOptionalById(testRunId);
        if (!testRunOpt.isPresent())
        {
            logger.error("Test Run does not exist");
            return;
        }

        TestRun testRun = testRunOpt.get();

        List<TestStepResult> testStepResults = testStepResultService.findResultsForRun(testRun);

        List<TestStepStatus> testStepStatuses = statuses.stream()
                .map(this::getTestStepStatus)
                .collect(Collectors.toList());

        for (int index = 0; index < testStepResults.size(); index++)
        {
            // testStepStatuses is built from statuses one-to-one, so checking statuses.size()
            // bounds the get on the next lines. Each updated result is saved on its own.
            if (statuses.size() > index)
            {
                TestStepResult testStepResult = testStepResults.get(index);
                testStepResult.setStatus(testStepStatuses.get(index).getId());
                testStepResultRep.save(testStepResult);
            }
        }
    }

    /**
     * Same positional update for example results, but their names are resolved as test run
     * statuses, not step statuses.
     */
    @Override
    public void updateCucumberExampleResultStatuses(int testRunId, List<String> statuses)
    {
        if (isXrayDataGenDisabled())
            return;

        Optional<TestRun> testRunOpt = testRunManager.findTestRunOptionalById(testRunId);
        if (!testRunOpt.isPresent())
        {
            logger.error("Test Run does not exist");
            return;
        }

        TestRun testRun = testRunOpt.get();

        List<TestRunStatus> exampleStatuses = statuses.stream()
                .map(this::getTestRunStatus)
                .collect(Collectors.toList());

        List<TestExampleResult> exampleResults = testExampleResultRepository.findByTestRun(testRun);

        // Results beyond the number of statuses keep their current status, and surplus statuses
        // are dropped.
        for (int index = 0; index < exampleResults.size(); index++)
        {
            if (exampleStatuses.size() > index)
            {
                TestExampleResult testExampleResult = exampleResults.get(index);
                testExampleResult.setStatus(exampleStatuses.get(index).getId());
                testExampleResultRepository.save(testExampleResult);
            }
        }
    }


    private TestRunStatus getTestRunStatus(String newTestRunStatus)
    {
        return Optional.ofNullable(testStatusManager.getStatus(newTestRunStatus))
                .orElseGet(() ->
                {
                    logger.error("Statuses {} do not exist, mapping as TODO", newTestRunStatus);
                    return NativeTestRunStatus.TODO;
        });
    }

    private TestStepStatus getTestStepStatus(String newTestStepStatus)
    {
        return Optional.ofNullable(testStepStatusManager.getStatus(newTestStepStatus))
                .orElseGet(() ->
                {
                    logger.error("Statuses {} do not exist, mapping as TODO", newTestStepStatus);
                    return NativeTestStepStatus.TODO;
                });
    }

    /**
     * Builds a test-run field, saves it, then creates options from the saved bean. A failed save
     * is only logged, and options are created only when the result holds a field.
     */
    @Override
    public void createTestRunCustomField(long projectId, String name, long rank, String type, List<String> applicableTestTypes, List<String> values)
    {
        if (isXrayDataGenDisabled())
            return;

        CustomFieldBean customField = createCustomFieldBean(projectId, name, rank, type);
        customField.setEntity(FieldEntity.TEST_RUN);
        // distinct() keeps the first occurrence of each test type in list order, so ["A","B","A"]
        // is stored as ["A","B"].
        customField.setFieldTestTypes(applicableTestTypes.stream().distinct().collect(Collectors.toList()));


        OperationResult<CustomFieldBean> operationResult = ravenFieldConfigService.saveField(customField);
        operationResult.logIfFailed(logger);
        operationResult.ifPresent(createdField -> createOptions(values, createdField));
    }

    /**
     * Same flow as the test-run variant but for TEST_STEP, with no applicable test types set.
     */
    @Override
    public void createTestStepCustomField(long projectId, String name, long rank, String type, List<String> values)
    {
        if (isXrayDataGenDisabled())
            return;

        CustomFieldBean customField = createCustomFieldBean(projectId, name, rank, type);
        customField.setEntity(FieldEntity.TEST_STEP);

        OperationResult<CustomFieldBean> operationResult = ravenFieldConfigService.saveField(customField);
        operationResult.logIfFailed(logger);
        operationResult.ifPresent(createdField -> createOptions(values, createdField));
    }

    /**
     * The name is stored as both name and untranslated name, and the field is always created
     * enabled.
     */
    private CustomFieldBean createCustomFieldBean(long projectId, String name, long rank, String type)
    {
        CustomFieldBean customField = new CustomFieldBean();
        customField.setName(name);
        customField.setRank(rank);
        customField.setUntranslatedName(name);
        customField.setProjectId(projectId);
        // The type string is resolved through CustomFieldType2.forValue, and the field's category later
        // decides whether options are created.
        customField.setType(CustomFieldType2.forValue(type));
        customField.setEnabled(true);
        return customField;
    }

    // Only option-type fields get their option list created
    private void createOptions(List<String> values, CustomFieldBean createdField)
    {
        if (createdField.getType().getCategory() != CustomFieldCategory.OPTION)
            return;

        FieldOptionMappingBean mappings = new FieldOptionMappingBean(createdField, getOptions(values));
        ravenFieldConfigService.saveOptionMapping(mappings);
    }

    /**
     * Each value becomes an option with id -1, its list position as the third argument and no
     * mapped entries. For example, ["Low","High"] gives Low at 0 and High at 1.
     */
    private List<MappedOptionBean> getOptions(List<String> values)
    {
        List<MappedOptionBean> options = new ArrayList<>();
        for (int i = 0; i < values.size(); i++)
            options.add(new MappedOptionBean(new FieldOptionBean(-1, values.get(i), i), Collections.emptyList()));

        return options;
    }

    /**
     * Writes custom field values onto a run, keyed by field name. The run and then its project
     * must resolve, or the call logs and stops.
     */
    @Override
    public void updateTestRunCustomFieldValue(int testRunId, Map<String, Object> customFields)
    {
        if (isXrayDataGenDisabled())
            return;

        Optional<TestRun> testRunOpt = testRunManager.findTestRunOptionalById(testRunId);
        if (!testRunOpt.isPresent())
        {
            logger.error("Did not found test run");
            return;
        }

        Optional<Project> projectOpt = testRunManager.getProjectOptional(testRunOpt.get());
        if (!projectOpt.isPresent())
        {
            logger.error("Did not found test run project");
            return;
        }

        // Each name is matched against the project's TEST_RUN fields; names with no match are
        // dropped without a log, and the raw Object value is passed through unchanged.
        List<UpdateTestRunCustomFields<?>> updateFieldRequests = customFields.entrySet().stream()
                .map(entry -> createUpdateRequest(projectOpt.get(), entry.getKey(), entry.getValue()))
                .filter(Optional::isPresent)
                .map(Optional::get)
                .collect(Collectors.toList());

        // The issue object is loaded from the run's getTestIssueId and handed to the update
        // together with the run.
        MutableIssue testRunIssue = issueManager.getIssueObject(testRunOpt.get().getTestIssueId());
        testRunService.updateTestRunCustomFields(updateFieldRequests, testRunOpt.get(), testRunIssue, CustomFieldConstants.NATIVE_NUMBER);
    }

    /**
     * Builds a list with the given project first, followed by every already-mapped project, and
     * passes the whole list to addProjects.
     */
    @Override
    public void enableRequirementProject(Project project)
    {
        if (isXrayDataGenDisabled())
            return;

        List<Project> projects = Lists.newArrayList(project);

        final List<Project> mappedProjects = projectMappingManager.getMappedProjects();
        projects.addAll(mappedProjects);

        this.projectMappingManager.addProjects(projects);
    }

    /**
     * Empty when no TEST_RUN field of that name exists in the project; otherwise pairs the field's
     * numeric id with the value.
     */
    private Optional<UpdateTestRunCustomFields<?>> createUpdateRequest(Project project, String fieldName, Object value)
    {
        return getCustomField(project, fieldName, FieldEntity.TEST_RUN)
                .map(customField -> new UpdateTestRunCustomFields<>(customField.getIdNumeric(), value));
    }

    /**
     * StringUtils.equals is null-safe and case-sensitive; if several fields share the name, the
     * first one listed wins.
     */
    private Optional<CustomFieldBean> getCustomField(Project project, String fieldName, FieldEntity entity)
    {
        return ravenFieldManager.listProjectFields(project, entity).stream()
                .filter(field -> StringUtils.equals(field.getName(), fieldName))
                .findFirst();
    }

    // Every data generation entry point runs only while the data generator plugin is enabled
    private boolean isXrayDataGenDisabled()
    {
        try
        {
            // The check runs on every guarded call, so enabling or disabling the plugin takes
            // effect immediately.
            final boolean isDisabled = !this.pluginAccessor.isPluginEnabled(DATAGEN_PLUGIN_KEY);

            // A disabled plugin logs at error level on every call, while the enabled path logs
            // only at trace level.
            if (isDisabled)
                logger.error("Tried to executed gen code without the data gen plugin being enabled...");
            else
                logger.trace("Executing Xray data gen code");

            return isDisabled;
        }
        catch (IllegalArgumentException e)
        {
            logger.error("Error while checking if Xray Datagen is enabled", e);
            return true;
        }
    }

}
