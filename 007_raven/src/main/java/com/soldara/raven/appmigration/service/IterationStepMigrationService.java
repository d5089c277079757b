/*
 * Exports one record for each step of each data-set iteration of every test run that has a test
 * issue, per project, as part of a cloud migration. migrate builds one ProjectSet over all
 * projects and runs an IterationStepExporter for each project. The exporter turns run ids into
 * runs and resolves each run's ordered step map once. It fans that map out across the run's
 * iterations and then across its steps, and writes each resulting bean through a MigrationWriter.
 * Results, defects and evidence are looked up by memento, run and iteration id, and steps without
 * a memento get empty values.
 */
package com.soldara.raven.appmigration.service;

import com.atlassian.jira.project.Project;
import com.soldara.raven.appmigration.ManifestSession;
import com.soldara.raven.appmigration.ProjectExportContext;
import com.soldara.raven.appmigration.ProjectSet;
import com.soldara.raven.appmigration.export.ManifestStorage;
import com.soldara.raven.appmigration.export.MementoGrouper;
import com.soldara.raven.appmigration.export.MigrationWriter;
import com.soldara.raven.appmigration.model.ExportType;
import com.soldara.raven.appmigration.model.MigrationDataType;
import com.soldara.raven.appmigration.beans.testrun.MigrationEvidenceBean;
import com.soldara.raven.appmigration.beans.testrun.iteration.IterationStepBean;
import com.soldara.raven.appmigration.beans.testrun.iteration.StepBean;
import com.soldara.raven.attachment.AttachmentEntityType;
import com.soldara.raven.dao.TestStepDAO;
import com.soldara.raven.model.Attachment;
import com.soldara.raven.model.TestRun;
import com.soldara.raven.model.TestRunDefect;
import com.soldara.raven.model.TestStepMemento;
import com.soldara.raven.model.TestStepResult;
import com.soldara.raven.model.parameterizedtests.TestRunIteration;
import com.soldara.raven.parameterizedtest.status.StepStatusMapper;
import com.soldara.raven.parameterizedtest.dataset.manager.DatasetMementoManager;
import com.soldara.raven.repository.TestStepResultRepository;
import com.soldara.raven.rest.api.attachment.beans.AttachmentBeanFactory;
import com.soldara.raven.service.CloudMigrationService;
import com.soldara.raven.service.DefectManager;
import com.soldara.raven.service.RavenAttachmentService;
import com.soldara.raven.service.TestRunManager;
import com.soldara.raven.service.modulartests.TestCallMementoManager;
import com.soldara.raven.statuses.TestStatusManager;
import com.soldara.raven.statuses.steps.NativeTestStepStatus;
import com.soldara.raven.statuses.steps.TestStepStatus;
import com.soldara.raven.statuses.steps.TestStepStatusManager;
import com.soldara.raven.util.XrayCloudMigrationUtil;

import java.io.IOException;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.IntStream;
import java.util.stream.Stream;

import org.apache.commons.collections.CollectionUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class IterationStepMigrationService implements CloudMigrationService {

    private static final Logger LOGGER = LoggerFactory.getLogger(IterationStepMigrationService.class);

    private final DatasetMementoManager datasetMementoManager;
    private final TestRunManager testRunManager;
    private final TestStatusManager testStatusManager;
    private final TestStepResultRepository testStepResultRepository;
    private final TestStepDAO testStepDAO;
    private final TestStepStatusManager testStepStatusManager;
    private final TestCallMementoManager testCallMementoManager;
    private final DefectManager defectManager;
    private final RavenAttachmentService attachmentService;
    private final AttachmentBeanFactory attachmentBeanFactory;

    public IterationStepMigrationService(DatasetMementoManager datasetMementoManager,
                                         TestRunManager testRunManager,
                                         TestStatusManager testStatusManager,
                                         TestStepResultRepository testStepResultRepository,
                                         TestStepDAO testStepDAO,
                                         TestStepStatusManager testStepStatusManager,
                                         DefectManager defectManager,
                                         RavenAttachmentService attachmentService, AttachmentBeanFactory attachmentBeanFactory,
                                         TestCallMementoManager testCallMementoManager) {
        this.datasetMementoManager = datasetMementoManager;
        this.testRunManager = testRunManager;
        this.testStatusManager = testStatusManager;
        this.testStepResultRepository = testStepResultRepository;
        this.testStepDAO = testStepDAO;
        this.testStepStatusManager = testStepStatusManager;
        this.defectManager = defectManager;
        this.attachmentService = attachmentService;
        this.attachmentBeanFactory = attachmentBeanFactory;
        this.testCallMementoManager = testCallMementoManager;
    }

    /**
     * Projects are exported one after another on the calling thread. The same runResolver is
     * handed to every exporter, so each project's run ids come from one set built over all
     * selected projects. The TEST_RUN_ITERATION_STEPS manifest entry is exported unconditionally
     * after the loop, even when no project produced a row.
     */
    @Override
    public void migrate(ManifestStorage manifestStorage, String exportId, ManifestSession manifestSession, Set<Project> projects) {
        LOGGER.warn("Starting Iteration Steps migration {}", exportId);
        long startTime = System.currentTimeMillis();
        ProjectSet runResolver = ProjectSet.of(projects);
        projects.stream()
                .map(project -> new ProjectExportContext(project, exportId, manifestStorage, manifestSession))
                .map(projectExportContext -> new IterationStepExporter(projectExportContext, runResolver))
                .forEach(IterationStepExporter::exportSteps);

        long totalTime = System.currentTimeMillis() - startTime;
        String formattedTime = XrayCloudMigrationUtil.formatElapsedTime(totalTime);
        XrayCloudMigrationUtil.exportServiceManifest(manifestSession, ExportType.TEST_RUN_ITERATION_STEPS, manifestStorage);
        LOGGER.warn("Finished Iteration Steps migration {} Took: {}", exportId, formattedTime);
    }

    /**
     * A new exporter is created for each project, so its failure counter is never shared between
     * projects.
     */
    class IterationStepExporter {

        private final ProjectExportContext exportContext;
        private final ProjectSet runResolver;
        /**
         * Counts IOException failures across the nested retry calls of exportSteps; the finally
         * block puts it back to zero as each call returns.
         */
        private int failureCount = 0;

        IterationStepExporter(ProjectExportContext exportContext, ProjectSet runResolver) {
            this.exportContext = exportContext;
            this.runResolver = runResolver;
        }

        // On a write failure the export is retried until the failure limit is reached.
        public void exportSteps() {
            // Runs are skipped when the id is null, when no run is found for it, or when the run
            // has no test issue id. Math.toIntExact throws ArithmeticException for an id outside
            // the int range, and that exception is not caught here. Each retry opens a fresh
            // MigrationWriter and exports every run of the project again from the start.
            Set<Long> runIds = runResolver.getTestRunIds(exportContext.getProject());
            try (MigrationWriter writer = new MigrationWriter(MigrationDataType.ITERATION_STEPS, exportContext)) {
                runIds.stream()
                        .filter(Objects::nonNull)
                        .map(Math::toIntExact)
                        .map(testRunManager::getTestRunById)
                        .filter(Objects::nonNull)
                        .filter(testRun -> testRun.getTestIssueId() != null)
                        .map(this::toRunSteps)
                        .flatMap(this::expandIterations)
                        .flatMap(this::expandSteps)
                        .map(this::toStepBean)
                        .forEach(writer::write);
            } catch (IOException e) {
                // The count survives recursion because the nested call increments it before any
                // finally block runs. The first, second and third failures give counts 1, 2 and 3,
                // and at 3 the method stops, so there are at most three attempts.
                failureCount++;
                if (shouldGiveUp()) {
                    LOGGER.error("Error migrating iteration steps", e);
                    return;
                }
                LOGGER.error("Error exporting iteration steps, failed {} times", failureCount, e);
                exportSteps();
            } finally {
                failureCount = 0;
            }
        }

        private boolean shouldGiveUp() {
            // Gives up once three failures have been counted: with failureCount 3 this returns
            // true, with 2 it returns false and another attempt follows.
            return 3 <= failureCount;
        }

        /**
         * Every iteration of the run becomes one context that shares the same step map. A run with
         * 2 iterations and 5 steps therefore yields 10 entries, and a run with no iterations
         * yields none.
         */
        private Stream<IterationContext> expandIterations(RunSteps runSteps) {
            return datasetMementoManager.getIterations(runSteps.testRun.getID()).stream()
                    .map(iteration -> new IterationContext(runSteps.testRun, runSteps.steps, iteration));
        }

        /**
         * The step map is built once per run, before the fan-out by iteration, so the DAO and
         * memento queries are not repeated for each iteration.
         */
        private RunSteps toRunSteps(TestRun testRun) {
            LinkedHashMap<String, StepRef> steps = stepsForRun(testRun);
            return new RunSteps(testRun, steps);
        }

        /**
         * The map key travels into the StepBean unchanged, while the value supplies the test step
         * id and the memento id used for the result lookups.
         */
        private Stream<IterationStepEntry> expandSteps(IterationContext iterationContext) {
            return iterationContext.steps.entrySet().stream()
                    .map(entry -> new IterationStepEntry(iterationContext.testRun, entry.getValue(), iterationContext.iteration, entry.getKey()));
        }

        /**
         * A run without a test memento takes its steps from the test's stored step ids for its
         * version; any other run takes them from its step mementos.
         */
        private LinkedHashMap<String, StepRef> stepsForRun(TestRun testRun) {
            if (testRun.getTestMemento() == null) {
                return stepsForLegacyRun(testRun);
            } else {
                return stepsForMementoRun(testRun);
            }
        }

        /**
         * Keys are one-based positions written as strings: step ids [40, 41, 42] become "1"→40,
         * "2"→41 and "3"→42. Every ref has a null memento id, so comment, actual result, defects
         * and evidence come back empty, and the status comes from the iteration. A version that
         * fails with IllegalStateException gives an empty map, so the run exports no rows.
         */
        private LinkedHashMap<String, StepRef> stepsForLegacyRun(TestRun testRun) {
            int ver = -1;
            try {
                ver = testRunManager.requireTestVersionId(testRun);
            } catch (IllegalStateException ex) {
                LOGGER.error("Test run with id {} has invalid version", testRun.getID());
                return new LinkedHashMap<>();

            }
            List<Integer> ids = testStepDAO.getStepIds(testRun.getTestIssueId(), ver);
            return IntStream.range(0, ids.size()).boxed()
                    .collect(Collectors.toMap(o -> String.valueOf(o + 1),
                            v -> plainRef(ids.get(v)),
                            (e1, e2) -> e2,
                            LinkedHashMap::new));
        }

        /**
         * Four of the helpers called here each run their own findStepResult query with the same
         * memento, run and iteration ids. The step map key is passed as the StepBean's last
         * argument.
         */
        private IterationStepBean toStepBean(IterationStepEntry entry) {
            return new IterationStepBean(String.valueOf(entry.iteration.getID()),
                    new StepBean(entry.stepRef.testStepId,
                            statusOf(entry),
                            defectIdsOf(entry),
                            actualResultOf(entry),
                            commentOf(entry),
                            evidenceOf(entry),
                            entry.key),
                    String.valueOf(entry.testRun.getTestExecIssue()),
                    String.valueOf(entry.testRun.getTestIssueId()),
                    String.valueOf(entry.testRun.getID()));
        }

        /**
         * Evidence is only gathered for a step that has a memento and a stored result for this run
         * and iteration; in every other case the list is empty.
         */
        private List<MigrationEvidenceBean> evidenceOf(IterationStepEntry entry) {
            if (entry.stepRef.mementoId == null) {
                return Collections.emptyList();
            }
            Optional<TestStepResult> optionalTestStepResult = testStepResultRepository.findStepResult(entry.stepRef.mementoId,
                    entry.testRun.getID(),
                    entry.iteration.getID());
            return optionalTestStepResult.map(this::attachmentEvidence)
                    .orElse(Collections.emptyList());
        }

        /**
         * Fetches the attachments stored against the result's id under the TEST_STEP_RESULT entity
         * type. Any attachment the bean factory cannot convert is dropped instead of failing the
         * step.
         */
        private List<MigrationEvidenceBean> attachmentEvidence(TestStepResult testStepResult) {
            List<Attachment> attachments = attachmentService.getAttachments(testStepResult.getID(), AttachmentEntityType.TEST_STEP_RESULT);
            return attachments.stream()
                    .map(this::toEvidence)
                    .filter(Optional::isPresent)
                    .map(Optional::get)
                    .collect(Collectors.toList());
        }

        /**
         * Id, file size and creation time are all written as strings, the time as epoch
         * milliseconds taken from Date.getTime.
         */
        private Optional<MigrationEvidenceBean> toEvidence(Attachment attachment) {
            return attachmentBeanFactory.toBean(attachment)
                    .map(attachmentBean -> new MigrationEvidenceBean(
                            String.valueOf(attachmentBean.getId()),
                            attachmentBean.getFileName(),
                            String.valueOf(attachmentBean.getNumericalFileSize()),
                            String.valueOf(attachmentBean.getCreatedDate().getTime())));
        }

        /**
         * Returns "" rather than null when there is no memento or no stored result. A result whose
         * comment is null also gives "", because Optional.map turns a null mapping into an empty
         * Optional.
         */
        private String commentOf(IterationStepEntry entry) {
            if (entry.stepRef.mementoId == null) {
                return "";
            }
            Optional<TestStepResult> optionalTestStepResult = testStepResultRepository.findStepResult(entry.stepRef.mementoId,
                    entry.testRun.getID(),
                    entry.iteration.getID());
            return optionalTestStepResult.map(TestStepResult::getComment)
                    .orElse("");
        }

        /**
         * Follows the same rules as commentOf: no memento, no result or a null actual result all
         * give "".
         */
        private String actualResultOf(IterationStepEntry entry) {
            if (entry.stepRef.mementoId == null) {
                return "";
            }
            Optional<TestStepResult> optionalTestStepResult = testStepResultRepository.findStepResult(entry.stepRef.mementoId,
                    entry.testRun.getID(),
                    entry.iteration.getID());
            return optionalTestStepResult.map(TestStepResult::getActualResult)
                    .orElse("");
        }


        /**
         * Keeps only the defect issue ids that getUnarchivedIssues returns, as strings in a Set so
         * duplicates collapse. The set is empty when there is no memento, no stored result or no
         * step defects.
         */
        private Set<String> defectIdsOf(IterationStepEntry entry) {
            if (entry.stepRef.mementoId == null) {
                return Collections.emptySet();
            }

            Optional<TestStepResult> optionalTestStepResult = testStepResultRepository.findStepResult(entry.stepRef.mementoId,
                    entry.testRun.getID(),
                    entry.iteration.getID());
            List<TestRunDefect> unarchivedTestRunDefects = optionalTestStepResult.map(defectManager::getStepDefectsList).orElseGet(Collections::emptyList);


            if (CollectionUtils.isEmpty(unarchivedTestRunDefects)) {
                return Collections.emptySet();
            }
            Set<Long> unarchivedIssueIds = XrayCloudMigrationUtil.getUnarchivedIssues(unarchivedTestRunDefects.stream()
                    .map(TestRunDefect::getDefectIssue)
                    .collect(Collectors.toSet()));

            return unarchivedIssueIds.stream().map(String::valueOf).collect(Collectors.toSet());

        }

        /**
         * Takes the name of the step status stored on the result. Without a memento or a stored
         * result, the status is derived from the iteration instead.
         */
        private String statusOf(IterationStepEntry entry) {
            if (entry.stepRef.mementoId == null) {
                return defaultStatusOf(entry);
            }

            Optional<TestStepResult> optionalTestStepResult = testStepResultRepository.findStepResult(entry.stepRef.mementoId,
                    entry.testRun.getID(),
                    entry.iteration.getID());
            return optionalTestStepResult.map(TestStepResult::getStatus)
                    .map(this::statusName)
                    .orElseGet(() -> defaultStatusOf(entry));

        }

        private String defaultStatusOf(IterationStepEntry entry) {
            return testStatusManager.findTestRunStatus(entry.iteration.getStatus())
                    .map(StepStatusMapper::toStepStatus)
                    .map(TestStepStatus::getName)
                    .orElse(NativeTestStepStatus.TODO.getName());
        }

        private String statusName(int statusId) {
            return testStepStatusManager.findStatus(statusId)
                    .map(TestStepStatus::getName)
                    .orElse(NativeTestStepStatus.TODO.getName());
        }

        private StepRef plainRef(Integer testStepId) {
            return new StepRef(testStepId, null);
        }

        /**
         * Groups the run's step mementos with MementoGrouper and copies the groups into a
         * LinkedHashMap, so the grouper's iteration order is kept as the step order. Each group
         * key maps to a ref built from the memento the grouper picked.
         */
        private LinkedHashMap<String, StepRef> stepsForMementoRun(TestRun testRun) {
            List<TestStepMemento> mementos = testStepResultRepository.getStepMementos(testRun.getID());
            return new MementoGrouper(testCallMementoManager).group(mementos).entrySet().stream()
                    .collect(Collectors.toMap(Map.Entry::getKey,
                            v -> mementoRef(v.getValue()),
                            (e1, e2) -> e2,
                            LinkedHashMap::new));
        }

        /**
         * Carries a non-null memento id, which is what lets the result, defect and evidence
         * lookups run for this step.
         */
        private StepRef mementoRef(TestStepMemento memento) {
            return new StepRef(memento.getTestStep().getID(), memento.getID());
        }

        /**
         * Pairs a test step id with an optional memento id. A null memento id marks a step from a
         * legacy run, which has no stored per-iteration result.
         */
        class StepRef {

            private final Integer testStepId;
            private final Integer mementoId;

            public StepRef(Integer testStepId, Integer mementoId) {
                this.testStepId = testStepId;
                this.mementoId = mementoId;
            }
        }

        /**
         * A run together with its resolved step map, shared by every iteration of that run.
         */
        class RunSteps {

            private final TestRun testRun;
            private final LinkedHashMap<String, StepRef> steps;

            RunSteps(TestRun testRun, LinkedHashMap<String, StepRef> steps) {
                this.testRun = testRun;
                this.steps = steps;
            }
        }

        class IterationContext {

            private final TestRun testRun;
            private final LinkedHashMap<String, StepRef> steps;
            private final TestRunIteration iteration;

            IterationContext(TestRun testRun, LinkedHashMap<String, StepRef> steps, TestRunIteration iteration) {
                this.testRun = testRun;
                this.steps = steps;
                this.iteration = iteration;
            }
        }

        /**
         * One output row: a single step of a single iteration of a run, plus the step map key it
         * was stored under.
         */
        class IterationStepEntry {

            private final TestRun testRun;
            private final StepRef stepRef;
            private final String key;
            private final TestRunIteration iteration;

            IterationStepEntry(TestRun testRun, StepRef stepRef, TestRunIteration iteration, String key) {
                this.testRun = testRun;
                this.stepRef = stepRef;
                this.iteration = iteration;
                this.key = key;
            }
        }

    }
}
