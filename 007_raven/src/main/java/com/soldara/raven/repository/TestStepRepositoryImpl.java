package com.soldara.raven.repository;

import com.atlassian.activeobjects.external.ActiveObjects;
import com.atlassian.jira.issue.Issue;
import com.soldara.raven.beans.TestStepBean;
import com.soldara.raven.beans.customfields.NativeUpdateBean;
import com.soldara.raven.model.TestStep;
import com.soldara.raven.model.TestStepMemento;
import com.soldara.raven.model.TestStepResult;
import com.soldara.raven.model.customfields.NativeField;
import com.soldara.raven.model.modulartests.TestCall;
import com.soldara.raven.model.testversion.TestVersion;
import com.soldara.raven.util.OperationResult;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import net.java.ao.DBParam;
import net.java.ao.Query;

import org.apache.commons.collections.CollectionUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class TestStepRepositoryImpl implements TestStepRepository {

    private static final Logger logger = LoggerFactory.getLogger(TestStepRepositoryImpl.class);

    /**
     * Binds the issue ID first, then the version ID.
     */
    private static final String ISSUE_AND_VERSION = "ISSUE = ? AND TEST_VERSION_ID = ?";

    private final ActiveObjects activeObjects;

    public TestStepRepositoryImpl(ActiveObjects activeObjects) {
        this.activeObjects = activeObjects;
    }

    /**
     * Turns a null version ID into the ID of the test's default version. When the test has no
     * default version it gives -1, and callers use that ID as it stands.
     */
    private int versionOf(long issueId, Integer versionId) {
        if (versionId != null) {
            return versionId;
        }
        TestVersion[] versions = activeObjects.find(TestVersion.class,
                Query.select().where("ENTITY_ID = ? AND IS_DEFAULT = ?", issueId, true).limit(1));
        return versions.length > 0 ? versions[0].getID() : -1;
    }

    @Override
    public Optional<TestStep> findById(int id) {
        return Optional.ofNullable(activeObjects.get(TestStep.class, id));
    }

    @Override
    public Optional<TestStep> findStep(int id) {
        return findById(id);
    }

    @Override
    public TestStep getStep(int id) {
        return activeObjects.get(TestStep.class, id);
    }

    @Override
    public TestStep findStep(long issueId, int index, int versionId) {
        TestStep[] steps = activeObjects.find(TestStep.class,
                Query.select().where(ISSUE_AND_VERSION + " AND INDEX = ?", issueId, versionId, index).limit(1));
        return steps.length > 0 ? steps[0] : null;
    }

    @Override
    public List<TestStep> findAll() {
        return Arrays.asList(activeObjects.find(TestStep.class));
    }

    @Override
    public List<TestStep> findByIssue(long issueId) {
        return findByIssue(issueId, null);
    }

    @Override
    public List<TestStep> findByIssue(long issueId, Integer versionId) {
        return Arrays.asList(activeObjects.find(TestStep.class, Query.select()
                .where(ISSUE_AND_VERSION, issueId, versionOf(issueId, versionId)).order("INDEX ASC")));
    }

    @Override
    public List<TestStep> findByIssueAndVersion(long issueId, Integer versionId) {
        return findByIssue(issueId, versionId);
    }

    @Override
    public List<TestStep> findSteps(long issueId, Integer versionId) {
        return findByIssue(issueId, versionId);
    }

    @Override
    public List<TestStep> getTestSteps(long issueId, Integer versionId) {
        return findByIssue(issueId, versionId);
    }

    @Override
    public TestStep findLastByVersion(long issueId, Integer versionId) {
        TestStep[] steps = activeObjects.find(TestStep.class, Query.select()
                .where(ISSUE_AND_VERSION, issueId, versionOf(issueId, versionId)).order("INDEX DESC").limit(1));
        return steps.length > 0 ? steps[0] : null;
    }

    @Override
    public TestStep getLastStep(long issueId, Integer versionId) {
        return findLastByVersion(issueId, versionId);
    }

    @Override
    public int countSteps(long issueId) {
        return countSteps(issueId, versionOf(issueId, null));
    }

    @Override
    public int countSteps(long issueId, int versionId) {
        return activeObjects.count(TestStep.class, ISSUE_AND_VERSION, issueId, versionId);
    }

    @Override
    public int countByIssue(long issueId) {
        // Counts across every version of the test, with no version condition.
        return activeObjects.count(TestStep.class, "ISSUE = ?", issueId);
    }

    @Override
    public int countExcludingCallTests(Long issueId, int versionId) {
        return activeObjects.count(TestStep.class, ISSUE_AND_VERSION + " AND TEST_CALL_ID IS NULL", issueId, versionId);
    }

    @Override
    public int countOfTests(List<Long> issueIds) {
        if (CollectionUtils.isEmpty(issueIds)) {
            return 0;
        }
        // Each test is counted under its own default version, costing one version lookup and one
        // count per test.
        return issueIds.stream().mapToInt(this::countSteps).sum();
    }

    /**
     * Indexes start at 1. An empty version gives 1, and a last index of 5 gives 6. Gaps below the
     * highest index are never reused.
     */
    private int nextIndex(long issueId, int versionId) {
        return Optional.ofNullable(findLastByVersion(issueId, versionId)).map(TestStep::getIndex).orElse(0) + 1;
    }

    /**
     * New steps always go after the last one. A null testCallId leaves TEST_CALL_ID unset.
     */
    private TestStep create(long issueId, String step, String data, String expectedResult, Integer testCallId,
            int versionId) {
        List<DBParam> params = new ArrayList<>(Arrays.asList(
                new DBParam("ISSUE", issueId),
                new DBParam("INDEX", nextIndex(issueId, versionId)),
                new DBParam("STEP", step),
                new DBParam("DATA", data),
                new DBParam("EXPECTED_RESULT", expectedResult),
                new DBParam("TEST_VERSION_ID", versionId)));
        if (testCallId != null) {
            params.add(new DBParam("TEST_CALL_ID", testCallId));
        }
        return activeObjects.create(TestStep.class, params.toArray(new DBParam[0]));
    }

    @Override
    public Optional<TestStep> createStep(long issueId, Integer versionId) {
        // An empty step has empty strings, not nulls, for its text fields.
        return Optional.ofNullable(create(issueId, "", "", "", null, versionOf(issueId, versionId)));
    }

    @Override
    public TestStep createStep(long issueId, String step, String data, String expectedResult, int versionId) {
        return create(issueId, step, data, expectedResult, null, versionId);
    }

    @Override
    public TestStep createTestCallStep(long issueId, String step, String data, String expectedResult, int testCallId,
            int versionId) {
        return create(issueId, step, data, expectedResult, testCallId, versionId);
    }

    @Override
    public Optional<TestStep> createTestCallStep(long issueId, int testCallId, Integer versionId) {
        return Optional.ofNullable(create(issueId, "", "", "", testCallId, versionOf(issueId, versionId)));
    }

    @Override
    public void updateIndex(int stepId, int index) {
        findById(stepId).ifPresent(step -> {
            step.setIndex(index);
            step.save();
        });
    }

    @Override
    public OperationResult<String> updateRank(int stepId, int rank) {
        return updateStepIndex(stepId, rank);
    }

    @Override
    public OperationResult<String> updateStepIndex(int stepId, int index) {
        Optional<TestStep> step = findById(stepId);
        if (!step.isPresent()) {
            return OperationResult.fail("Test step not found - id: " + stepId);
        }
        // Only this step changes, and the steps around it are not renumbered.
        updateIndex(stepId, index);
        return OperationResult.success("");
    }

    @Override
    public OperationResult<String> moveStep(int stepId, int index) {
        Optional<TestStep> moved = findById(stepId);
        if (!moved.isPresent()) {
            return OperationResult.fail("Test step not found - id: " + stepId);
        }
        TestStep step = moved.get();
        // A step without a test version is placed among the default version's steps.
        List<TestStep> steps = new ArrayList<>(findByIssue(step.getIssue(),
                step.getTestVersion() == null ? null : step.getTestVersion().getID()));
        // The moved step is taken out by ID before it is reinserted, so it is not counted twice.
        steps.removeIf(s -> s.getID() == stepId);
        // The index is 1-based and clamped: zero or below puts the step first, and past the end
        // puts it last. For example, with four steps, index 9 gives position min(8, 3) = 3, which
        // becomes index 4.
        steps.add(Math.max(0, Math.min(index - 1, steps.size())), step);
        // Renumbers the steps 1..n without gaps, saving only the rows whose index changed.
        for (int i = 0; i < steps.size(); i++) {
            if (steps.get(i).getIndex() != i + 1) {
                steps.get(i).setIndex(i + 1);
                steps.get(i).save();
            }
        }
        return OperationResult.success("");
    }

    @Override
    public OperationResult<String> updateRanks(Issue issue, Map<Integer, Long> ranksByStepId, Integer versionId) {
        // Steps missing from the map keep their index. Ranks are narrowed to int, and duplicate
        // ranks are stored as given.
        for (TestStep step : findByIssue(issue.getId(), versionId)) {
            Long rank = ranksByStepId.get(step.getID());
            if (rank != null && rank.intValue() != step.getIndex()) {
                step.setIndex(rank.intValue());
                step.save();
            }
        }
        return OperationResult.success("");
    }

    @Override
    public void updateNativeValue(NativeUpdateBean bean) {
        // The update logic lives in NativeField.STEP, which is handed this repository.
        NativeField.STEP.updateValue(this, bean);
    }

    @Override
    public void applyStepChanges(TestStep step, TestStepBean bean) {
        step.setStep(bean.getStep());
        step.setData(bean.getData());
        step.setExpectedResult(bean.getResult());
        step.save();
    }

    @Override
    public void setTestCall(TestStep step, TestCall testCall) {
        step.setTestCall(testCall);
        step.save();
    }

    @Override
    public void clearTestCall(TestStep step) {
        setTestCall(step, null);
    }

    @Override
    public void replaceTestCall(TestStep step, int testCallId, String note) {
        step.setTestCall(activeObjects.get(TestCall.class, testCallId));
        // The note replaces the step's action text, while its data and expected result are kept.
        step.setStep(note);
        step.save();
    }

    @Override
    public void syncTestSteps(Integer previousVersionId, Integer newVersionId) {
        // Steps are moved, not copied, so the previous version is left without steps. The query
        // filters only on version ID, so every step of that version moves.
        TestVersion newVersion = activeObjects.get(TestVersion.class, newVersionId);
        for (TestStep step : activeObjects.find(TestStep.class,
                Query.select().where("TEST_VERSION_ID = ?", previousVersionId))) {
            step.setTestVersion(newVersion);
            step.save();
        }
    }

    @Override
    public void delete(TestStep step) {
        logger.debug("Deleting test step {}", step.getID());
        // the runs keep their copies of the step and their results: they lose only the link to it
        for (TestStepMemento memento : activeObjects.find(TestStepMemento.class, Query.select().where("TEST_STEP_ID = ?", step.getID()))) {
            memento.setTestStep(null);
            memento.save();
        }
        // Both links are cleared before the step row is deleted, so no memento or result points at
        // it.
        for (TestStepResult result : activeObjects.find(TestStepResult.class, Query.select().where("TEST_STEP_ID = ?", step.getID()))) {
            result.setTestStep(null);
            result.save();
        }
        activeObjects.delete(step);
    }
}
