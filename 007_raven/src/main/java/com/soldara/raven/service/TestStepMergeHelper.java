package com.soldara.raven.service;

import com.soldara.raven.RavenComponent;
import com.soldara.raven.model.TestRun;
import com.soldara.raven.model.TestStepMemento;

/**
 * Compares test step mementos of test runs with the current steps, and merges new steps into runs.
 */
@RavenComponent
public interface TestStepMergeHelper {
    /**
     * The step of the memento differs from it (fields or position).
     */
    boolean isChanged(TestStepMemento memento);

    /**
     * As {@link #isChanged(TestStepMemento)}, the step being at the given index now.
     */
    boolean hasChanges(TestStepMemento memento, int stepIndex);

    /**
     * Adds a step result to the run for the memento of a step new to it.
     */
    void mergeNewStep(TestRun testRun, TestStepMemento memento);

    /**
     * Creates the step results of the run for the memento.
     */
    void mergeStepResults(TestRun testRun, TestStepMemento memento);
}
