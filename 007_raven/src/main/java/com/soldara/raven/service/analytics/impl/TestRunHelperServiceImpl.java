package com.soldara.raven.service.analytics.impl;

import com.soldara.raven.model.TestRun;
import com.soldara.raven.model.TestRunAnalyticsBean;
import com.soldara.raven.model.TestStepResult;
import com.soldara.raven.model.parameterizedtests.TestRunIteration;
import com.soldara.raven.repository.TestStepResultRepository;
import com.soldara.raven.repository.parameterizedtests.TestRunIterationRepository;
import com.soldara.raven.service.analytics.TestRunHelperService;
import com.soldara.raven.statuses.TestRunStatus;
import com.soldara.raven.statuses.TestStatusManager;
import com.soldara.raven.statuses.steps.TestStepStatus;
import com.soldara.raven.statuses.steps.TestStepStatusManager;

import java.util.List;

/**
 * Reads the statuses and sizes of a test run for its analytics events: the number of iterations, of step
 * mementos and of the parameters of the first iteration.
 */
public class TestRunHelperServiceImpl implements TestRunHelperService {

    /**
     * The status managers turn stored status ids into status objects. The repositories supply
     * iterations, parameters and memento counts.
     */
    private final TestStatusManager testStatusManager;
    private final TestStepStatusManager testStepStatusManager;
    private final TestRunIterationRepository testRunIterationRepository;
    private final TestStepResultRepository testStepResultRepository;

    public TestRunHelperServiceImpl(TestStatusManager testStatusManager, TestStepStatusManager testStepStatusManager,
            TestRunIterationRepository testRunIterationRepository, TestStepResultRepository testStepResultRepository) {
        this.testStatusManager = testStatusManager;
        this.testStepStatusManager = testStepStatusManager;
        this.testRunIterationRepository = testRunIterationRepository;
        this.testStepResultRepository = testStepResultRepository;
    }

    @Override
    public TestRunAnalyticsBean createStepResultEventData(TestStepResult stepResult, TestRunStatus status) {
        // Maps the run status to the step status with the same id. A null status, or no step
        // status with that id, gives a null step status.
        TestStepStatus stepStatus = status == null ? null : testStepStatusManager.findStatus(status.getId()).orElse(null);
        return createStepEvent(stepResult, stepStatus);
    }

    @Override
    public TestRunAnalyticsBean createStepStatusEvent(TestStepResult stepResult, TestStepStatus status) {
        return createStepEvent(stepResult, status);
    }

    @Override
    public TestRunAnalyticsBean createTestRunEventData(TestRun testRun, boolean dataDriven) {
        List<TestRunIteration> iterations = testRunIterationRepository.getByTestRunId(testRun.getID());
        // A run-level event has no iteration or step status. dataDriven comes from the caller, not
        // from the iterations read here.
        return new TestRunAnalyticsBean(testStatusManager.getStatus(testRun.getStatus()), null, null,
                iterations.size(), testStepResultRepository.countStepMementos(testRun.getID()),
                countParameters(iterations), dataDriven);
    }

    private TestRunAnalyticsBean createStepEvent(TestStepResult stepResult, TestStepStatus stepStatus) {
        // The step result must belong to a run. All of that run's iterations are read to count
        // them.
        TestRun testRun = stepResult.getTestRun();
        List<TestRunIteration> iterations = testRunIterationRepository.getByTestRunId(testRun.getID());
        TestRunIteration iteration = stepResult.getTestRunIteration();
        // A step result outside any iteration gives a null iteration status.
        TestRunStatus iterationStatus = iteration == null ? null : testStatusManager.getStatus(iteration.getStatus());
        // The event counts as data driven exactly when the run has at least one iteration.
        return new TestRunAnalyticsBean(testStatusManager.getStatus(testRun.getStatus()), iterationStatus, stepStatus,
                iterations.size(), testStepResultRepository.countStepMementos(testRun.getID()),
                countParameters(iterations), !iterations.isEmpty());
    }

    /**
     * Counts only the first iteration's parameters. For example, three iterations whose first has
     * two parameters give 2. No iterations give 0 without a parameter query.
     */
    private int countParameters(List<TestRunIteration> iterations) {
        return iterations.isEmpty() ? 0 : testRunIterationRepository.getParameters(iterations.get(0).getID()).size();
    }
}
