package com.soldara.raven.service.impl;

import com.atlassian.activeobjects.external.ActiveObjects;
import com.atlassian.jira.issue.Issue;
import com.soldara.raven.beans.TestStepBean;
import com.soldara.raven.model.TestStep;
import com.soldara.raven.model.modulartests.TestCall;
import com.soldara.raven.repository.TestStepRepository;
import com.soldara.raven.service.TestStepManager;
import com.soldara.raven.service.testversion.TestVersionManager;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.stream.Collectors;

import net.java.ao.Query;

/**
 * Test steps kept through the step repository; indexes start at 1 within a test version.
 */
public class TestStepManagerImpl implements TestStepManager {

    private final TestStepRepository testStepRepository;
    private final TestVersionManager testVersionManager;
    private final ActiveObjects activeObjects;

    public TestStepManagerImpl(final TestStepRepository testStepRepository, final TestVersionManager testVersionManager,
                               final ActiveObjects activeObjects) {
        this.testStepRepository = testStepRepository;
        this.testVersionManager = testVersionManager;
        this.activeObjects = activeObjects;
    }

    @Override
    public List<TestStep> getSteps(Issue issue, Integer testVersionId) {
        // Sorted by index here, so the repository's order does not matter. The sort is stable, so
        // steps with equal indexes keep the repository order.
        return testStepRepository.findByIssueAndVersion(issue.getId(), testVersionId).stream()
                .sorted(Comparator.comparingInt(TestStep::getIndex))
                .collect(Collectors.toList());
    }

    @Override
    public List<TestStep> getStepsForIssue(Issue issue, Integer testVersionId) {
        return getSteps(issue, testVersionId);
    }

    @Override
    public List<TestStep> getTestSteps(Issue issue, Integer testVersionId) {
        return getSteps(issue, testVersionId);
    }

    @Override
    public TestStep getTestStep(TestCall call) {
        // Looked up by the TEST_CALL_ID column. When several steps match, the first one returned
        // is used; when none match, the result is null.
        final TestStep[] steps = activeObjects.find(TestStep.class, Query.select().where("TEST_CALL_ID = ?", call.getID()));
        return steps.length == 0 ? null : steps[0];
    }

    @Override
    public int getNextStepIndex(Issue issue, Integer testVersionId) {
        final TestStep last = testStepRepository.getLastStep(issue.getId(), testVersionId);
        // No step gives 1. Otherwise the result is one past the index of the step the repository
        // returns as last, e.g. 3 gives 4.
        return last == null ? 1 : last.getIndex() + 1;
    }

    @Override
    public List<TestStep> createSteps(Issue issue, List<TestStepBean> steps, int testVersionId) {
        // Created one by one in list order, and returned in that same order. An empty list creates
        // nothing.
        final List<TestStep> created = new ArrayList<>();
        for (TestStepBean bean : steps) {
            created.add(testStepRepository.createStep(issue.getId(), bean.getStep(), bean.getData(), bean.getResult(),
                    testVersionId));
        }
        return created;
    }

    @Override
    public TestStep copyStep(TestStep step, Issue issue) {
        // The copy goes into the editable version of the target issue, not the source step's
        // version. The expected result is stored as the new step's result.
        final int versionId = testVersionManager.getEditableVersionId(issue.getId());
        return testStepRepository.createStep(issue.getId(), step.getStep(), step.getData(), step.getExpectedResult(), versionId);
    }

    @Override
    public void delete(TestStep step) {
        testStepRepository.delete(step);
    }

    @Override
    public void removeStep(TestStep step) {
        delete(step);
    }

    @Override
    public void removeSteps(List<TestStep> steps) {
        // Every removal goes through delete, so all removal and clearing methods share its
        // behaviour.
        steps.forEach(this::delete);
    }

    @Override
    public void deleteTestSteps(List<TestStep> steps) {
        removeSteps(steps);
    }

    @Override
    public void deleteTestSteps(Issue issue) {
        // Covers the steps of every test version of the issue.
        removeSteps(testStepRepository.findByIssue(issue.getId()));
    }

    @Override
    public void deleteSteps(Issue issue, Integer testVersionId) {
        // Only the steps of the given version. Steps of other versions stay.
        removeSteps(testStepRepository.findByIssueAndVersion(issue.getId(), testVersionId));
    }

    @Override
    public void deleteStepsForIssue(Issue issue, Integer testVersionId) {
        deleteSteps(issue, testVersionId);
    }

    @Override
    public void clearSteps(Issue issue, Integer testVersionId) {
        deleteSteps(issue, testVersionId);
    }
}
