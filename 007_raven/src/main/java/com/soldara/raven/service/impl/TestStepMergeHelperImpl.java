package com.soldara.raven.service.impl;

import com.soldara.raven.model.TestRun;
import com.soldara.raven.model.TestStep;
import com.soldara.raven.model.TestStepMemento;
import com.soldara.raven.model.parameterizedtests.TestRunIteration;
import com.soldara.raven.repository.TestStepResultRepository;
import com.soldara.raven.repository.parameterizedtests.TestRunIterationRepository;
import com.soldara.raven.service.TestStepMergeHelper;
import com.soldara.raven.statuses.steps.NativeTestStepStatus;

import java.util.List;

import org.apache.commons.lang3.StringUtils;

/**
 * A memento is changed when its step's text, data, expected result or index differ from it. New step
 * results start as TODO, one for each iteration of a data-driven run, else one for the run.
 */
public class TestStepMergeHelperImpl implements TestStepMergeHelper {

    private final TestStepResultRepository testStepResultRepository;
    private final TestRunIterationRepository testRunIterationRepository;

    public TestStepMergeHelperImpl(final TestStepResultRepository testStepResultRepository,
            final TestRunIterationRepository testRunIterationRepository) {
        this.testStepResultRepository = testStepResultRepository;
        this.testRunIterationRepository = testRunIterationRepository;
    }

    @Override
    public boolean isChanged(final TestStepMemento memento) {
        // A null memento, or one without a step, is never changed.
        final TestStep step = memento == null ? null : memento.getTestStep();
        return step != null && hasChanges(memento, step.getIndex());
    }

    @Override
    public boolean hasChanges(final TestStepMemento memento, final int stepIndex) {
        final TestStep step = memento == null ? null : memento.getTestStep();
        if (step == null) {
            return false;
        }
        // The index is compared with the given stepIndex, not the memento's step, so a moved step
        // counts as changed. Texts are compared null-safely: null equals null but differs from "".
        return memento.getIndex() != stepIndex
                || !StringUtils.equals(memento.getStep(), step.getStep())
                || !StringUtils.equals(memento.getData(), step.getData())
                || !StringUtils.equals(memento.getExpectedResult(), step.getExpectedResult());
    }

    @Override
    public void mergeNewStep(final TestRun testRun, final TestStepMemento memento) {
        mergeStepResults(testRun, memento);
    }

    @Override
    public void mergeStepResults(final TestRun testRun, final TestStepMemento memento) {
        // A missing run or memento creates no result.
        if (testRun == null || memento == null) {
            return;
        }
        final int todo = NativeTestStepStatus.TODO.getId();
        final List<TestRunIteration> iterations = testRunIterationRepository.getByTestRunId(testRun.getID());
        // A run without iterations is not data-driven and gets one result with no iteration.
        if (iterations.isEmpty()) {
            testStepResultRepository.create(memento, todo, null, null);
            return;
        }
        for (final TestRunIteration iteration : iterations) {
            testStepResultRepository.create(memento, todo, null, iteration.getID());
        }
    }
}
