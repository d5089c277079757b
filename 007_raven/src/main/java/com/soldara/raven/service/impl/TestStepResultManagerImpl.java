/*
 * Manages stored test step results: it creates them from step mementos, finds them by run, parent
 * or status, and edits their comment, status, defects, actual result and attachments. Each edit
 * that changes a value saves the result through the repository and logs the before and after
 * values as activity items on the owning test run, linked to the step result through the activity
 * helper. updateResultFields is the shared path for the updateResult variants: it applies each
 * non-null field, saves once, writes one grouped activity entry, and reports an unknown status
 * name as an error message rather than throwing. Actual results, and comments set through
 * setComment, are trimmed at both ends before being compared, so a difference only in edge spacing
 * is not treated as a change.
 */
package com.soldara.raven.service.impl;

import com.atlassian.jira.exception.RemoveException;
import com.atlassian.jira.util.I18nHelper;
import com.soldara.raven.activity.TestRunActivityManager;
import com.soldara.raven.activity.TestRunActivityType;
import com.soldara.raven.activity.helper.TestRunActivityHelper;
import com.soldara.raven.beans.ErrorCollection;
import com.soldara.raven.beans.TestRunActivityItemBean;
import com.soldara.raven.event.analytics.TestRunEvent;
import com.soldara.raven.event.analytics.TestRunEventType;
import com.soldara.raven.model.Attachment;
import com.soldara.raven.model.OperationResult;
import com.soldara.raven.model.StepStatus;
import com.soldara.raven.model.TestRun;
import com.soldara.raven.model.TestStepMemento;
import com.soldara.raven.model.TestStepResult;
import com.soldara.raven.repository.TestStepResultRepository;
import com.soldara.raven.repository.TestStepStatusRepository;
import com.soldara.raven.service.DefectManager;
import com.soldara.raven.service.RavenAttachmentService;
import com.soldara.raven.service.TestStepResultManager;
import com.soldara.raven.service.analytics.TestRunHelperService;
import com.soldara.raven.service.analytics.XrayEventPublisherService;
import com.soldara.raven.statuses.steps.NativeTestStepStatus;
import com.soldara.raven.statuses.steps.TestStepStatus;
import com.soldara.raven.statuses.steps.TestStepStatusManager;
import com.soldara.raven.util.UserUtil;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Optional;

import javax.annotation.Nullable;

import org.apache.commons.lang3.exception.ExceptionUtils;
import org.jetbrains.annotations.NotNull;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.util.Assert;

public class TestStepResultManagerImpl implements TestStepResultManager {
    private static final Logger logger = LoggerFactory.getLogger(TestStepResultManagerImpl.class);

    private final TestStepStatusManager testStepStatusManager;
    private final TestStepResultRepository testStepResultRepository;
    private final TestRunActivityManager testRunActivityManager;
    private final DefectManager defectManager;
    private final TestStepStatusRepository testStepStatusRepository;
    private final I18nHelper i18nHelper;
    private final XrayEventPublisherService xrayEventPublisher;
    private final TestRunHelperService testRunHelperService;
    private final RavenAttachmentService attachmentService;
    private final TestRunActivityHelper activityHelper;

    public TestStepResultManagerImpl(TestStepStatusManager testStepStatusManager, TestStepResultRepository testStepResultRepository,
                                     TestRunActivityManager testRunActivityManager, DefectManager defectManager,
                                     TestStepStatusRepository testStepStatusRepository, I18nHelper i18nHelper,
                                     XrayEventPublisherService xrayEventPublisher, TestRunHelperService testRunHelperService,
                                     RavenAttachmentService attachmentService, TestRunActivityHelper activityHelper) {
        this.testStepStatusManager = testStepStatusManager;
        this.testStepResultRepository = testStepResultRepository;
        this.testRunActivityManager = testRunActivityManager;
        this.defectManager = defectManager;
        this.testStepStatusRepository = testStepStatusRepository;
        this.i18nHelper = i18nHelper;
        this.xrayEventPublisher = xrayEventPublisher;
        this.testRunHelperService = testRunHelperService;
        this.attachmentService = attachmentService;
        this.activityHelper = activityHelper;
    }

    @Override
    public TestStepResult createResult(TestStepMemento memento, int statusId, String actualResult, @Nullable Long nullableId) {
        if (testStepStatusManager.getStatus(statusId) == null) {
            logger.error("Test Step Status with id {} was not found. Applying TODO status to step with id {} in test run with id {}",
                    statusId, memento.getTestStep().getID(), memento.getTestRun().getID());
            statusId = NativeTestStepStatus.TODO.getId();
        }
        return testStepResultRepository.create(memento, statusId, actualResult, nullableId);
    }

    /**
     * The repository returns null for a missing id, and that null becomes an empty Optional here.
     */
    @Override
    public Optional<TestStepResult> findById(int id) {
        return Optional.ofNullable(testStepResultRepository.getById(id));
    }

    /**
     * Filters by run and parent id, not by status; a null parentId is handed to the repository as
     * is.
     */
    @Override
    public List<TestStepResult> findByRunAndStatus(TestRun testRun, @Nullable Long parentId) {
        return testStepResultRepository.findByRunAndParent(testRun, parentId);
    }

    @Override
    public List<TestStepResult> findByRun(TestRun testRun) {
        return testStepResultRepository.findByRun(testRun);
    }

    /**
     * Returns only the updated object, so error messages collected by updateResultFields, such as
     * an unknown status name, are not visible to the caller here.
     */
    @Override
    public TestStepResult updateResult(TestStepResult testStepResult, String status, String comment, List<String> defects, String actualResult) {
        return updateResultFields(testStepResult, status, comment, defects, actualResult).getObj();
    }

    /**
     * A null actual result makes updateResultFields skip that field, so only the comment, status
     * and defects can change.
     */
    @Override
    public TestStepResult updateResult(TestStepResult testStepResult, String status, String comment, List<String> defects) {
        return updateResult(testStepResult, status, comment, defects, null);
    }

    /**
     * Returns the whole OperationResult, so callers can read errors such as an unknown status
     * name; the actual result is left unchanged.
     */
    @Override
    public OperationResult<TestStepResult> updateResultWithOperation(TestStepResult testStepResult, String status, String comment, List<String> defects) {
        return updateResultFields(testStepResult, status, comment, defects, null);
    }

    /**
     * Empty only when testStepResult is null; otherwise the same object is returned, whether or
     * not it was changed.
     */
    @Override
    public Optional<TestStepResult> applyActualResult(TestStepResult testStepResult, String newActualResult) {
        return Optional.ofNullable(testStepResult)
                .map(result -> applyActualResultIfChanged(result, newActualResult));
    }

    /**
     * A null new value leaves the result untouched. Otherwise the value is trimmed and is saved
     * and logged only if it differs from the stored one. For example, stored "ok" and new "  ok "
     * trims to "ok", so nothing is written.
     */
    private TestStepResult applyActualResultIfChanged(TestStepResult testStepResult, String newActualResult) {
        final String prevActualResult = testStepResult.getActualResult();
        return Optional.ofNullable(newActualResult)
                .map(this::trimText)
                .filter(actualResult -> !actualResult.equals(prevActualResult))
                .map(actualResult -> saveActualResultChange(testStepResult, prevActualResult, actualResult))
                .orElse(testStepResult);
    }

    /**
     * Saves before logging, so the activity entry only follows a completed save; it records one
     * "Actual Result" item with the old and new values.
     */
    private TestStepResult saveActualResultChange(TestStepResult testStepResult, String prevActualResult, String newActualResult) {
        testStepResult.setActualResult(newActualResult);
        testStepResultRepository.save(testStepResult);
        List<TestRunActivityItemBean> activityBeans = new ArrayList<>();
        TestRunActivityItemBean activityItemBean = new TestRunActivityItemBean("Actual Result", prevActualResult,
                testStepResult.getActualResult());
        activityBeans.add(activityItemBean);
        testRunActivityManager.addActivity(testStepResult.getTestRun(), TestRunActivityType.EDIT_TEST_STEP_RESULT,
                activityLink(testStepResult), activityBeans);
        return testStepResult;
    }

    /**
     * Spring's Assert throws IllegalArgumentException for a null status; otherwise results are
     * looked up by that status's id.
     */
    @Override
    public List<TestStepResult> findByStatus(TestStepStatus testStepStatus) {
        Assert.notNull(testStepStatus);
        return testStepResultRepository.findByStatusId(testStepStatus.getId());
    }

    /**
     * The raw id is not checked against known statuses; an id with no results simply gives what
     * the repository returns.
     */
    @Override
    public List<TestStepResult> getStepResultsByStatusId(int statusId) {
        return testStepResultRepository.findByStatusId(statusId);
    }

    /**
     * Delegates to the status repository for the statuses defined in the given project.
     */
    @Override
    public List<StepStatus> findStepStatuses(int projectId) {
        Assert.notNull(projectId);
        return testStepStatusRepository.findStatuses(projectId);
    }

    /**
     * The comment is trimmed and compared with the stored one; a null comment, or one equal to the
     * stored text after trimming, leaves everything unchanged. Success is returned in every case.
     * The return type is the util OperationResult, not the model one used by updateResultFields.
     */
    @Override
    public com.soldara.raven.util.OperationResult<TestStepResult> setComment(TestStepResult testStepResult, String comment) {
        final List<TestRunActivityItemBean> activityBeans = new ArrayList<>();
        final String prevComment = testStepResult.getComment();

        if(null != comment) {
            comment = trimText(comment);
            // When prevComment is null, equals is false, so any non-null comment, even one empty
            // after trimming, is saved and logged.
            if (!comment.equals(prevComment)) {
                testStepResult.setComment(comment);
                testStepResultRepository.save(testStepResult);

                TestRunActivityItemBean commentItemBean = new TestRunActivityItemBean("Comment",
                        prevComment, testStepResult.getComment());
                activityBeans.add(commentItemBean);
                testRunActivityManager.addActivity(testStepResult.getTestRun(), TestRunActivityType.EDIT_TEST_STEP_RESULT,
                        activityLink(testStepResult), activityBeans);
            }
        }

        return com.soldara.raven.util.OperationResult.success(testStepResult);
    }

    /**
     * The link stored with each activity entry comes from the activity helper, which points the
     * run history at this step result.
     */
    private String activityLink(TestStepResult testStepResult) {
        return activityHelper.stepResultLink(testStepResult);
    }


    /**
     * Fields are applied in the order comment, status, defects, actual result. The result is saved
     * once at the end even when nothing changed, and the single activity entry is written only if
     * at least one item was collected. A null testStepResult gives an OperationResult holding null
     * and no errors.
     */
    private OperationResult<TestStepResult> updateResultFields(TestStepResult testStepResult, String status,
                                                               String comment, List<String> defects, String actualResult) {
        final OperationResult<TestStepResult> result = new OperationResult<>();
        final ErrorCollection errorCollection = new ErrorCollection();

        if (testStepResult != null) {
            List<TestRunActivityItemBean> activityBeans = new ArrayList<>();
            // Unlike the actual result, the comment is compared untrimmed here, so "a " and "a"
            // count as different.
            if (comment != null && !comment.equals(testStepResult.getComment())) {
                final String prevComment = testStepResult.getComment();
                testStepResult.setComment(comment);

                TestRunActivityItemBean activityItemBean = new TestRunActivityItemBean("Comment", prevComment,
                        comment);
                activityBeans.add(activityItemBean);
            }

            if (status != null) {
                // The name is upper-cased before lookup, so "passed" finds a status named
                // "PASSED". An unknown name only adds a localised error, and the other fields are
                // still applied and saved.
                final Optional<TestStepStatus> optionalStep = testStepStatusManager.findByName(status.toUpperCase());
                if (!optionalStep.isPresent()) {
                    errorCollection.addErrorMessage(i18nHelper.getText("public-rest-api.testrun.error.statusNotFound",
                            status));
                }
                // The current status is resolved so that an unchanged status adds no activity item
                // and publishes no event.
                final TestStepStatus prevStatus = testStepStatusManager.getStatus(testStepResult.getStatus());
                if (optionalStep.isPresent() && optionalStep.get().getId() != prevStatus.getId()) {
                    testStepResult.setStatus(optionalStep.get().getId());
                    // A real status change also sets the run's user to the logged-in user's key.
                    testStepResult.getTestRun().setUser(UserUtil.getLoggedInUser().getKey());

                    TestRunActivityItemBean activityItemBean = new TestRunActivityItemBean("Status",
                            prevStatus.getName().toLowerCase(), status.toLowerCase());
                    activityBeans.add(activityItemBean);

                    // The analytics event is published only on an actual status change, with event
                    // data built from the result and the new status.
                    xrayEventPublisher.publish(new TestRunEvent(TestRunEventType.STEP_RESULT_STATUS_UPDATE,
                            testRunHelperService.createStepStatusEvent(testStepResult, optionalStep.get())));
                }
            }

            if (defects != null) {
                // Both defect calls get the same list; the items from addStepDefects are appended
                // before those from syncStepDefects.
                activityBeans.addAll(defectManager.addStepDefects(testStepResult, defects));
                activityBeans.addAll(defectManager.syncStepDefects(testStepResult, defects));
            }

            if (actualResult != null) {
                final String prevActualResult = testStepResult.getActualResult();
                // Trimmed as in applyActualResult, but here the save is the shared one below
                // rather than an immediate one.
                actualResult = trimText(actualResult);
                if (!actualResult.equals(prevActualResult)) {
                    testStepResult.setActualResult(actualResult);

                    TestRunActivityItemBean activityItemBean = new TestRunActivityItemBean("Actual Result",
                            prevActualResult, testStepResult.getActualResult());
                    activityBeans.add(activityItemBean);
                }
            }

            // One save covers every field changed above.
            testStepResultRepository.save(testStepResult);

            if (!activityBeans.isEmpty()) {
                testRunActivityManager.addActivity(testStepResult.getTestRun(), TestRunActivityType.EDIT_TEST_STEP_RESULT,
                        activityLink(testStepResult), activityBeans);
            }
        }

        result.setObj(testStepResult);
        result.setErrors(errorCollection.getErrorMessages());
        return result;
    }

    /**
     * Strips horizontal whitespace (\h, such as spaces and tabs) from both ends and leaves inner
     * whitespace alone; for example, "  a  b\t" becomes "a  b". Line terminators are not \h, so
     * they are not removed. A null argument would throw, so callers check for null first.
     */
    @NotNull
    private String trimText(String text) {
        return text.replaceAll("(^\\h*)|(\\h*$)","");
    }

    /**
     * The attachment is deleted first, and only then is a REMOVE_ATTACHMENT activity logged with
     * the localised label, the file name as the old value and null as the new one. A
     * RemoveException is logged and returned as a failed result carrying the exception message,
     * and no activity is written. Success carries an empty string.
     */
    @Override
    public com.soldara.raven.util.OperationResult<String> removeAttachment(TestRun testRun, Attachment attachment,
                                                                       TestStepResult testStepResult) {
        try {
            attachmentService.deleteAttachment(attachment.getID());
            TestRunActivityItemBean testRunActivityItemBean = new TestRunActivityItemBean(
                    i18nHelper.getText("commom.label.attachment.removed"), attachment.getFileName(), null);
            testRunActivityManager.addActivity(testRun, TestRunActivityType.REMOVE_ATTACHMENT,
                    activityLink(testStepResult), Collections.singletonList(testRunActivityItemBean));
            return com.soldara.raven.util.OperationResult.success("");
        } catch (RemoveException e) {
            logger.error("Error removing evidence with id {} from Test Step result. Exception: {}", attachment.getID(), e);
            return com.soldara.raven.util.OperationResult.fail(ExceptionUtils.getMessage(e));
        }
    }
}
