/*
 * Exports parameterized test run iterations project by project. Each project gets an export
 * context and a MigrationWriter, and one bean is written for each iteration of each of that
 * project's test runs. The test run ids come from a ProjectSet built once from all projects, and
 * the iterations and their parameters come from datasetMementoManager. Each bean combines the
 * iteration, its parameters, its resolved status name, the run's issue ids and a step count. An
 * IOException restarts the project's whole export, and after three failed attempts a major error
 * is reported. The service manifest is exported only after every project has been processed.
 */
package com.soldara.raven.appmigration.service;

import com.atlassian.jira.project.Project;
import com.soldara.raven.appmigration.ManifestSession;
import com.soldara.raven.appmigration.ProjectExportContext;
import com.soldara.raven.appmigration.ProjectSet;
import com.soldara.raven.appmigration.export.ManifestStorage;
import com.soldara.raven.appmigration.export.MigrationWriter;
import com.soldara.raven.appmigration.model.ExportType;
import com.soldara.raven.appmigration.model.MigrationDataType;
import com.soldara.raven.appmigration.model.ReportSeverity;
import com.soldara.raven.appmigration.beans.testrun.iteration.IterationParameterBean;
import com.soldara.raven.appmigration.beans.testrun.iteration.TestRunIterationBean;
import com.soldara.raven.model.TestRun;
import com.soldara.raven.model.parameterizedtests.TestRunIteration;
import com.soldara.raven.parameterizedtest.dataset.bean.DatasetParameter;
import com.soldara.raven.parameterizedtest.dataset.manager.DatasetMementoManager;
import com.soldara.raven.repository.TestStepRepository;
import com.soldara.raven.service.CloudMigrationService;
import com.soldara.raven.service.MementoManager;
import com.soldara.raven.service.TestRunManager;
import com.soldara.raven.statuses.NativeTestRunStatus;
import com.soldara.raven.statuses.TestRunStatus;
import com.soldara.raven.statuses.TestStatusManager;
import com.soldara.raven.util.XrayCloudMigrationUtil;

import java.io.IOException;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.apache.commons.lang3.tuple.Pair;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class TestRunIterationMigrationService implements CloudMigrationService {
    private static final Logger log = LoggerFactory.getLogger(TestRunIterationMigrationService.class);
    private final DatasetMementoManager datasetMementoManager;
    private final TestRunManager testRunManager;
    private final MementoManager mementoManager;
    private final TestStepRepository testStepRepository;
    private final TestStatusManager testStatusManager;

    public TestRunIterationMigrationService(final DatasetMementoManager datasetMementoManager,
                                            final TestRunManager testRunManager,
                                            final MementoManager mementoManager,
                                            final TestStepRepository testStepRepository,
                                            TestStatusManager testStatusManager) {
        this.datasetMementoManager = datasetMementoManager;
        this.testRunManager = testRunManager;
        this.mementoManager = mementoManager;
        this.testStepRepository = testStepRepository;
        this.testStatusManager = testStatusManager;
    }

    @Override
    public void migrate(final ManifestStorage manifestStorage, final String migrationId,
                        final ManifestSession manifestSession, Set<Project> projects) {

        log.warn("Starting Test Run Iterations migration {}", migrationId);

        long start = System.currentTimeMillis();
        // Built once and shared by every project's migration as the source of test run ids.
        ProjectSet projectSet = ProjectSet.of(projects);
        // Projects run one after another. An IOException is handled inside migrateWithRetry, so it
        // does not stop the remaining projects, but any other exception ends the loop.
        projects.stream()
                .map(project -> new ProjectExportContext(project, migrationId, manifestStorage, manifestSession))
                .map(context -> new IterationMigration(context, projectSet))
                .forEach(IterationMigration::migrateWithRetry);

        String timeTaken = XrayCloudMigrationUtil.formatElapsedTime(System.currentTimeMillis() - start);
        XrayCloudMigrationUtil.exportServiceManifest(manifestSession, ExportType.TEST_RUN_ITERATIONS, manifestStorage);
        log.warn("Finished Test Run Iterations migration {}  Took: {}", migrationId, timeTaken);
    }

    /**
     * One instance per project, so each project has its own retry counter.
     */
    class IterationMigration {
        private final ProjectExportContext projectMigration;
        private final ProjectSet idSource;
        private int retryCount = 0;

        IterationMigration(final ProjectExportContext projectMigration,
                           final ProjectSet idSource) {
            this.projectMigration = projectMigration;
            this.idSource = idSource;
        }

        public void migrateWithRetry() {
            // The set holds test run ids for this project, despite the variable's name.
            Set<Long> projects = idSource.getTestRunIds(projectMigration.getProject());
            // Try-with-resources closes the writer before the catch block runs, so each retry
            // opens a fresh writer. An IOException thrown while closing also ends up in the catch.
            try (MigrationWriter migrationWriter
                         = new MigrationWriter(MigrationDataType.ITERATIONS, projectMigration)) {
                // Null ids are skipped, and an id beyond int range makes toIntExact throw
                // ArithmeticException, which the catch does not handle.
                projects.stream()
                        .filter(Objects::nonNull)
                        .map(Math::toIntExact)
                        .map(id -> Pair.of(id, datasetMementoManager.getIterations(id)))
                        .flatMap(this::expandIterations)
                        .map(pair -> Pair.of(testRunManager.getTestRunById(pair.getLeft()), pair.getRight()))
                        .filter(pair -> pair.getLeft().getTestIssueId() != null)
                        .map(pair -> toIterationBean(pair.getLeft(), pair.getRight()))
                        .forEach(migrationWriter::write);
            } catch (IOException e) {
                // The counter keeps rising across nested retries because each outer finally runs
                // only after its retry returns. Three failures in a row give counts 1, 2 and 3,
                // and only the third reports the error.
                retryCount++;
                log.error("Error migrating test run iterations, failed {} times", retryCount, e);
                if (isRetryLimitReached()) {
                    log.error("Error migrating test run iterations, unable to complete");
                    projectMigration.reportError(MigrationDataType.ITERATIONS.getKey(), "Error migrating test run iterations",
                            ReportSeverity.MAJOR);
                } else {
                    this.migrateWithRetry();
                }
            } finally {
                // Resets the counter after the attempt chain, so a later call starts from zero.
                retryCount = 0;
            }
        }

        private boolean isRetryLimitReached() {
            // Allows three attempts in total, the first plus two retries.
            return 3 <= retryCount;
        }

        private Stream<Pair<Integer, TestRunIteration>> expandIterations(Pair<Integer, List<TestRunIteration>> pair) {
            return pair.getRight().stream()
                    .map(iteration -> Pair.of(pair.getLeft(), iteration));
        }

        private TestRunIterationBean toIterationBean(TestRun testRun,
                                                     TestRunIteration testRunIteration) {
            final List<DatasetParameter> parameters = datasetMementoManager.getIterationParameters(testRunIteration.getID());
            Optional<TestRunStatus> testRunStatus = testStatusManager.findTestRunStatus(testRunIteration.getStatus());
            // An unknown status is only logged. The bean is still built with a null status name.
            if (!testRunStatus.isPresent()) {
                log.error("Test run with id {} has invalid status", testRun.getID());
            }
            return new TestRunIterationBean(
                    String.valueOf(testRunIteration.getID()),
                    testRunIteration.getRank(),
                    String.valueOf(testRunIteration.getTestRunId()),
                    NativeTestRunStatus.TODO.getName(),
                    resolveIterationCount(testRun),
                    toParameterBeans(parameters),
                    testRunStatus.map(TestRunStatus::getName).orElse(null),
                    String.valueOf(testRun.getTestExecIssue()),
                    String.valueOf(testRun.getTestIssueId()));
        }

        private List<IterationParameterBean> toParameterBeans(final List<DatasetParameter> parameters) {
            return parameters.stream()
                    .map(this::toParameterBean)
                    .collect(Collectors.toList());
        }

        private IterationParameterBean toParameterBean(final DatasetParameter parameter) {
            return new IterationParameterBean(parameter.getName(),
                    parameter.getValue());
        }

        private int resolveIterationCount(final TestRun testRun) {

            // Unboxing cannot meet null here, because runs without a test issue id were filtered
            // out in migrateWithRetry.
            final long testIssueId = testRun.getTestIssueId();

            // The step memento count is used first, and the step repository is consulted only when
            // the fallback conditions hold.
            int iterationCount = mementoManager.countStepMementos(testRun);

            // With 0 mementos, no test memento and version id 7, the count becomes the number of
            // steps of the test issue at version 7.
            if (needsIterationLookup(iterationCount, testRun)) {

                // This placeholder is either overwritten by requireTestVersionId or the method
                // returns 0 before it is used.
                int testVersion = -1;

                try {
                    testVersion = testRunManager.requireTestVersionId(testRun);
                } catch (IllegalStateException e) {
                    log.error("Test run with id {} has invalid version", testRun.getID());
                    // A run whose version cannot be resolved gets an iteration count of 0 instead
                    // of failing the export.
                    return 0;
                }

                // toIntExact throws ArithmeticException if the step count exceeds int range.
                iterationCount = Math.toIntExact(testStepRepository.countSteps(testIssueId, testVersion));
            }

            return iterationCount;
        }

        private boolean needsIterationLookup(final int iterationCount, final TestRun testRun) {
            // The checks short-circuit in order, so the memento and version checks run only when
            // no step mementos were counted.
            return iterationCount <= 0 && hasNoMemento(testRun) && isSupportedVersion(testRun);
        }

        private boolean hasNoMemento(final TestRun testRun) {
            return testRun.getTestMemento() == null;
        }

        private boolean isSupportedVersion(final TestRun testRun) {
            // A run made before test versions existed names no version to read the steps from.
            return testRun.getTestVersionId() != null;
        }
    }
}
