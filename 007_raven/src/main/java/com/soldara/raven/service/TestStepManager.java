package com.soldara.raven.service;

import com.atlassian.jira.issue.Issue;
import com.soldara.raven.RavenComponent;
import com.soldara.raven.beans.TestStepBean;
import com.soldara.raven.model.TestStep;
import com.soldara.raven.model.modulartests.TestCall;

import java.util.List;

/**
 * The manual test steps of test versions, stored as entities.
 */
@RavenComponent
public interface TestStepManager {
    /**
     * The steps of the test version, ordered by index.
     */
    List<TestStep> getSteps(Issue issue, Integer testVersionId);

    /**
     * Same as {@link #getSteps}.
     */
    List<TestStep> getStepsForIssue(Issue issue, Integer testVersionId);

    /**
     * Same as {@link #getSteps}.
     */
    List<TestStep> getTestSteps(Issue issue, Integer testVersionId);

    /**
     * The step that holds the test call.
     */
    TestStep getTestStep(TestCall call);

    /**
     * The index a step appended to the test version gets.
     */
    int getNextStepIndex(Issue issue, Integer testVersionId);

    /**
     * Appends the steps to the test version; returns the created steps.
     */
    List<TestStep> createSteps(Issue issue, List<TestStepBean> steps, int testVersionId);

    /**
     * Appends a copy of the step to the issue's editable test version.
     */
    TestStep copyStep(TestStep step, Issue issue);

    /**
     * Removes one step. removeStep is documented as the same.
     */
    void delete(TestStep step);

    /**
     * Same as {@link #delete}.
     */
    void removeStep(TestStep step);

    /**
     * List form of removing steps.
     */
    void removeSteps(List<TestStep> steps);

    /**
     * This list overload is distinct from deleteTestSteps(Issue), which clears every version of
     * the test. Overload resolution picks between them by argument type.
     */
    void deleteTestSteps(List<TestStep> steps);

    /**
     * Deletes the steps of every version of the test.
     */
    void deleteTestSteps(Issue issue);

    /**
     * Deletes the steps of the test version.
     */
    void deleteSteps(Issue issue, Integer testVersionId);

    /**
     * Same as {@link #deleteSteps}.
     */
    void deleteStepsForIssue(Issue issue, Integer testVersionId);

    /**
     * Same as {@link #deleteSteps}.
     */
    void clearSteps(Issue issue, Integer testVersionId);
}
