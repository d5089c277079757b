/*
 * Exports the test runs of a set of projects as migration data. `migrate` splits the projects into
 * chunks and works through the chunks in parallel. Each project gets a `ChunkExporter`, which
 * pages the project's run ids in groups of 50 and asks the data provider for each page. A
 * `TestRunBeanBuilder` then turns each run into a `MigrationTestRunBean` with its steps, custom
 * fields, evidence, results, examples and call-step parameters, and `MigrationWriter` writes them
 * out. Failures are reported to the shared `ManifestSession`, and the elapsed time and service
 * manifest are recorded once every chunk has finished.
 */
package com.soldara.raven.appmigration.service;

import com.atlassian.jira.project.Project;
import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.jira.user.util.UserManager;
import com.atlassian.jira.util.I18nHelper;
import com.google.common.collect.Iterables;
import com.soldara.raven.appmigration.ProjectExportContext;
import com.soldara.raven.appmigration.ProjectSet;
import com.soldara.raven.appmigration.ManifestSession;
import com.soldara.raven.appmigration.model.MigrationDataType;
import com.soldara.raven.appmigration.model.ExportType;
import com.soldara.raven.appmigration.model.ReportSeverity;
import com.soldara.raven.appmigration.model.CallStepInfo;
import com.soldara.raven.appmigration.model.ExampleRef;
import com.soldara.raven.appmigration.model.ExampleStepRecord;
import com.soldara.raven.appmigration.model.MigrationDefect;
import com.soldara.raven.appmigration.model.MigrationTestExampleResult;
import com.soldara.raven.appmigration.model.MigrationTestMemento;
import com.soldara.raven.appmigration.model.MigrationTestRun;
import com.soldara.raven.appmigration.model.MigrationTestRunResult;
import com.soldara.raven.appmigration.model.MigrationTestStepMemento;
import com.soldara.raven.appmigration.model.MigrationTestStepResult;
import com.soldara.raven.appmigration.beans.testrun.MigrationAttachmentBean;
import com.soldara.raven.appmigration.beans.testrun.MigrationCallStepParameterBean;
import com.soldara.raven.appmigration.beans.testrun.MigrationDatasetTestRunBean;
import com.soldara.raven.appmigration.beans.testrun.MigrationEvidenceBean;
import com.soldara.raven.appmigration.beans.testrun.MigrationTestRunBean;
import com.soldara.raven.appmigration.beans.testrun.MigrationTestRunCFBean;
import com.soldara.raven.appmigration.beans.testrun.MigrationTestRunExampleBean;
import com.soldara.raven.appmigration.beans.testrun.MigrationTestRunPreConditionBean;
import com.soldara.raven.appmigration.beans.testrun.MigrationTestRunResultBean;
import com.soldara.raven.appmigration.beans.testrun.MigrationTestRunStepBean;
import com.soldara.raven.appmigration.beans.testrun.MigrationTestRunStepCFBean;
import com.soldara.raven.appmigration.beans.testrun.MigrationTestRunStepEvidenceBean;
import com.soldara.raven.appmigration.beans.testrun.example.MigrationTestRunExampleBackgroundBean;
import com.soldara.raven.appmigration.beans.testrun.example.MigrationTestRunExampleEmbeddingBean;
import com.soldara.raven.appmigration.beans.testrun.example.MigrationTestRunExampleHookBean;
import com.soldara.raven.appmigration.beans.testrun.example.MigrationTestRunExampleStepBean;
import com.soldara.raven.appmigration.beans.testrun.example.MigrationTestRunResultExampleBean;
import com.soldara.raven.appmigration.export.CallStepResolver;
import com.soldara.raven.appmigration.export.MigrationWriter;
import com.soldara.raven.appmigration.export.ManifestStorage;
import com.soldara.raven.appmigration.providers.RunDataContext;
import com.soldara.raven.appmigration.providers.TestRunDataProvider;
import com.soldara.raven.appmigration.providers.TestRunDataProviderFactory;
import com.soldara.raven.attachment.AttachmentEntityType;
import com.soldara.raven.beans.AttachmentBean;
import com.soldara.raven.beans.WikiFieldBean;
import com.soldara.raven.beans.customfields.CustomFieldBean;
import com.soldara.raven.beans.customfields.CustomFieldValueBean;
import com.soldara.raven.beans.customfields.FieldValuesBean;
import com.soldara.raven.beans.customfields.NativeCustomFieldValueBean;
import com.soldara.raven.dao.DatasetDAO;
import com.soldara.raven.maintenance.IssueDAO;
import com.soldara.raven.model.CucumberReport;
import com.soldara.raven.model.TestStep;
import com.soldara.raven.model.TestType;
import com.soldara.raven.model.customfields.NativeField;
import com.soldara.raven.model.customfields.CustomFieldType2;
import com.soldara.raven.parameterizedtest.dataset.bean.DatasetEntityType;
import com.soldara.raven.parameterizedtest.dataset.bean.DatasetEntry;
import com.soldara.raven.parameterizedtest.dataset.bean.DatasetStringValue;
import com.soldara.raven.service.CloudMigrationService;
import com.soldara.raven.service.DatasetManager;
import com.soldara.raven.service.FieldTypeHelper;
import com.soldara.raven.service.RavenFieldManager;
import com.soldara.raven.service.TestRunCustomFieldConfigurationService;
import com.soldara.raven.service.TestStepService;
import com.soldara.raven.service.modulartests.TestCallMementoManager;
import com.soldara.raven.statuses.NativeTestRunStatus;
import com.soldara.raven.statuses.TestRunStatus;
import com.soldara.raven.statuses.TestStatusManager;
import com.soldara.raven.statuses.steps.NativeTestStepStatus;
import com.soldara.raven.statuses.steps.TestStepStatus;
import com.soldara.raven.statuses.steps.TestStepStatusManager;
import com.soldara.raven.util.OperationResult;
import com.soldara.raven.util.RavenCustomFieldUtil;
import com.soldara.raven.util.StepFieldEncoderDecoder;
import com.soldara.raven.util.TextUtils;
import com.soldara.raven.util.XrayCloudMigrationUtil;
import com.soldara.raven.util.teststepcustomfield.TestStepCustomFieldCompatibilityUtil;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;
import java.util.stream.StreamSupport;

import javax.annotation.Nullable;

import net.java.ao.Entity;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.tuple.Pair;
import org.jetbrains.annotations.NotNull;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Holds only injected collaborators and no per-run state, so one instance serves every chunk
 * thread. Per-project state lives in `ChunkExporter` and per-run state lives in
 * `TestRunBeanBuilder`.
 */
public class TestRunMigrationService implements CloudMigrationService {

    private static final Logger logger = LoggerFactory.getLogger(TestRunMigrationService.class);
    private final RavenFieldManager ravenFieldManager;
    private final FieldTypeHelper fieldTypeHelper;
    private final TestStepStatusManager testStepStatusManager;
    private final TestStatusManager testStatusManager;
    private final TestCallMementoManager testCallMementoManager;
    private final TestStepService testStepService;
    private final DatasetDAO datasetDao;
    private final DatasetManager datasetManager;
    private final UserManager userManager;
    private final TestRunDataProviderFactory dataProviderFactory;
    private final I18nHelper i18nHelper;

    private final TestRunCustomFieldConfigurationService customFieldConfigurationService;
    private final IssueDAO issueDao;

    public TestRunMigrationService(
            RavenFieldManager ravenFieldManager,
            FieldTypeHelper fieldTypeHelper,
            TestStepStatusManager testStepStatusManager,
            TestStatusManager testStatusManager,
            TestCallMementoManager testCallMementoManager,
            TestStepService testStepService,
            DatasetDAO datasetDao,
            DatasetManager datasetManager,
            UserManager userManager,
            TestRunDataProviderFactory dataProviderFactory,
            I18nHelper i18nHelper,
            TestRunCustomFieldConfigurationService customFieldConfigurationService,
            IssueDAO issueDao) {
        this.ravenFieldManager = ravenFieldManager;
        this.fieldTypeHelper = fieldTypeHelper;
        this.testStepStatusManager = testStepStatusManager;
        this.testStatusManager = testStatusManager;
        this.testCallMementoManager = testCallMementoManager;
        this.testStepService = testStepService;
        this.datasetDao = datasetDao;
        this.datasetManager = datasetManager;
        this.userManager = userManager;
        this.dataProviderFactory = dataProviderFactory;
        this.i18nHelper = i18nHelper;
        this.customFieldConfigurationService = customFieldConfigurationService;
        this.issueDao = issueDao;
    }

    /**
     * Takes the projects of one transfer through the whole export. It returns early without
     * recording time or a manifest when no chunks come back. Otherwise it returns only after every
     * chunk has been processed.
     */
    @Override
    public void migrate(ManifestStorage migrationContext, String transferId, ManifestSession reporter, Set<Project> projects) {
        logger.warn("Starting Test Runs migration {}", transferId);
        long start = System.currentTimeMillis();

        // Built once over all projects and shared by every chunk thread. Exporters later ask it
        // for the test run ids that belong to each project.
        ProjectSet idMapper = ProjectSet.of(projects);
        List<List<Project>> projectsChunks = XrayCloudMigrationUtil.getProjectsChunks(projects);
        if (projectsChunks.isEmpty()) {
            logger.error("No projects found to migrate");
            return;
        }
        // Chunks run concurrently on the common fork-join pool. Each chunk's exception is caught
        // here, so one failing chunk neither stops the others nor escapes `migrate`. The reporter
        // is therefore called from several threads.
        projectsChunks.parallelStream().forEach(chunk -> {
            try {
                processProjectChunks(chunk, transferId, migrationContext, reporter, idMapper);
            } catch (Exception e) {
                logger.error("Error processing project chunk", e);
                // The message appends the chunk list's `toString`, so the failing projects can be
                // identified in the report.
                reporter.addError("" + ExportType.TEST_RUN, "Failed to process project chunk" + chunk);
            }
        });
        long end = System.currentTimeMillis();
        long runtime = end - start;
        String execTime_FormattedMS = XrayCloudMigrationUtil.formatElapsedTime(runtime);
        // The elapsed time is added before the manifest is exported, so the exported manifest can
        // carry this service's timing.
        reporter.addElapsedTime(MigrationDataType.TEST_RUN.getKey(), runtime);
        XrayCloudMigrationUtil.exportServiceManifest(reporter, ExportType.TEST_RUN, migrationContext);
        logger.warn("Finish Test Runs migration {}  Took: {}", transferId, execTime_FormattedMS);
    }

    /**
     * Projects inside one chunk are handled one after another on the current thread. Each project
     * gets its own `ProjectExportContext` and `ChunkExporter`, so retry counts never carry over
     * between projects.
     */
    private void processProjectChunks(List<Project> chunk, String transferId,
                                      ManifestStorage migrationContext,
                                      ManifestSession reporter, ProjectSet idMapper) {
        logger.warn("{} Projects with Ids {} are being processed on the thread {} with transferId {}\n",
                chunk.size(),
                chunk.stream().map(Project::getId).collect(Collectors.toList()),
                Thread.currentThread().getName(), transferId);
        chunk.stream().map(project -> new ProjectExportContext(project, transferId, migrationContext, reporter)).map(projectContext -> new ChunkExporter(projectContext, idMapper)).forEach(ChunkExporter::exportTestRuns);
    }

    /**
     * Collects the distinct ids of the test calls referenced by the given steps. Steps without a
     * call are skipped, and the entity's int id is widened to long to match the dataset lookup.
     */
    private Set<Long> collectTestCallIds(LinkedHashMap<String, TestStep> steps) {
        return steps.values().stream()
                .map(TestStep::getTestCall)
                .filter(Objects::nonNull)
                .map(Entity::getID)
                .map(Integer::longValue)
                .collect(Collectors.toSet());
    }

    /**
     * Returns, in the map's insertion order, every step key whose test call has the given id. For
     * example, if keys "1.1" and "1.3" both point at call 7, a call id of 7 yields ["1.1", "1.3"].
     * Steps with no call are filtered out before the id is compared.
     */
    private List<String> findStepKeysByCallId(LinkedHashMap<String, TestStep> steps, long callId) {
        return steps.entrySet().stream()
                .filter(entry -> entry.getValue().getTestCall() != null)
                .filter(entry -> entry.getValue().getTestCall().getID() == callId)
                .map(Map.Entry::getKey)
                .collect(Collectors.toList());
    }

    /**
     * Yields the creation time as epoch milliseconds in text. When the attachment has no created
     * date, the current time is used instead, so that value differs between exports.
     */
    private String getAttachmentTimestamp(AttachmentBean attachmentBean) {
        return Optional.ofNullable(attachmentBean.getCreatedDate())
                .map(Date::getTime)
                .map(String::valueOf)
                .orElseGet(() -> String.valueOf(new Date().getTime()));
    }

    /**
     * Exports the test runs of one project context through a single `MigrationWriter` per attempt.
     * The retry counter belongs to this instance only.
     */
    private class ChunkExporter {

        private final ProjectExportContext projectContext;
        private final ProjectSet idMapper;
        private int retryCount = 0;

        public ChunkExporter(ProjectExportContext projectContext, ProjectSet idMapper) {
            this.projectContext = projectContext;
            this.idMapper = idMapper;
        }

        public void exportTestRuns() {
            // Run ids are narrowed to int for the data provider, then split into pages of at most
            // 50. For example, 120 ids give pages of 50, 50 and 20. Because the source is a set,
            // the ids are not sorted within or across pages.
            Set<Long> testRunIds = idMapper.getTestRunIds(projectContext.getProject());
            Set<Integer> testRunIdsInteger = testRunIds.stream().map(Long::intValue).collect(Collectors.toSet());
            List<List<Integer>> pages = StreamSupport.stream(Iterables.partition(testRunIdsInteger, 50).spliterator(), false).collect(Collectors.toList());
            boolean exported = false;
            // The whole project is rewritten on each attempt, up to 3 attempts
            while (!isRetryLimitReached() && !exported) {
                // A fresh writer is opened for each attempt and closed by try-with-resources. An
                // exception thrown while writing or closing counts as a failed attempt.
                try (MigrationWriter writer = new MigrationWriter(MigrationDataType.TEST_RUN, projectContext)) {
                    pages.stream().filter(CollectionUtils::isNotEmpty).forEach(page -> exportPage(page, writer));
                    exported = true;
                } catch (Exception e) {
                    // On the third failure the error is reported as MAJOR and the method returns
                    // without further attempts. Below that limit the loop starts over and writes
                    // every page again.
                    retryCount++;
                    logger.error("Error writing test run data for chunk (attempt {}/{})", retryCount, 3, e);

                    if (isRetryLimitReached()) {
                        logger.error("Max retries reached for exporting test run data");
                        projectContext.reportError(MigrationDataType.TEST_RUN.getKey(), "Failed to export test run data after 3 attempts.", ReportSeverity.MAJOR);
                        return;
                    }
                } finally {
                    // Runs after both success and failure. The counter is cleared only when the
                    // attempt succeeded, so failed attempts keep accumulating.
                    if (exported) {
                        retryCount = 0;
                    }
                }
            }
        }

        /**
         * True once three attempts have failed. It is checked both before each attempt and right
         * after a failure.
         */
        private boolean isRetryLimitReached() {
            return 3 <= retryCount;
        }

        /**
         * Builds every run bean of the page before writing any of them. A page therefore reaches
         * the writer whole or not at all. Pages slower than 5000 ms are logged with their ids.
         */
        private void exportPage(List<Integer> page, MigrationWriter writer) {
            long start = System.currentTimeMillis();
            List<MigrationTestRunBean> testRunBeans = buildRunBeans(page);
            writer.write(testRunBeans);
            long timeSpent = System.currentTimeMillis() - start;
            if (timeSpent > 5000) {
                logger.warn("Exporting test run migration page for ids {} took {} ms", page, timeSpent);
            }
        }

        /**
         * One data provider is created for the whole page and shared by the builder of each run id
         * in it. The resulting list keeps the page's id order.
         */
        private List<MigrationTestRunBean> buildRunBeans(List<Integer> pageIds) {
            TestRunDataProvider provider = dataProviderFactory.createDataProvider(pageIds);
            return pageIds.stream()
                    .map(id -> new TestRunBeanBuilder(provider, id))
                    .map(TestRunBeanBuilder::buildTestRunBean)
                    .collect(Collectors.toList());
        }

    }

    /**
     * Pairs a step memento with a list of issue ids. The one-argument constructor gives an empty
     * list rather than null.
     */
    public static class IssueChunk {
        private final MigrationTestStepMemento context;
        private final List<Long> issueIds;

        public IssueChunk(MigrationTestStepMemento context, List<Long> issueIds) {
            this.context = context;
            this.issueIds = issueIds;
        }

        public IssueChunk(MigrationTestStepMemento context) {
            this.context = context;
            this.issueIds = Collections.emptyList();
        }

        public MigrationTestStepMemento getContext() {
            return context;
        }

        public List<Long> getIssueIds() {
            return issueIds;
        }
    }

    /**
     * Builds the bean for one run. `steps`, `callSteps` and `callParameters` start empty and are
     * replaced while the steps are built. Later calls in the same `buildTestRunBean` then read
     * those filled values.
     */
    private class TestRunBeanBuilder {

        private final RunDataContext provider;
        private final MigrationTestRun run;
        private LinkedHashMap<String, TestStep> steps;
        private LinkedHashMap<String, MigrationTestStepMemento> callSteps;
        private Map<String, List<MigrationCallStepParameterBean>> callParameters;

        private TestRunBeanBuilder(RunDataContext provider, int runId) {
            this.provider = provider;
            // The run is fetched from the provider once, when the builder is created. Every later
            // method reads that same object.
            this.run = provider.getTestRun(runId);
            this.steps = new LinkedHashMap<>();
            this.callSteps = new LinkedHashMap<>();
            this.callParameters = new HashMap<>();
        }

        /**
         * Java evaluates constructor arguments left to right. So `buildTestRunSteps()` has already
         * assigned `callParameters` when the last argument reads that field. Moving the field
         * argument ahead of the steps would send an empty map. The key path loses its last dot
         * segment, so "4.2.1" becomes "4.2".
         */
        public MigrationTestRunBean buildTestRunBean() {
            MigrationTestMemento memento = run.getTestMemento();
            return new MigrationTestRunBean(
                    String.valueOf(run.getId()),
                    String.valueOf(run.getTestIssueId()),
                    String.valueOf(run.getTestVersionId()),
                    String.valueOf(run.getTestExecutionId()),
                    stripLastSegment(run.getKeyPath()),
                    resolveUserKey(run.getAssignee()),
                    run.getComment(),
                    resolveUserKey(run.getExecutedBy()),
                    resolveUserKey(run.getCreatedBy()),
                    run.getStartedOn(),
                    buildEvidence(),
                    getDistinctRefIds(),
                    buildCustomFields(),
                    memento.getTestTypeId(),
                    memento.getDefinition(),
                    memento.getDescription(),
                    memento.getSummary(),
                    buildTestRunSteps(),
                    buildExamples(),
                    buildPreConditions(),
                    buildResults(),
                    getEnvironmentName(),
                    buildDatasetInfo(),
                    run.isCallRun(),
                    memento.getRepositoryPath(),
                    callTestKey(),
                    callTestId(),
                    callStepValues(),
                    callParameters
            );
        }

        /**
         * Null or blank keys give "". Otherwise the user is looked up even when unknown and that
         * user's key is returned. A lookup that yields null also gives "".
         */
        private String resolveUserKey(String key) {
            return Optional.ofNullable(key)
                    .filter(StringUtils::isNotBlank)
                    .map(userManager::getUserByKeyEvenWhenUnknown)
                    .map(ApplicationUser::getKey)
                    .orElse("");
        }

        /**
         * Gives "" when the provider has no call-step info for this run. `callTestKey` follows the
         * same rule.
         */
        private String callTestId() {
            return provider.findCallStepInfo(run.getId()).map(CallStepInfo::getCallTestId).map(String::valueOf).orElse("");
        }

        private String callTestKey() {
            return provider.findCallStepInfo(run.getId())
                    .map(CallStepInfo::getCallTestKey)
                    .map(String::valueOf)
                    .orElse("");
        }

        /**
         * Gives an empty list when there is no call-step info. Otherwise each value is turned into
         * text in its stored order.
         */
        private List<String> callStepValues() {
            return provider.findCallStepInfo(run.getId())
                    .map(callStepInfo -> callStepInfo.getCallStepValues()
                            .stream()
                            .map(String::valueOf)
                            .collect(Collectors.toList())
                    )
                    .orElse(Collections.emptyList());
        }

        /**
         * Uses the run's own environment when set and falls back to the default environment
         * otherwise.
         */
        private String getEnvironmentName() {
            return Optional.ofNullable(run.getEnvironment())
                    .map(String::valueOf)
                    .orElseGet(this::getDefaultEnvironment);
        }

        private String getDefaultEnvironment() {
            // A null default gives "".
            return Optional.ofNullable(run.getDefaultEnvironment()).map(String::valueOf).orElse("");
        }

        /**
         * The leading flag is always false here. The dataset id and revision come from the
         * provider for this run id.
         */
        private MigrationDatasetTestRunBean buildDatasetInfo() {
            int datasetId = provider.getDatasetId(run.getId());
            int datasetRevision = provider.getDatasetRevision(run.getId());
            return new MigrationDatasetTestRunBean(false, datasetId, datasetRevision);
        }

        /**
         * Null ids become "" rather than the text "null".
         */
        private String optionalIdToString(@Nullable Long id) {
            return Optional.ofNullable(id).map(String::valueOf).orElse("");
        }

        /**
         * Chooses between two sources. Stored step mementos are used when present. A manual,
         * non-call run without mementos is rebuilt from the test's current steps. Either way
         * `callParameters` is set here, before `buildTestRunBean` reads it.
         */
        private List<MigrationTestRunStepBean> buildTestRunSteps() {
            List<MigrationTestStepMemento> stepMementos = provider.getStepMementos(run);

            // Manual runs without stored steps take the steps of the test itself
            if (this.isEmptyManualRun(stepMementos)) {
                return buildStepsFromExpandedTests();
            }

            // `callSteps` must be resolved before `buildCallStepParameters` runs, because that
            // method walks this map. It is also the map `findStepKey` searches.
            this.callSteps = new CallStepResolver(testCallMementoManager).resolve(stepMementos);
            this.callParameters = buildCallStepParameters();
            // Mementos with no field values are dropped, so the result can be shorter than the
            // list of mementos.
            return stepMementos.stream()
                    .map(this::toOptionalStepBean)
                    .filter(Optional::isPresent)
                    .map(Optional::get)
                    .collect(Collectors.toList());
        }

        /**
         * All three conditions must hold. An empty call run, or an empty automated run, goes down
         * the memento path and yields no steps.
         */
        private boolean isEmptyManualRun(List<MigrationTestStepMemento> stepMementos) {
            return CollectionUtils.isEmpty(stepMementos)
                    && isNonCallRun()
                    && isManualRun();
        }

        private boolean isNonCallRun() {
            return !run.isCallRun();
        }

        private boolean isManualRun() {
            return provider.getExecutionType(run.getId()) == TestType.MANUAL;
        }

        /**
         * Loads the expanded steps of the test version, including called tests, and keeps them in
         * `steps` for later lookups. It then maps each step's issue to its project id. Field
         * values are loaded only for steps that are not themselves calls. The map keeps step
         * order, and the first value wins on duplicate keys.
         */
        private List<MigrationTestRunStepBean> buildStepsFromExpandedTests() {
            this.steps = testStepService.getExpandedTestStepsWithCallStepsForMigration(run.getTestIssueId(), run.getTestVersionId());
            Set<Long> issueIds = collectStepIssueIds(steps);
            Map<Long, Long> issuesById = issueDao.getProjectIdsByIssueIds(issueIds);
            LinkedHashMap<String, FieldValuesBean> stepValues = steps.entrySet().stream()
                    .filter(entry -> Objects.isNull(entry.getValue().getTestCall()))
                    .map(entry -> Pair.of(entry.getKey(), loadStepValues(entry.getValue(), issuesById.get(entry.getValue().getIssue()))))
                    .filter(pair -> pair.getValue().isPresent())
                    .collect(Collectors.toMap(Map.Entry::getKey, pair -> pair.getValue().get(), (b1, b2) -> b1, LinkedHashMap::new));

            // When no step values load, an empty list is returned and `callParameters` keeps its
            // previous value.
            if (!stepValues.isEmpty()) {
                return buildStepsFromValues(stepValues);
            } else {
                return Collections.emptyList();
            }
        }

        /**
         * Collects the distinct issue ids of all steps, including call steps, for one bulk
         * project-id lookup.
         */
        private Set<Long> collectStepIssueIds(LinkedHashMap<String, TestStep> steps) {
            return steps.values().stream()
                    .map(TestStep::getIssue)
                    .collect(Collectors.toSet());
        }

        /**
         * A failed lookup is logged and the step is skipped. A successful lookup with a null value
         * is skipped as well.
         */
        private Optional<FieldValuesBean> loadStepValues(TestStep testStep, Long issueId) {
            OperationResult result = ravenFieldManager.getTestStepValues(testStep, issueId);
            if (result.isSuccessful()) {
                return Optional.ofNullable((FieldValuesBean) result.get());
            } else {
                logger.error("Error getting test step values for test step {}", testStep.getID());
                return Optional.empty();
            }
        }

        /**
         * Reads the `steps` field, so it must run after `buildStepsFromExpandedTests` has filled
         * it. It sets `callParameters` before mapping each entry to a bean.
         */
        private List<MigrationTestRunStepBean> buildStepsFromValues(LinkedHashMap<String, FieldValuesBean> stepValues) {
            this.callParameters = buildCalledStepParameters();
            return stepValues.entrySet().stream().map(this::toStepBean).collect(Collectors.toList());
        }

        /**
         * Scans `callSteps` for an entry equal to the memento and returns its key, or null when
         * none matches. The scan is linear for each step.
         */
        private String findStepKey(MigrationTestStepMemento migrationTestStepMemento) {
            return callSteps.entrySet().stream()
                    .filter(entry -> entry.getValue().equals(migrationTestStepMemento))
                    .map(Map.Entry::getKey)
                    .findFirst().orElse(null);
        }

        private MigrationTestRunStepBean toStepBean(Map.Entry<String, FieldValuesBean> stepEntry) {
            FieldValuesBean fieldValue = stepEntry.getValue();
            String key = stepEntry.getKey();
            List<CustomFieldValueBean> customFieldValueBeans = fieldValue.getFields();
            String issueId = key.contains(".") ? String.valueOf(steps.get(key).getIssue()) : "";
            return new MigrationTestRunStepBean(
                    fieldValue.getEntityId(),
                    key,
                    ravenFieldManager.getNativeFieldValue(customFieldValueBeans, NativeField.STEP),
                    ravenFieldManager.getNativeFieldValue(customFieldValueBeans, NativeField.DATA),
                    ravenFieldManager.getNativeFieldValue(customFieldValueBeans, NativeField.RESULT),
                    getStepFieldIds(fieldValue),
                    buildCustomFieldBeans(fieldValue),
                    XrayCloudMigrationUtil.toAttachmentBeans(fieldValue),
                    "",
                    Collections.emptyList(),
                    Collections.emptyList(),
                    NativeTestRunStatus.TODO.getName(),
                    "",
                    issueId,
                    key
            );
        }

        /**
         * Produces a bean only when field values can be found for the memento.
         */
        private Optional<MigrationTestRunStepBean> toOptionalStepBean(MigrationTestStepMemento migrationTestStepMemento) {
            return findFieldValues(migrationTestStepMemento).map(fieldValue -> buildStepBean(fieldValue, migrationTestStepMemento));
        }

        /**
         * Encoded values are decoded and their native field names resolved. A memento without
         * encoded values falls back to its plain step, data and result texts.
         */
        private Optional<FieldValuesBean> findFieldValues(MigrationTestStepMemento migrationTestStepMemento) {

            Optional<String> encodedData = Optional.ofNullable(migrationTestStepMemento.getEncodedFieldValues());

            if (encodedData.isPresent()) {
                return encodedData
                        .flatMap(RavenCustomFieldUtil::mapToFieldValuesBean)
                        .map(this::resolveNativeFields);
            } else {
                return buildFallbackFieldValues(migrationTestStepMemento);
            }
        }

        /**
         * A blank step text yields nothing, which drops the step. Otherwise the three native
         * fields are built with id -1, and the same text is used for both the raw and rendered
         * wiki values.
         */
        private Optional<FieldValuesBean> buildFallbackFieldValues(MigrationTestStepMemento migrationTestStepMemento) {

            if (StringUtils.isBlank(migrationTestStepMemento.getStep())) {
                return Optional.empty();
            }

            CustomFieldBean stepNative = TestStepCustomFieldCompatibilityUtil.getNativeBeanForLegacySteps(NativeField.STEP, i18nHelper);
            CustomFieldBean dataNative = TestStepCustomFieldCompatibilityUtil.getNativeBeanForLegacySteps(NativeField.DATA, i18nHelper);
            CustomFieldBean resultNative = TestStepCustomFieldCompatibilityUtil.getNativeBeanForLegacySteps(NativeField.RESULT, i18nHelper);

            List<CustomFieldValueBean> fieldValues = new ArrayList<>();
            fieldValues.add(new NativeCustomFieldValueBean(-1, stepNative, new WikiFieldBean(migrationTestStepMemento.getStep(), migrationTestStepMemento.getStep())));
            fieldValues.add(new NativeCustomFieldValueBean(-1, dataNative, new WikiFieldBean(migrationTestStepMemento.getData(), migrationTestStepMemento.getData())));
            fieldValues.add(new NativeCustomFieldValueBean(-1, resultNative, new WikiFieldBean(migrationTestStepMemento.getResult(), migrationTestStepMemento.getResult())));

            return Optional.of(new FieldValuesBean(run.getId(), migrationTestStepMemento.getStepId(), run.getTestExecutionId(), fieldValues, Collections.emptyList(), run.getTestVersionId()));
        }

        /**
         * Changes the field beans in place and returns the same bean so it can be used in the
         * Optional chain.
         */
        private FieldValuesBean resolveNativeFields(FieldValuesBean fieldValuesBean) {
            fieldValuesBean.getFields().stream().map(CustomFieldValueBean::getCustomField).forEach(this::translateNativeField);
            return fieldValuesBean;
        }

        /**
         * Native fields take their translated names from the field lookup. When that lookup fails
         * or returns null, the current name also becomes the untranslated name. Non-native fields
         * always keep their name as the untranslated name.
         */
        private void translateNativeField(CustomFieldBean customField) {
            if (customField.getType() == CustomFieldType2.NATIVE) {
                OperationResult<CustomFieldBean> translatedBean = loadNativeFieldBean(customField);
                if (translatedBean.isSuccessful() && translatedBean.get() != null) {
                    customField.setUntranslatedName(translatedBean.get().getUntranslatedName());
                    customField.setName(translatedBean.get().getName());
                } else {
                    customField.setUntranslatedName(customField.getName());
                }
            } else {
                customField.setUntranslatedName(customField.getName());
            }
        }

        private OperationResult<CustomFieldBean> loadNativeFieldBean(CustomFieldBean customField) {
            return customField.getType().getCategory().findField(fieldTypeHelper, customField.getId());
        }

        private MigrationTestRunStepBean buildStepBean(FieldValuesBean fieldValue, MigrationTestStepMemento migrationTestStepMemento) {
            List<CustomFieldValueBean> customFieldValueBeans = fieldValue.getFields();
            Optional<Integer> statusId = Optional.ofNullable(migrationTestStepMemento.getTestStepId());
            Optional<MigrationTestStepResult> stepResult = provider.findStepResult(migrationTestStepMemento.getId());
            String stepKey = findStepKey(migrationTestStepMemento);
            return new MigrationTestRunStepBean(
                    fieldValue.getEntityId(),
                    stepKey,
                    ravenFieldManager.getNativeFieldValue(customFieldValueBeans, NativeField.STEP),
                    ravenFieldManager.getNativeFieldValue(customFieldValueBeans, NativeField.DATA),
                    ravenFieldManager.getNativeFieldValue(customFieldValueBeans, NativeField.RESULT),
                    getStepFieldIds(fieldValue),
                    buildCustomFieldBeans(fieldValue),
                    statusId.map(this::buildAttachments).orElse(Collections.emptyList()),
                    stepResult.map(MigrationTestStepResult::getComment).orElse(""),
                    stepResult.map(this::buildStepEvidence).orElse(Collections.emptyList()),
                    stepResult.map(this::getStepCallIds).orElse(Collections.emptyList()),
                    stepResult.map(this::getStepStatusName).orElse(NativeTestRunStatus.TODO.getName()),
                    stepResult.map(MigrationTestStepResult::getActualResult).map(TextUtils::normalizeText).orElse(""),
                    getStepExampleId(migrationTestStepMemento),
                    stepKey
            );
        }

        /**
         * Uses the memento's test call id to look up an example reference for this run. It returns
         * that reference's issue id as text, or "" when either value is missing.
         */
        @NotNull
        private String getStepExampleId(MigrationTestStepMemento migrationTestStepMemento) {
            return Optional.ofNullable(migrationTestStepMemento.getTestCallId())
                    .map(exampleId -> provider.findExampleRef(run.getId(), exampleId))
                    .filter(Optional::isPresent)
                    .map(Optional::get)
                    .map(ExampleRef::getIssueId)
                    .map(id -> Long.toString(id))
                    .orElse("");
        }

        private String getStepStatusName(MigrationTestStepResult testResult) {
            return testStepStatusManager.findStatus(testResult.getStatusId())
                    .map(TestStepStatus::getName)
                    .orElseGet(NativeTestStepStatus.TODO::getName);
        }

        /**
         * If any field is a compatibility value, the bean's own ids are replaced by the three
         * encoded project-level ids. Otherwise each field's id is returned in field order.
         */
        private List<String> getStepFieldIds(FieldValuesBean fieldValues) {
            if (hasCompatibilityFields(fieldValues)) {
                return getProjectFieldIds();
            } else {
                return fieldValues.getFields().stream()
                        .map(CustomFieldValueBean::getCustomField)
                        .map(CustomFieldBean::getId)
                        .collect(Collectors.toList());
            }
        }

        private List<String> getProjectFieldIds() {
            return Optional.of(run.getProjectId())
                    .map(this::encodeStepFieldIds)
                    .orElseThrow(() -> new IllegalStateException("Project not defined for Test Issue " + run.getTestIssueId()));
        }

        /**
         * The order is always STEP, DATA, RESULT, each encoded with the run's project id.
         */
        private List<String> encodeStepFieldIds(long projectId) {
            return Stream.of(
                            StepFieldEncoderDecoder.encode(NativeField.STEP, projectId),
                            StepFieldEncoderDecoder.encode(NativeField.DATA, projectId),
                            StepFieldEncoderDecoder.encode(NativeField.RESULT, projectId)
                    )
                    .collect(Collectors.toList());
        }

        private boolean hasCompatibilityFields(FieldValuesBean fieldValues) {
            return fieldValues.getFields().stream()
                    .map(CustomFieldValueBean::getCustomField)
                    .anyMatch(TestStepCustomFieldCompatibilityUtil::isCompatibilityValue);
        }


        /**
         * Native fields are left out here because they already travel as the step, data and result
         * values of the bean.
         */
        private List<MigrationTestRunStepCFBean> buildCustomFieldBeans(FieldValuesBean fieldValues) {
            return fieldValues.getFields().stream()
                    .filter(fv -> fv.getCustomField().getType() != CustomFieldType2.NATIVE)
                    .map(this::toCustomFieldBean)
                    .collect(Collectors.toList());

        }

        /**
         * Takes the attachments stored against the test step entity with this id.
         */
        private List<MigrationAttachmentBean> buildAttachments(int stepId) {
            return provider.getAttachments(AttachmentEntityType.TEST_STEP, stepId).stream()
                    .map(this::toAttachmentBean)
                    .collect(Collectors.toList());
        }

        private MigrationTestRunStepCFBean toCustomFieldBean(CustomFieldValueBean fieldValue) {
            return fieldValue.getCustomField().getType().toTestRunStepCFBean(fieldTypeHelper, fieldValue);
        }

        /**
         * Evidence comes from attachments on the step result, which are separate from the step's
         * own attachments.
         */
        private List<MigrationTestRunStepEvidenceBean> buildStepEvidence(MigrationTestStepResult stepResult) {
            return provider.getAttachments(AttachmentEntityType.TEST_STEP_RESULT, stepResult.getId()).stream()
                    .map(this::toStepEvidence)
                    .collect(Collectors.toList());

        }

        private MigrationTestRunStepEvidenceBean toStepEvidence(AttachmentBean a) {
            return new MigrationTestRunStepEvidenceBean(
                    String.valueOf(a.getId()),
                    a.getFileName(),
                    String.valueOf(a.getNumericalFileSize()),
                    getAttachmentTimestamp(a)
            );
        }

        private MigrationAttachmentBean toAttachmentBean(AttachmentBean a) {
            return new MigrationAttachmentBean(String.valueOf(a.getId()), a.getFileName());
        }

        private List<MigrationTestRunResultBean> buildResults() {
            return provider.getResults(run.getId()).stream()
                    .map(this::toResultBean)
                    .collect(Collectors.toList());
        }

        /**
         * The three trailing lists are always empty. Status names are resolved by
         * `getTestRunStatusName`.
         */
        private MigrationTestRunResultBean toResultBean(MigrationTestRunResult r) {
            return new MigrationTestRunResultBean(
                    r.getStartedOn(),
                    String.valueOf(r.getFinishedOn()),
                    getTestRunStatusName(r.getStatusId()),
                    r.getExecutedBy(),
                    buildResultExamples(r),
                    Collections.emptyList(),
                    Collections.emptyList(),
                    Collections.emptyList()
            );
        }

        /**
         * Result examples with row index 0 are excluded, the same rule `buildExamples` applies.
         */
        private List<MigrationTestRunResultExampleBean> buildResultExamples(MigrationTestRunResult r) {
            return provider.getResultExamples(run.getId(), r.getId()).stream()
                    .filter(e -> e.getRowIndex() != 0)
                    .map(this::toResultExample).collect(Collectors.toList());
        }

        private MigrationTestRunResultExampleBean toResultExample(MigrationTestExampleResult e) {
            List<ExampleStepRecord> stepRecords = e.getStepRecords();
            return new MigrationTestRunResultExampleBean(
                    getTestRunStatusName(e.getStatusId()),
                    e.getName(),
                    e.getRowIndex(),
                    buildExampleHooks(stepRecords),
                    buildExampleBackgrounds(stepRecords),
                    buildExampleSteps(stepRecords)
            );
        }

        /**
         * Keeps only records whose type matches "scenario", ignoring case. Background and hook
         * records go to their own builders, and records of any other type are dropped. Embeddings
         * are loaded separately for each kept record.
         */
        private List<MigrationTestRunExampleStepBean> buildExampleSteps(List<ExampleStepRecord> stepRecords) {
            return stepRecords.stream().
                    filter(item ->
                            StringUtils.equalsIgnoreCase(item.getType(), CucumberReport.ElementType.scenario.name()))
                    .map(item ->
                            new MigrationTestRunExampleStepBean(
                                    buildExampleEmbeddings(item),
                                    item.getKeyword(),
                                    item.getName(),
                                    item.getLine(),
                                    getTestRunStatusName(item.getStatusId()),
                                    item.getDuration(),
                                    Collections.emptyList()
                            ))
                    .collect(Collectors.toList());
        }

        /**
         * Same selection as the step builder but for the "background" type. The bean carries no
         * trailing list.
         */
        private List<MigrationTestRunExampleBackgroundBean> buildExampleBackgrounds(List<ExampleStepRecord> stepRecords) {
            return stepRecords.stream().
                    filter(
                            item -> StringUtils.equalsIgnoreCase(item.getType(), CucumberReport.ElementType.background.name())
                    )
                    .map(item ->
                            new MigrationTestRunExampleBackgroundBean(
                                    buildExampleEmbeddings(item),
                                    item.getKeyword(),
                                    item.getName(),
                                    item.getLine(),
                                    getTestRunStatusName(item.getStatusId()),
                                    item.getDuration()
                            ))
                    .collect(Collectors.toList());
        }

        /**
         * Same selection for the "hook" type. The embeddings are passed last to this bean's
         * constructor.
         */
        private List<MigrationTestRunExampleHookBean> buildExampleHooks(List<ExampleStepRecord> stepRecords) {
            return stepRecords.stream().
                    filter(item ->
                            StringUtils.equalsIgnoreCase(item.getType(), CucumberReport.ElementType.hook.name()))
                    .map(item ->
                            new MigrationTestRunExampleHookBean(
                                    item.getKeyword(),
                                    item.getName(),
                                    item.getLine(),
                                    getTestRunStatusName(item.getStatusId()),
                                    item.getDuration(),
                                    buildExampleEmbeddings(item)
                            ))
                    .collect(Collectors.toList());
        }

        /**
         * Embeddings are the attachments stored against the example step record's id.
         */
        private List<MigrationTestRunExampleEmbeddingBean> buildExampleEmbeddings(ExampleStepRecord item) {
            return provider.getAttachments(AttachmentEntityType.TEST_EXAMPLE_STEP, item.getId()).stream()
                    .map(this::toExampleEmbedding)
                    .collect(Collectors.toList());
        }

        private MigrationTestRunExampleEmbeddingBean toExampleEmbedding(AttachmentBean a) {
            return new MigrationTestRunExampleEmbeddingBean(
                    a.getFileName(),
                    a.getMimeType(),
                    String.valueOf(a.getId())
            );
        }

        /**
         * Unknown status ids fall back to the number itself, so 42 becomes "42".
         */
        private String getTestRunStatusName(int statusId) {
            return testStatusManager.findTestRunStatus(statusId)
                    .map(TestRunStatus::getName)
                    .orElseGet(() -> String.valueOf(statusId));
        }

        private List<MigrationTestRunPreConditionBean> buildPreConditions() {
            return provider.getPreConditions(run.getId());
        }

        /**
         * Non-call runs take the fields configured for the project and test type, with default
         * values. Call runs take their stored values sorted by rank, or an empty list when none
         * exist. An `IllegalStateException` is logged and gives an empty list. Other exceptions
         * reach the retry loop in `exportTestRuns`.
         */
        private List<MigrationTestRunCFBean> buildCustomFields() {

            try {
                if (isNonCallRun()) {
                    return customFieldConfigurationService.getCustomFields(run.getProjectId(), run.getTestMemento().getTestTypeId()).stream()
                            .map(this::toCustomFieldCfBean)
                            .collect(Collectors.toList());
                } else {
                    return provider.findCustomFieldValues(run.getId())
                            .map(this::buildSortedCustomFields)
                            .orElseGet(Collections::emptyList);
                }
            } catch (IllegalStateException e) {
                logger.error("Test run with id {} failed processing custom fields", run.getId());
                return Collections.emptyList();
            }

        }

        private MigrationTestRunCFBean toCustomFieldCfBean(CustomFieldBean customField) {
            return customField.getType().toDefaultTestRunCFBean(fieldTypeHelper, customField);
        }

        /**
         * Sorted by rank in ascending order before conversion, so the output order follows rank
         * rather than storage order.
         */
        private List<MigrationTestRunCFBean> buildSortedCustomFields(FieldValuesBean fieldValues) {
            return fieldValues.getFields().stream()
                    .sorted(Comparator.comparing(f -> f.getCustomField().getRank()))
                    .map(this::toSortedCustomField)
                    .collect(Collectors.toList());
        }

        private MigrationTestRunCFBean toSortedCustomField(CustomFieldValueBean fieldValue) {
            return fieldValue.getCustomField().getType().toTestRunCFBean(fieldTypeHelper, fieldValue);
        }

        private List<MigrationTestRunExampleBean> buildExamples() {
            return provider.getExamples(run.getId()).stream()
                    .filter(e -> e.getRowIndex() != 0)
                    .map(this::toExample)
                    .collect(Collectors.toList());
        }

        private MigrationTestRunExampleBean toExample(MigrationTestExampleResult e) {
            return new MigrationTestRunExampleBean(getTestRunStatusName(e.getStatusId()), e.getName());
        }

        /**
         * Duplicate defect issue ids are removed, keeping the order in which they are first seen.
         */
        private List<String> getDistinctRefIds() {
            return provider.getDefects(run.getId()).stream()
                    .map(MigrationDefect::getIssueId)
                    .map(String::valueOf)
                    .distinct()
                    .collect(Collectors.toList());
        }

        /**
         * Returns the defect issue ids linked to one step result, without removing duplicates.
         */
        private List<String> getStepCallIds(MigrationTestStepResult stepResult) {
            return provider.getStepDefects(stepResult.getTestRunId(), stepResult.getId()).stream()
                    .map(MigrationDefect::getIssueId)
                    .map(String::valueOf)
                    .collect(Collectors.toList());

        }

        /**
         * Run-level evidence is the attachments stored against this run's id.
         */
        private List<MigrationEvidenceBean> buildEvidence() {
            return provider.getAttachments(AttachmentEntityType.TEST_RUN, run.getId()).stream()
                    .map(this::toEvidenceBean)
                    .collect(Collectors.toList());
        }

        private MigrationEvidenceBean toEvidenceBean(AttachmentBean a) {
            return new MigrationEvidenceBean(
                    String.valueOf(a.getId()),
                    a.getFileName(),
                    String.valueOf(a.getNumericalFileSize()),
                    getAttachmentTimestamp(a)
            );
        }

        /**
         * For each call-step memento that has a test call id, the parameters are stored under the
         * parent key, which is the key without its last segment. Only the first memento seen under
         * a parent fetches them. For example, "2.1" and "2.2" both give key "2". Parents whose
         * parameter list is empty are dropped from the result.
         */
        private Map<String, List<MigrationCallStepParameterBean>> buildCallStepParameters() {
            Map<String, List<MigrationCallStepParameterBean>> callParametersMap = new HashMap<>();

            callSteps.forEach((stepKey, stepMemento) -> {
                Long callTestId = stepMemento.getTestCallId();
                if (callTestId != null) {
                    String callStepKey = stripLastSegment(stepKey);
                    if (!callParametersMap.containsKey(callStepKey)) {
                        List<MigrationCallStepParameterBean> callStepParameters = testCallMementoManager.getTestCallParams(callTestId).stream()
                                .map(memento -> new MigrationCallStepParameterBean(memento.getName(), memento.getValue()))
                                .collect(Collectors.toList());

                        callParametersMap.put(
                                callStepKey,
                                callStepParameters
                        );
                    }
                }
            });

            return callParametersMap
                    .entrySet()
                    .stream()
                    .filter(e -> CollectionUtils.isNotEmpty(e.getValue()))
                    .collect(Collectors.toMap(Map.Entry::getKey, Map.Entry::getValue));
        }

        /**
         * Removes everything from the last dot onward, so "3.2.1" becomes "3.2". A key without a
         * dot comes back unchanged.
         */
        private String stripLastSegment(String key) {
            int lastDotIndex = key.lastIndexOf(".");
            return lastDotIndex != -1 ? key.substring(0, lastDotIndex) : key;
        }

        /**
         * Reads the `steps` loaded from the expanded test and finds the called-step datasets for
         * its call ids. Each dataset's parameters are attached to every full step key that
         * references the call, not the parent key. Unlike `buildCallStepParameters`, empty
         * parameter lists are kept.
         */
        private Map<String, List<MigrationCallStepParameterBean>> buildCalledStepParameters() {
            HashMap<String, List<MigrationCallStepParameterBean>> parameters = new HashMap<>();
            final Set<Long> callIds = collectTestCallIds(steps);
            datasetDao.findByEntityIds(callIds, DatasetEntityType.CALLED_STEP).forEach(calledStep -> {
                ArrayList<MigrationCallStepParameterBean> stepParams = new ArrayList<>();
                datasetManager.findDataset(calledStep).ifPresent(dataset -> {
                    dataset.getEntries().forEach((DatasetEntry datasetEntry) -> {
                        // Only the first value of each entry is used, read as a string value.
                        stepParams.add(new MigrationCallStepParameterBean(datasetEntry.getParameter().getName(), ((DatasetStringValue) datasetEntry.getValues().get(0)).getValue()));
                    });
                });
                List<String> stepKeys = findStepKeysByCallId(steps, calledStep.getEntityId());
                // Each key gets its own copy of the list, and a key already present keeps its
                // first list.
                stepKeys.forEach(stepKey -> parameters.computeIfAbsent(stepKey, key -> new ArrayList<>(stepParams)));
            });
            return parameters;
        }
    }

}
