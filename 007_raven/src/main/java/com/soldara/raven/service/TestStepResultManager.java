package com.soldara.raven.service;

import com.soldara.raven.RavenComponent;
import com.soldara.raven.model.Attachment;
import com.soldara.raven.model.OperationResult;
import com.soldara.raven.model.StepStatus;
import com.soldara.raven.model.TestRun;
import com.soldara.raven.model.TestStepMemento;
import com.soldara.raven.model.TestStepResult;
import com.soldara.raven.statuses.steps.TestStepStatus;
import java.util.List;
import java.util.Optional;

/**
 * Test step results of test runs.
 */
@RavenComponent
public interface TestStepResultManager {
    TestStepResult createResult(TestStepMemento memento, int statusId, String actualResult, Long nullableId);

    Optional<TestStepResult> findById(int id);

    /**
     * Narrows the run's results by a Long parentId.
     */
    List<TestStepResult> findByRunAndStatus(TestRun testRun, Long parentId);

    List<TestStepResult> findByRun(TestRun testRun);

    TestStepResult updateResult(TestStepResult testStepResult, String status, String comment, List<String> defects, String actualResult);

    /**
     * Like the five-argument form, but without an actual result.
     */
    TestStepResult updateResult(TestStepResult testStepResult, String status, String comment, List<String> defects);

    /**
     * Takes the same inputs as the four-argument updateResult, with the outcome wrapped in the
     * model OperationResult.
     */
    OperationResult<TestStepResult> updateResultWithOperation(TestStepResult testStepResult, String status, String comment, List<String> defects);

    Optional<TestStepResult> applyActualResult(TestStepResult testStepResult, String newActualResult);

    List<TestStepResult> findByStatus(TestStepStatus testStepStatus);

    List<TestStepResult> getStepResultsByStatusId(int statusId);

    List<StepStatus> findStepStatuses(int projectId);

    com.soldara.raven.util.OperationResult<TestStepResult> setComment(TestStepResult testStepResult, String comment);

    /**
     * Returns the util OperationResult, as setComment does. It is not the model OperationResult
     * used by updateResultWithOperation.
     */
    com.soldara.raven.util.OperationResult<String> removeAttachment(TestRun testRun, Attachment attachment, TestStepResult testStepResult);
}
