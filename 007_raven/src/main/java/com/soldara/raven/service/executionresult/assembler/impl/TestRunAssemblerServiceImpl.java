/*
 * Imports the tests of an execution result as test runs under a test execution issue, one run per
 * test that has an id. For each test it resolves the status, dates, executor and assignee, falling
 * back and recording warnings where input is unusable. Under a cluster lock keyed on the execution
 * and test ids, it then updates the existing run or creates one. It then applies iterations,
 * results, examples, custom fields, attachments and defects, and logs a single import activity
 * holding every collected item. Execution-level activity entries for all imported runs are
 * gathered in one batch and flushed once at the end of the call.
 */
package com.soldara.raven.service.executionresult.assembler.impl;

import com.atlassian.beehive.ClusterLock;
import com.atlassian.beehive.ClusterLockService;
import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.issue.IssueManager;
import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.jira.util.I18nHelper;
import com.atlassian.jira.util.SimpleWarningCollection;
import com.atlassian.jira.util.WarningCollection;
import com.soldara.raven.activity.TestRunActivityManager;
import com.soldara.raven.activity.TestRunActivityType;
import com.soldara.raven.attachment.AttachmentEntityType;
import com.soldara.raven.beans.TestExecActivityLogBean;
import com.soldara.raven.beans.TestRunActivityItemBean;
import com.soldara.raven.beans.execution.ExecutionResultBean;
import com.soldara.raven.beans.execution.IterationBean;
import com.soldara.raven.beans.execution.TestRunBean;
import com.soldara.raven.model.Attachment;
import com.soldara.raven.model.TestRun;
import com.soldara.raven.model.TestRunAdapter;
import com.soldara.raven.parameterizedtest.dataset.bean.DatasetEntityType;
import com.soldara.raven.parameterizedtest.dataset.manager.DatasetMementoManager;
import com.soldara.raven.parameterizedtest.dataset.service.DatasetService;
import com.soldara.raven.service.ActivityLogBatch;
import com.soldara.raven.service.DefectManager;
import com.soldara.raven.service.RavenAttachmentService;
import com.soldara.raven.service.TestRunManager;
import com.soldara.raven.service.executionresult.assembler.MementoAssemblerService;
import com.soldara.raven.service.executionresult.assembler.TestRunAssemblerService;
import com.soldara.raven.service.ravenissueimport.importresultbeans.ExecutionImportResults;
import com.soldara.raven.service.ravenissueimport.importresultbeans.TestRunImportResult;
import com.soldara.raven.service.testversion.TestVersionManager;
import com.soldara.raven.statuses.NativeTestRunStatus;
import com.soldara.raven.statuses.TestRunStatus;
import com.soldara.raven.statuses.TestStatusManager;
import com.soldara.raven.util.RavenDateFormatter;
import com.soldara.raven.util.UserUtil;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Optional;
import java.util.stream.Collectors;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.joda.time.base.AbstractInstant;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Holds no per-import state besides its injected collaborators: each call to assembleTestRun
 * builds its own activity batch, and each test gets its own warning collection, so results of
 * separate imports do not mix.
 */
public class TestRunAssemblerServiceImpl implements TestRunAssemblerService {

    private final Logger log = LoggerFactory.getLogger(TestRunAssemblerServiceImpl.class);

    private final IssueManager issueManager;
    private final TestStatusManager testStatusManager;
    private final I18nHelper i18nHelper;
    private final TestRunManager testRunManager;
    private final DefectManager defectManager;
    private final RavenAttachmentService ravenAttachmentService;
    private final TestRunActivityManager testRunActivityManager;
    private final MementoAssemblerService mementoAssemblerService;
    private final ClusterLockService clusterLockService;

    private final DatasetService datasetService;
    private final DatasetMementoManager datasetMementoManager;

    private TestVersionManager testVersionManager;

    public TestRunAssemblerServiceImpl(IssueManager issueManager, TestStatusManager testStatusManager,
                                       I18nHelper i18nHelper, TestRunManager testRunManager, DefectManager defectManager,
                                       RavenAttachmentService ravenAttachmentService, TestRunActivityManager testRunActivityManager,
                                       MementoAssemblerService mementoAssemblerService, ClusterLockService clusterLockService,
                                       DatasetService datasetService, DatasetMementoManager datasetMementoManager,
                                       TestVersionManager testVersionManager) {
        this.issueManager = issueManager;
        this.testStatusManager = testStatusManager;
        this.i18nHelper = i18nHelper;
        this.testRunManager = testRunManager;
        this.defectManager = defectManager;
        this.ravenAttachmentService = ravenAttachmentService;
        this.testRunActivityManager = testRunActivityManager;
        this.mementoAssemblerService = mementoAssemblerService;
        this.clusterLockService = clusterLockService;
        this.datasetService = datasetService;
        this.datasetMementoManager = datasetMementoManager;
        this.testVersionManager = testVersionManager;
    }

    @Override
    public ExecutionImportResults assembleTestRun(ExecutionResultBean executionResult, Issue ravenTestExec) {
        ExecutionImportResults executionImportResults = new ExecutionImportResults();

        // One batch is shared by every test in this call, so execution activity entries are
        // written together in the single flush below rather than once per test.
        final ActivityLogBatch activityLogBatch = new ActivityLogBatch();

        try {
            // Tests without an id come back as empty optionals and are filtered out. Each
            // remaining result is first recorded in the batch and then added to the returned
            // results, keeping the batch and the results in the same order.
            executionResult.getTests().stream()
                    .map(testBean -> assembleImportResult(testBean, ravenTestExec))
                    .filter(Optional::isPresent)
                    .map(Optional::get)
                    .peek(importResult -> recordActivity(importResult, activityLogBatch))
                    .forEach(executionImportResults::addResult);
        } finally {
            // Flushing in finally means entries for runs already saved are still written when a
            // later test throws, since those runs were already persisted.
            activityLogBatch.flush();
        }

        return executionImportResults;
    }

    private void recordActivity(TestRunImportResult importResult, ActivityLogBatch activityLogBatch) {
        TestRun testRun = importResult.getTestRun();
        // The entry carries the execution issue, the test issue id and the status as stored on the
        // saved run, not the status name from the input bean.
        activityLogBatch.add(new TestExecActivityLogBean(testRun.getTestExecIssue(), testRun.getTestIssueId(), testRun.getStatus()));
    }

    private Optional<TestRunImportResult> assembleImportResult(TestRunBean testRunBean, Issue ravenTestExec) {
        // A missing test id means no test issue exists for this entry, so nothing can be stored;
        // the log names the test by key, or by the definition from its test info when the key is
        // null.
        if (testRunBean.getTestId() == null) {
            log.debug("Test {} was not updated or created with success. Result won't be imported.",
                    Optional.ofNullable(testRunBean.getTestKey()).orElseGet(() -> testRunBean.getTestInfo().getDefinition()));

            return Optional.empty();
        }

        // This collection is filled by the status and date resolvers, the memento assembler, and
        // the attachment and defect steps, and it ends up in the import result so the caller can
        // report it per test.
        WarningCollection warnings = new SimpleWarningCollection();
        TestRunStatus status = resolveStatus(testRunBean, warnings);
        Date startDate = resolveStartDate(testRunBean, warnings);
        // Non-final statuses keep a null finish date, so the run is saved without one and no
        // finish-date activity item is logged; only final statuses parse the input's finish value.
        Date finishDate = null;

        if (status.isFinal()) {
            finishDate = resolveFinishDate(testRunBean, warnings);
        }

        String executedBy = resolveExecutor(testRunBean);
        String assignee = resolveAssignee(testRunBean);
        String comment = testRunBean.getComment();

        // The created date is set to the current time on every import, including when an existing
        // run is updated from these details.
        com.soldara.raven.beans.TestRunBean testRunDetails = com.soldara.raven.beans.TestRunBean.createBuilder(ravenTestExec.getId(),
                testRunBean.getTestId())
                .withStatus(status.getId())
                .withUser(executedBy)
                .withAssignee(assignee)
                .withComment(comment)
                .withStartedDate(startDate)
                .withFinishDate(finishDate)
                .withCreatedDate(new Date())
                .withTestVersionId(testRunBean.getTestVersionId())
                .build();

        TestRun testRun = saveTestRun(testRunBean, ravenTestExec, warnings, startDate, finishDate, comment, testRunDetails);

        // The test issue is reloaded by the id stored on the saved run, so the key in the result
        // and the adapter reflect the persisted run.
        Issue test = issueManager.getIssueObject(testRun.getTestIssueId());
        TestRunAdapter testRunAdapter = new TestRunAdapter(testRun, test, ravenTestExec);
        TestRunImportResult importResult =  new TestRunImportResult(testRun, test.getKey(), ravenTestExec.getKey(), testRunAdapter, warnings);
        return Optional.of(importResult);
    }

    private TestRun saveTestRun(TestRunBean testRunBean, Issue ravenTestExec, WarningCollection warnings, Date startDate, Date finishDate, String comment, com.soldara.raven.beans.TestRunBean testRunDetails) {
        // The lock name joins the class name, execution id, a dash and test id, e.g. execution 10
        // and test 20 give "…TestRunAssemblerServiceImpl10-20.atomicityLock". Concurrent imports
        // of the same pair on any cluster node therefore serialize, and the lookup-then-create
        // below cannot produce two runs for one pair.
        ClusterLock lockForName = clusterLockService.getLockForName(TestRunAssemblerServiceImpl.class.getName() + ravenTestExec.getId() + "-" + testRunBean.getTestId() + ".atomicityLock");
        try {
            lockForName.lock();
            List<TestRunActivityItemBean> testRunActivityItems = new ArrayList<>();
            // Whether a run already exists for this execution and test decides between update and
            // create. Both paths add a status item to the shared activity list.
            Optional<TestRun> testRunOpt = testRunManager.findTestRunById(ravenTestExec.getId(), testRunBean.getTestId());
            TestRun testRun;
            if (testRunOpt.isPresent()) {
                testRun = updateTestRun(testRunDetails, testRunOpt.get(), testRunActivityItems, testRunBean);
            } else {
                testRun = createTestRun(ravenTestExec, testRunBean, testRunDetails, testRunActivityItems);
            }

            // The memento steps run only after the run is saved, since they need the persisted
            // run; their activity items follow the status item in the logged order.
            testRunActivityItems.addAll(mementoAssemblerService.assembleIterations(testRunBean, ravenTestExec, testRun, warnings));
            testRunActivityItems.addAll(mementoAssemblerService.assembleResults(testRunBean, ravenTestExec, testRun));
            testRunActivityItems.addAll(mementoAssemblerService.assembleExamples(testRunBean, testRun, warnings));
            mementoAssemblerService.applyCustomFields(testRunBean, testRun, warnings);

            // Blank or whitespace-only comments add no activity item, though the comment is still
            // passed to the run details as given.
            if (StringUtils.isNotBlank(comment)) {
                testRunActivityItems.add(new TestRunActivityItemBean(i18nHelper.getText("execute-test-action.comment.module.label"), null,
                        comment));
            }
            // The start date comes from resolveStartDate, which falls back to the current time, so
            // a formatted start item is recorded here.
            if (startDate != null) {
                testRunActivityItems.add(new TestRunActivityItemBean(i18nHelper.getText("gadget.requirement-coverage.historical.field.from-date.desc"), null,
                        RavenDateFormatter.getInstance().format(startDate)));
            }
            // Null here whenever the status is not final, as resolved in assembleImportResult.
            if (finishDate != null) {
                testRunActivityItems.add(new TestRunActivityItemBean(i18nHelper.getText("commom.label.finish-date"), null,
                        RavenDateFormatter.getInstance().format(finishDate)));
            }

            // Attachment and defect items come last, and all items collected above go into one
            // IMPORT_TEST_RUN_RESULT activity entry on the run.
            testRunActivityItems.addAll(buildAttachmentItems(testRunBean, ravenTestExec, testRun, warnings));
            testRunActivityItems.addAll(buildDefectItems(testRunBean, testRun, warnings));
            testRunActivityManager.logActivity(testRun, TestRunActivityType.IMPORT_TEST_RUN_RESULT, null, testRunActivityItems);
            return testRun;
        } finally {
            // Releasing in finally keeps the lock from staying held for this execution and test
            // pair when any step above throws.
            lockForName.unlock();
        }

    }

    /**
     * Stored mementos of the run are cleared before its dataset is replaced with one built from
     * the given iterations; an empty list still replaces the dataset, with one built from no
     * iterations.
     */
    private void importIterations(List<IterationBean> iterationBeans, TestRun testRun) {
        datasetMementoManager.resetMementos(testRun);
        datasetService.updateDataset(
                testRun.getID(),
                DatasetEntityType.TEST_RUN,
                datasetService.iterationsToDataset(iterationBeans)
        );
    }

    @NotNull
    private TestRunStatus resolveStatus(TestRunBean testRunBean, WarningCollection warnings) {
        Optional<TestRunStatus> statusOpt = Optional.ofNullable(testStatusManager.findStatusByName(testRunBean.getStatus()));
        if (statusOpt.isPresent()) {
            return statusOpt.get();
        } else {
            log.debug("Status {} not found. The {} status was used instead.", testRunBean.getStatus().toUpperCase(),
                    NativeTestRunStatus.TODO.getName().toUpperCase());
            warnings.addWarning(i18nHelper.getText("import-export-resource.warning.status-not-found", testRunBean.getStatus().toUpperCase(), NativeTestRunStatus.TODO.getName().toUpperCase()));
            return NativeTestRunStatus.TODO;
        }
    }

    /**
     * A missing start value yields the current time through parseDate2; a value the formatter
     * rejects with IllegalArgumentException adds a warning and also yields the current time.
     */
    private Date resolveStartDate(TestRunBean testRunBean, WarningCollection warnings) {
        try {
            return parseDate2(testRunBean.getStart());
        } catch (IllegalArgumentException e) {
            log.debug("Invalid start date {}. The start date value was not set.", testRunBean.getStart());
            warnings.addWarning(i18nHelper.getText("import-export-resource.warning.invalid-start-date", testRunBean.getStart()));
            return new Date();
        }
    }

    /**
     * Same fallback as the start date: a missing value or one the formatter rejects yields the
     * current time, and only the rejected case adds a warning.
     */
    private Date resolveFinishDate(TestRunBean testRunBean, WarningCollection warnings) {
        try {
            return parseDate2(testRunBean.getFinish());
        } catch (IllegalArgumentException e) {
            log.debug("Invalid finish date {}. Finish date was set to the current time instead.", testRunBean.getFinish());
            warnings.addWarning(i18nHelper.getText("import-export-resource.warning.invalid-finish-date", testRunBean.getFinish()));
            return new Date();
        }
    }

    /**
     * Null input, or a parse that yields no instant, gives the current time; otherwise the
     * formatter's Joda instant is converted to a java.util.Date. Parse failures propagate to the
     * resolvers above, which turn them into warnings.
     */
    private Date parseDate2(String executionTime) {
        return Optional.ofNullable(executionTime)
                .map(executionDate -> RavenDateFormatter.getInstance().parseDate(executionDate))
                .map(AbstractInstant::toDate)
                .orElseGet(Date::new);
    }

    /**
     * Falls back to the logged-in user's key when no executor name is given or the named user
     * cannot be found.
     */
    private String resolveExecutor(TestRunBean testRunBean) {
        return Optional.ofNullable(testRunBean.getExecutedBy())
                .flatMap(UserUtil::getUserByName)
                .map(ApplicationUser::getKey)
                .orElseGet(this::loggedInUserKey);
    }

    /**
     * Returns null when no user is logged in, so the executor may end up null.
     */
    private String loggedInUserKey() {
        return UserUtil.getLoggedInUserOpt().map(ApplicationUser::getKey).orElse(null);
    }

    @Nullable
    private String resolveAssignee(TestRunBean testRunBean) {
        // Unlike the executor there is no fallback: a missing or unknown assignee name leaves the
        // run unassigned.
        return Optional.ofNullable(testRunBean.getAssignee())
                .flatMap(UserUtil::getUserByName)
                .map(ApplicationUser::getKey)
                .orElse(null);
    }

    private TestRun createTestRun(Issue ravenTestExec, TestRunBean testRunBean, com.soldara.raven.beans.TestRunBean testRunDetails, List<TestRunActivityItemBean> testRunActivityItems) {
        // A new run logs its status with no old value, as a lowercase status name.
        TestRun testRun = testRunManager.createTestRunFromBean(ravenTestExec.getId(), testRunBean.getTestId(), testRunDetails);
        testRunActivityItems.add(new TestRunActivityItemBean(i18nHelper.getText("common.label.status"), null,
                testStatusManager.getStatusById(testRunDetails.getStatus()).getName().toLowerCase()));
        // Null iterations leave the newly created run as it is; a list, even an empty one, goes
        // through applyIterations, which updates the run again from the same details.
        return Optional.ofNullable(testRunBean.getIterations()).map(iterations -> applyIterations(iterations, testRunDetails, testRun)).orElse(testRun);
    }

    @NotNull
    private TestRun applyIterations(List<IterationBean> iterations, com.soldara.raven.beans.TestRunBean testRunDetails, TestRun testRun) {
        TestRun importedTestRun;
        // With an empty list the run is updated first, and its dataset is cleared only when its
        // test version is defined. A non-empty list is imported into the dataset before the
        // update. For example, an empty list on a run with an undefined test version results in
        // the bean update alone.
        if (iterations.size() == 0) {
            importedTestRun = testRunManager.updateTestRunFromBean(testRun, testRunDetails, true);
            if (!testVersionManager.isVersionUndefined(testRunManager.getTestVersion(importedTestRun) )) {
                importIterations(iterations, importedTestRun);
            }
        } else {
            importIterations(iterations, testRun);
            importedTestRun = testRunManager.updateTestRunFromBean(testRun, testRunDetails, true);
        }
        return importedTestRun;
    }

    private TestRun updateTestRun(com.soldara.raven.beans.TestRunBean testRunDetails, TestRun testRun, List<TestRunActivityItemBean> testRunActivityItems, TestRunBean testRunBean) {
        // The old status is read from the run as it was before applyIterations, so the activity
        // item records the old and new status as a transition. A created run instead logs only the
        // new status. Without iterations the run is only updated from the bean.
        TestRun importedTestRun = testRunBean.getIterations() == null
                ? testRunManager.updateTestRunFromBean(testRun, testRunDetails, true)
                : applyIterations(testRunBean.getIterations(), testRunDetails, testRun);
        testRunActivityItems.add(new TestRunActivityItemBean(i18nHelper.getText("common.label.status"),
                testStatusManager.getStatusById(testRun.getStatus()).getName().toLowerCase(),
                testStatusManager.getStatusById(testRunDetails.getStatus()).getName().toLowerCase()));
        return importedTestRun;
    }

    private List<TestRunActivityItemBean> buildAttachmentItems(TestRunBean testRunBean, Issue ravenTestExec, TestRun testRun, WarningCollection warnings) {
        // Evidence is taken from getEvidence when that list is non-empty, otherwise from
        // getEvidences; if both are empty or null, no attachments are created.
        List executionEvidence = CollectionUtils.isNotEmpty(testRunBean.getEvidence()) ?
                testRunBean.getEvidence(): testRunBean.getEvidences();

        if (CollectionUtils.isEmpty(executionEvidence)) {
            return Collections.emptyList();
        }

        List<Attachment> attachments = ravenAttachmentService.createAttachments(executionEvidence, testRun.getID(), AttachmentEntityType.TEST_RUN, ravenTestExec);
        List<TestRunActivityItemBean> testRunActivityItems = attachments.stream().map(attachment -> new TestRunActivityItemBean(i18nHelper.getText("common.label.attachment.added"), null,
                attachment.getFileName())).collect(Collectors.toList());
        // The shortfall is the number of evidence entries minus the attachments created; e.g. 3
        // evidence entries yielding 2 attachments gives 1, which is logged and reported as one
        // warning.
        int evidencesNotImported = executionEvidence.size() - testRunActivityItems.size();
        if (evidencesNotImported > 0) {
            log.debug("{} execution evidence were not associated to Test Run {}.", String.valueOf(evidencesNotImported),
                    String.valueOf(testRun.getID()));
            warnings.addWarning(i18nHelper.getText("import-export-resource.warning.evidence-not-imported", String.valueOf(evidencesNotImported),
                    String.valueOf(testRun.getID())));
        }

        // The list is wrapped read-only; saveTestRun only copies its items into its own list with
        // addAll.
        return Collections.unmodifiableList(testRunActivityItems);
    }

    private List<TestRunActivityItemBean> buildDefectItems(TestRunBean testRunBean, TestRun testRun, WarningCollection warnings) {
        List<String> defects = testRunBean.getDefects();
        if (CollectionUtils.isEmpty(defects)) {
            return Collections.emptyList();
        }

        // Each defect activity is counted against the input list; e.g. 4 defect keys producing 3
        // activities gives 1 defect not imported and one warning.
        List<TestRunActivityItemBean> testRunActivityItems = defectManager.buildDefectActivities(testRun, defects);
        int defectsNotImported = defects.size() - testRunActivityItems.size();
        if (defectsNotImported > 0) {
            log.debug("{} execution defect(s) were not associated to Test Run {}.", String.valueOf(defectsNotImported),
                    String.valueOf(testRun.getID()));
            warnings.addWarning(i18nHelper.getText("import-export-resource.warning.defects-not-imported", String.valueOf(defectsNotImported),
                    String.valueOf(testRun.getID())));
        }
        return Collections.unmodifiableList(testRunActivityItems);
    }
}
