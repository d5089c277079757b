package com.soldara.raven.parameterizedtest.status;

import com.atlassian.jira.component.ComponentAccessor;
import com.soldara.raven.model.TestRun;
import com.soldara.raven.parameterizedtest.dataset.bean.DatasetIteration;
import com.soldara.raven.requirement.RequirementStatus;
import com.soldara.raven.statuses.TestRunStatus;
import com.soldara.raven.statuses.steps.NativeTestStepStatus;
import com.soldara.raven.statuses.steps.TestStepStatus;
import com.soldara.raven.statuses.steps.TestStepStatusManager;

import java.util.Arrays;
import java.util.List;
import java.util.Optional;

/**
 * The step status that stands for a test run (or iteration) status, for steps that take the status of
 * their run.
 */
public final class StepStatusMapper {

    private StepStatusMapper() {
    }

    /**
     * The first step status tied to the run status; without one, PASS for a final status that counts as
     * OK, FAIL for another final status and TODO for a status that is not final.
     */
    public static TestStepStatus toStepStatus(TestRunStatus runStatus) {
        if (runStatus == null) {
            return NativeTestStepStatus.TODO;
        }
        // The first step status in the order given by stepStatuses() wins when several are tied to
        // the run status. The statuses are matched by id.
        return stepStatuses().stream()
                .filter(stepStatus -> stepStatus.getTestRunStatus() != null
                        && stepStatus.getTestRunStatus().getId() == runStatus.getId())
                .findFirst()
                .orElseGet(() -> !runStatus.isFinal() ? NativeTestStepStatus.TODO
                        : runStatus.getRequirementStatus() == RequirementStatus.OK ? NativeTestStepStatus.PASS
                        : NativeTestStepStatus.FAIL);
    }

    /**
     * Like {@link #toStepStatus(TestRunStatus)}, taking the status of the iteration when one is given.
     */
    public static TestStepStatus toStepStatus(TestRun testRun, TestRunStatus runStatus, DatasetIteration iteration) {
        // The run status is used when there is no iteration or the iteration's status is null.
        return toStepStatus(Optional.ofNullable(iteration).map(DatasetIteration::getStatus).orElse(runStatus));
    }

    private static List<TestStepStatus> stepStatuses() {
        final TestStepStatusManager manager = ComponentAccessor.getOSGiComponentInstanceOfType(TestStepStatusManager.class);
        return manager != null ? manager.getAllStatuses() : Arrays.asList(NativeTestStepStatus.values());
    }
}
