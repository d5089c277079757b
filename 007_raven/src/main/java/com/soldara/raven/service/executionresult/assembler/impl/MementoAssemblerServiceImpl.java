/*
 * Copies the statuses, comments, actual results, evidence and defects from an imported TestRunBean
 * onto the stored records of a TestRun. It returns TestRunActivityItemBean entries that describe
 * each change for the run's activity history. Step results are paired with incoming step beans by
 * position, either directly or per dataset iteration matched on iteration rank. Context results
 * become new TestRunResult rows, and example statuses overwrite existing TestExampleResult rows.
 * Labels combine localized text from the I18nHelper with 1-based counters. Count mismatches and
 * missing data are reported into the caller's WarningCollection rather than thrown.
 */
package com.soldara.raven.service.executionresult.assembler.impl;

import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.issue.IssueManager;
import com.atlassian.jira.util.ErrorCollection;
import com.atlassian.jira.util.I18nHelper;
import com.atlassian.jira.util.WarningCollection;
import com.soldara.raven.attachment.AttachmentEntityType;
import com.soldara.raven.beans.ServiceResultBean;
import com.soldara.raven.beans.TestRunActivityItemBean;
import com.soldara.raven.beans.execution.ContextResultBean;
import com.soldara.raven.beans.execution.EvidenceBean;
import com.soldara.raven.beans.execution.IterationBean;
import com.soldara.raven.beans.execution.TestRunBean;
import com.soldara.raven.beans.execution.TestStepResultBean;
import com.soldara.raven.model.Attachment;
import com.soldara.raven.model.TestExampleResult;
import com.soldara.raven.model.TestRun;
import com.soldara.raven.model.TestRunResult;
import com.soldara.raven.model.TestStepResult;
import com.soldara.raven.model.customfields.CustomFieldConstants;
import com.soldara.raven.model.parameterizedtests.TestRunIteration;
import com.soldara.raven.parameterizedtest.dataset.service.DatasetMementoService;
import com.soldara.raven.repository.TestExampleResultRepository;
import com.soldara.raven.repository.TestRunResultRepository;
import com.soldara.raven.repository.TestStepResultRepository;
import com.soldara.raven.service.DefectManager;
import com.soldara.raven.service.RavenAttachmentService;
import com.soldara.raven.service.RavenIssueTypeService;
import com.soldara.raven.service.TestRunManager;
import com.soldara.raven.service.TestRunService;
import com.soldara.raven.service.TestStepResultService;
import com.soldara.raven.service.executionresult.assembler.MementoAssemblerService;
import com.soldara.raven.statuses.NativeTestRunStatus;
import com.soldara.raven.statuses.TestRunStatus;
import com.soldara.raven.statuses.TestStatusManager;
import com.soldara.raven.statuses.steps.TestStepStatusManager;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang3.tuple.Pair;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * All collaborators arrive through the constructor and are held in final fields, so the class
 * itself keeps no mutable state between calls.
 */
public class MementoAssemblerServiceImpl implements MementoAssemblerService {
    private static final Logger logger = LoggerFactory.getLogger(MementoAssemblerServiceImpl.class);
    private static final int initialRank = 1;

    private final TestStatusManager testStatusManager;
    private final TestStepStatusManager testStepStatusManager;
    private final I18nHelper i18nHelper;
    private final TestRunManager testRunManager;
    private final TestRunService testRunService;
    private final TestStepResultService testStepResultService;
    private final DefectManager defectManager;
    private final TestRunResultRepository testRunResultRepository;
    private final TestStepResultRepository testStepResultRepository;
    private final TestExampleResultRepository testExampleResultRepository;
    private final RavenAttachmentService ravenAttachmentService;
    private final IssueManager issueManager;
    private final RavenIssueTypeService ravenIssueTypeService;
    private final DatasetMementoService datasetMementoService;

    public MementoAssemblerServiceImpl(final TestStatusManager testStatusManager, final TestStepStatusManager testStepStatusManager,
                                       final I18nHelper i18nHelper, final TestRunManager testRunManager,
                                       final TestRunService testRunService, final TestStepResultService testStepResultService,
                                       final DefectManager defectManager,
                                       final TestRunResultRepository testRunResultRepository, final TestStepResultRepository testStepResultRepository,
                                       final TestExampleResultRepository testExampleResultRepository, final RavenAttachmentService ravenAttachmentService,
                                       final IssueManager issueManager, final RavenIssueTypeService ravenIssueTypeService,
                                       final DatasetMementoService datasetMementoService) {
        this.testStatusManager = testStatusManager;
        this.testStepStatusManager = testStepStatusManager;
        this.i18nHelper = i18nHelper;
        this.testRunManager = testRunManager;
        this.testRunService = testRunService;
        this.testStepResultService = testStepResultService;
        this.defectManager = defectManager;
        this.testRunResultRepository = testRunResultRepository;
        this.testStepResultRepository = testStepResultRepository;
        this.testExampleResultRepository = testExampleResultRepository;
        this.ravenAttachmentService = ravenAttachmentService;
        this.issueManager = issueManager;
        this.ravenIssueTypeService = ravenIssueTypeService;
        this.datasetMementoService = datasetMementoService;
    }

    /**
     * Takes one of two paths. A run with no dataset iterations pairs its step results directly
     * with the bean's top-level steps. Otherwise each bean iteration is matched to the stored step
     * results of the iteration with the same rank.
     */
    @Override
    public List<TestRunActivityItemBean> assembleIterations(final TestRunBean testRunBean, final Issue testIssue, final TestRun testRun, final WarningCollection warningCollection) {
        final List<TestRunActivityItemBean> testRunActivityItemBeans;
        final ServiceResultBean result = this.datasetMementoService.getTestRunIterations(testRun);

        // A failed iteration lookup is only logged: the caller gets no activity items and no
        // warning is added.
        if (result.hasErrors()) {
            logger.error("Error getting test run iterations: {}.", result.getErrorMessages());
            return Collections.emptyList();
        }
        // Unchecked cast; it relies on the dataset service putting a List<TestRunIteration> into
        // the result.
        final List<TestRunIteration> iterations = (List<TestRunIteration>) result.getResult();
        if (iterations.isEmpty()) {
            // The counter is null here, so step labels carry no iteration prefix.
            testRunActivityItemBeans = assembleSteps(testIssue, null, this.testStepResultService.findByRunStatus(testRun), testRunBean.getSteps(), warningCollection);
        } else {
            final Map<Integer, List<TestStepResult>> testRunStepsPerIteration = iterations.stream()
                    .map(iteration -> this.testStepResultService.findByRunAndStatusId(testRun, iteration.getID(), NativeTestRunStatus.TODO.getId()))
                    .flatMap(Collection::stream)
                    .collect(Collectors.groupingBy(testStepResult -> testStepResult.getTestRunIteration().getRank()));
            // Bean iteration at index i is paired with the group of rank i, so ranks are expected
            // to be zero-based and in list order. For example, index 1 takes the results of rank 1
            // and is labeled #2. A null iteration list yields no items, and a rank with no results
            // gives a null group, which assembleIteration treats as empty.
            testRunActivityItemBeans = IntStream.range(0, Optional.ofNullable(testRunBean.getIterations()).map(List::size).orElse(0))
                    .mapToObj(index -> assembleIteration(testIssue, testRun, testRunBean.getIterations().get(index), testRunStepsPerIteration.get(index),
                            warningCollection))
                    .flatMap(Collection::stream)
                    .collect(Collectors.toList());
        }
        return testRunActivityItemBeans;
    }

    /**
     * Returns an empty list, with no warning and no status update, when the iteration has no
     * stored step results.
     */
    private List<TestRunActivityItemBean> assembleIteration(final Issue testIssue, final TestRun testRun, final IterationBean iterationBean,
                                                            final List<TestStepResult> testStepResults,
                                                            final WarningCollection warningCollection) {
        final List<TestRunActivityItemBean> activityItems = new ArrayList<>();
        if (CollectionUtils.isNotEmpty(testStepResults)) {
            // All results in the list share one iteration because of the grouping by rank, so the
            // first one supplies the iteration id and rank.
            final TestRunIteration testRunIteration = testStepResults.get(0).getTestRunIteration();
            final long iterationId = testRunIteration.getID();
            // Converts the zero-based rank into the 1-based number shown in labels: rank 0 becomes
            // "#1".
            final int iterationCounter = testRunIteration.getRank() + 1;
            // A missing iteration status only skips the status update and adds a warning; the
            // steps below are still processed.
            if (iterationBean.getStatus() == null) {
                logger.debug("There are Test Run Iteration statuses missing");
                warningCollection.addWarning(this.i18nHelper.getText("import-export-resource.warning.test-run-iteration-status-missing"));
            } else {
                // The status string is passed on as it came in, and the activity item shows its
                // lowercase form with no previous value.
                this.testRunService.updateIterationStatusWithFlags(testRun, iterationId, iterationBean.getStatus(), false, false);
                final String iterationLabel = this.i18nHelper.getText("common.label.iteration") + " #" + iterationCounter + " ";
                activityItems.add(new TestRunActivityItemBean(iterationLabel + this.i18nHelper.getText("common.label.status"), null, iterationBean.getStatus().toLowerCase()));
            }
            final List<TestStepResultBean> testStepResultsBeans = iterationBean.getSteps();
            // An iteration bean without steps adds a warning and leaves every stored step result
            // of that iteration untouched.
            if (CollectionUtils.isEmpty(testStepResultsBeans)) {
                logger.debug("There are no Test Steps defined.");
                warningCollection.addWarning(this.i18nHelper.getText("import-export-resource.warning.no-test-step-results"));
            } else {
                activityItems.addAll(assembleSteps(testIssue, iterationCounter, testStepResults, testStepResultsBeans, warningCollection));
            }
        }
        return activityItems;
    }

    /**
     * Pairs stored results with incoming step beans by position and processes only the shorter
     * length. For example, 5 beans and 3 stored results update steps 1 to 3 and warn that 2
     * statuses were ignored.
     */
    @NotNull
    private List<TestRunActivityItemBean> assembleSteps(final Issue testIssue, @Nullable final Integer counter, final List<TestStepResult> testStepResults,
                                                        final List<TestStepResultBean> steps, final WarningCollection warningCollection) {
        final int numOfTestSteps = Math.min(testStepResults.size(), steps.size());
        final int penalty = steps.size() - testStepResults.size();
        // Only surplus beans produce a warning; surplus stored results (negative penalty) stay
        // unchanged without any notice.
        if (penalty > 0) {
            logger.debug("There were more statuses than Test Run results. The last {} status(es) were ignored.", penalty);
            warningCollection.addWarning(this.i18nHelper.getText("import-export-resource.warning.invalid-number-of-result-status",
                    String.valueOf(penalty)));
        }
        return IntStream.range(0, numOfTestSteps)
                .mapToObj(index -> assembleStep(index, counter, testIssue, steps.get(index), testStepResults.get(index)))
                .flatMap(Collection::stream)
                .collect(Collectors.toList());
    }

    /**
     * Updates one stored step result in memory field by field, applying each field only when the
     * bean provides it, then saves it once. Evidence and defects are attached after the save.
     */
    private List<TestRunActivityItemBean> assembleStep(final int testStepIndex, @Nullable final Integer counter, final Issue testIssue,
                                                       final TestStepResultBean testStepResultBean, final TestStepResult testStepResult) {
        final String prefix;
        final int stepCounter = testStepIndex + 1;

        // With a counter of 2 and index 2, labels begin with the iteration label "#2 " followed by
        // the step label "#3 ".
        prefix = Optional.ofNullable(counter)
                .map(count -> this.i18nHelper.getText("common.label.iteration") + " #" + counter + " ")
                .orElse("");
        final String stepLabel = this.i18nHelper.getText("common.label.step") + " #" + stepCounter + " ";
        final List<TestRunActivityItemBean> items = new ArrayList<>();

        Optional.ofNullable(this.testStepStatusManager.findStatus(testStepResultBean.getStatus()))
                .ifPresent(status -> {
                    testStepResult.setStatus(status.getId());
                    items.add(new TestRunActivityItemBean(
                            prefix + stepLabel + this.i18nHelper.getText("common.label.status"),
                            null,
                            status.getName().toLowerCase()));
                });
        Optional.ofNullable(testStepResultBean.getComment())
                .ifPresent(comment -> {
                    testStepResult.setComment(comment);
                    items.add(new TestRunActivityItemBean(
                            prefix + stepLabel + this.i18nHelper.getText("execute-test-action.comment.module.label"),
                            null,
                            comment));
                });
        Optional.ofNullable(testStepResultBean.getActualResult())
                .ifPresent(actualResult -> {
                    testStepResult.setActualResult(actualResult);
                    items.add(new TestRunActivityItemBean(
                            prefix + stepLabel + this.i18nHelper.getText("test-run-execution.actualresult.title"),
                            null,
                            actualResult));
                });
        // The save runs even when no field was changed.
        this.testStepResultRepository.save(testStepResult);

        if (CollectionUtils.isNotEmpty(testStepResultBean.getEvidences())) {
            items.addAll(assembleEvidences(prefix + stepLabel, testIssue, testStepResult, testStepResultBean.getEvidences()));
        }
        if (CollectionUtils.isNotEmpty(testStepResultBean.getDefects())) {
            // The DefectManager links the defects to the step result and supplies the activity
            // items for them.
            items.addAll(this.defectManager.addStepDefects(testStepResult, testStepResultBean.getDefects()));
        }
        // The caller flattens this list, so it is returned read-only.
        return Collections.unmodifiableList(items);
    }

    /**
     * Stores the evidences as attachments of the step result and returns one "attachment added"
     * item per created attachment, carrying its file name as the new value.
     */
    private List<TestRunActivityItemBean> assembleEvidences(final String label, final Issue testIssue, final TestStepResult testStepResult,
                                                           final List<EvidenceBean> evidences) {
        return this.ravenAttachmentService.createAttachments(evidences, testStepResult.getID(), AttachmentEntityType.TEST_STEP_RESULT, testIssue)
                .stream()
                .map(Attachment::getFileName)
                .map(fileName -> {
                    return new TestRunActivityItemBean(
                            label + this.i18nHelper.getText("common.label.attachment.added"),
                            null,
                            fileName);
                }).collect(Collectors.toList());
    }

    /**
     * Processes context results in list order, and each one's position becomes its rank. A null
     * results list is not handled here.
     */
    @Override
    public List<TestRunActivityItemBean> assembleResults(TestRunBean testRunBean, final Issue testIssue, final TestRun testRun) {
        final List<ContextResultBean> results = testRunBean.getResults();
        return IntStream.range(0, results.size()).mapToObj(index -> Pair.of(index, results.get(index)))
                .map(contextResult -> this.assembleResult(contextResult.getLeft(), testIssue, testRun, contextResult.getRight()))
                .collect(Collectors.toList());
    }

    /**
     * Always creates a new TestRunResult row rather than updating one; the third context result,
     * for example, gets rank 3.
     */
    private TestRunActivityItemBean assembleResult(final int cucumberResultIndex, final Issue testIssue, final TestRun testRun, final ContextResultBean contextResult) {
        final int currentRank = cucumberResultIndex + 1;
        // An unknown status name falls back to TODO, as for examples.
        final TestRunStatus testRunStatus = Optional.ofNullable(this.testStatusManager.getStatus(contextResult.getStatus()))
                .orElse(NativeTestRunStatus.TODO);
        final TestRunResult result = this.testRunResultRepository
                .create(currentRank, contextResult.getName(), contextResult.getLog(),
                        contextResult.getDuration(), testRun, testRunStatus.getId());

        if (CollectionUtils.isNotEmpty(contextResult.getEvidences())) {
            this.ravenAttachmentService.createAttachments(contextResult.getEvidences(), result.getID(), AttachmentEntityType.TEST_RUN_RESULT, testIssue);
        }
        if (CollectionUtils.isNotEmpty(contextResult.getDetailExamples())) {
            // Detail examples are passed on together with the cucumber steps of the run's test
            // memento.
            this.testRunManager.updateExampleResults(testIssue, testRun.getTestMemento().getCucumberSteps(), testRun, result, contextResult.getDetailExamples());
        }
        // The label uses the rank stored on the created row, not the loop index.
        final String resultLabel = this.i18nHelper.getText("common.label.result") + " #" + result.getTestResultRank() + " ";

        return new TestRunActivityItemBean(resultLabel + this.i18nHelper.getText("common.label.status"), null, testRunStatus.getName().toLowerCase());
    }

    /**
     * Creates example result rows from the memento's cucumber steps when the run has none yet,
     * then applies the incoming statuses to them.
     */
    @Override
    public List<TestRunActivityItemBean> assembleExamples(TestRunBean testRunBean, final TestRun testRun, final WarningCollection warningCollection) {
        if (this.testRunManager.getExampleResults(testRun).size() == 0) {
            this.testRunManager.createExampleResults(testRun.getTestMemento().getCucumberSteps(), testRun);
        }
        // Re-fetches the rows after the possible creation and drops the first one, so status i
        // goes to stored row i+1. For example, 4 stored rows and 5 statuses apply 3 statuses and
        // warn that 2 were ignored.
        final List<TestExampleResult> existingResults = this.testRunManager.getExampleResults(testRun)
                .stream().skip(1).collect(Collectors.toList());
        final List<String> exampleStatuses = testRunBean.getExamples();

        final int numOfResults = Math.min(existingResults.size(), exampleStatuses.size());
        final int penalty = exampleStatuses.size() - existingResults.size();
        if (penalty > 0) {
            logger.debug("There were more statuses than Test Run results. The last {} status(es) were ignored.", String.valueOf(penalty));
            warningCollection.addWarning(this.i18nHelper.getText("import-export-resource.warning.invalid-number-of-result-status",
                    String.valueOf(penalty)));
        }
        return IntStream.range(0, numOfResults).mapToObj(index -> Pair.of(index, exampleStatuses.get(index)))
                .map(statusEntry -> assembleExample(statusEntry.getLeft(), statusEntry.getValue(), existingResults.get(statusEntry.getLeft())))
                .collect(Collectors.toList());
    }

    private TestRunActivityItemBean assembleExample(final int exampleStatusIndex, final String statusName, final TestExampleResult example) {
        final TestRunStatus previousStatus = this.testStatusManager.getStatus(example.getStatus());
        final TestRunStatus testRunStatus = Optional.ofNullable(this.testStatusManager.getStatus(statusName))
                .orElse(NativeTestRunStatus.TODO);
        example.setStatus(testRunStatus.getId());
        this.testExampleResultRepository.save(example);
        // The label number is the 1-based position in the incoming status list.
        final String exampleLabel = this.i18nHelper.getText("common.label.example") + " #" + (exampleStatusIndex + 1) + " ";
        return new TestRunActivityItemBean(exampleLabel + this.i18nHelper.getText("common.label.status"),
                previousStatus.getName().toLowerCase(), testRunStatus.getName().toLowerCase());
    }

    /**
     * Does nothing when the bean carries no custom fields.
     */
    @Override
    public void applyCustomFields(TestRunBean testRunBean, TestRun testRun, WarningCollection warningCollection) {
        if (CollectionUtils.isNotEmpty(testRunBean.getCustomFields())) {
            // A null test id, an id with no issue, or an issue that is not a test all leave this
            // empty and lead to the warning below.
            final Optional<Issue> testIssueOptional = Optional.ofNullable(testRunBean.getTestId())
                    .map(this.issueManager::getIssueObject)
                    .map(Issue.class::cast)
                    .filter(this.ravenIssueTypeService::isTest);

            if (testIssueOptional.isPresent()) {
                final ServiceResultBean customFieldServiceResult = this.testRunService.updateTestRunCustomFields(testRunBean.getCustomFields(),
                        testRun, testIssueOptional.get(), CustomFieldConstants.NATIVE_NUMBER);

                // Errors from the custom field update are added to the warning collection as
                // warnings, so the import continues and nothing is thrown.
                if (customFieldServiceResult.hasErrors() || customFieldServiceResult.hasWarnings()) {
                    Optional.ofNullable(customFieldServiceResult.getErrorCollection())
                            .filter(ErrorCollection::hasAnyErrors)
                            .map(ErrorCollection::getErrorMessages)
                            .orElse(Collections.emptyList())
                            .forEach(warningCollection::addWarning);

                    Optional.ofNullable(customFieldServiceResult.getWarningCollection())
                            .filter(WarningCollection::hasAnyWarnings)
                            .map(WarningCollection::getWarnings)
                            .orElse(Collections.emptyList())
                            .forEach(warningCollection::addWarning);
                }
            } else {
                // The warning text includes the bean's test id, which may be null here.
                warningCollection.addWarning(this.i18nHelper.getText("export-tests-definition.error.not-test", testRunBean.getTestId()));
            }
        }
    }

}
