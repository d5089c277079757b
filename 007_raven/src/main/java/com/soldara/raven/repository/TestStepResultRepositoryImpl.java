package com.soldara.raven.repository;

import com.atlassian.activeobjects.external.ActiveObjects;
import com.soldara.raven.model.TestRun;
import com.soldara.raven.model.TestRunDefect;
import com.soldara.raven.model.TestStep;
import com.soldara.raven.model.TestStepMemento;
import com.soldara.raven.model.TestStepResult;
import com.soldara.raven.statuses.TestRunStatus;
import com.soldara.raven.util.ActiveObjectsUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import net.java.ao.DBParam;
import net.java.ao.Query;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang3.ArrayUtils;
import org.jetbrains.annotations.Nullable;

public class TestStepResultRepositoryImpl implements TestStepResultRepository {

    private static final String BY_RUN = "TEST_RUN_ID = ?";

    private final ActiveObjects activeObjects;

    public TestStepResultRepositoryImpl(ActiveObjects activeObjects) {
        this.activeObjects = activeObjects;
    }

    /**
     * Returns a resizable copy, because Arrays.asList alone cannot add or remove elements.
     */
    private static <T> List<T> list(T[] entities) {
        return new ArrayList<>(Arrays.asList(entities));
    }

    @Override
    public TestStepMemento createMemento(int index, String step, String data, String expectedResult,
            @Nullable Integer testStepId, @Nullable Integer testRunId, @Nullable Long testCallMementoId) {
        // The optional links are added only when non-null, so their columns stay unset rather than
        // being bound to null.
        List<DBParam> params = new ArrayList<>(Arrays.asList(
                new DBParam("INDEX", index),
                new DBParam("STEP", step),
                new DBParam("DATA", data),
                new DBParam("EXPECTED_RESULT", expectedResult)));
        if (testStepId != null) {
            params.add(new DBParam("TEST_STEP_ID", testStepId));
        }
        if (testRunId != null) {
            params.add(new DBParam("TEST_RUN_ID", testRunId));
        }
        if (testCallMementoId != null) {
            params.add(new DBParam("TEST_CALL_MEMENTO_ID", testCallMementoId));
        }
        return activeObjects.create(TestStepMemento.class, params.toArray(new DBParam[0]));
    }

    @Override
    public TestStepMemento createTestStepMemento(int index, String step, String data, String expectedResult,
            @Nullable Integer testStepId, int testRunId, @Nullable Long testCallMementoId) {
        return createMemento(index, step, data, expectedResult, testStepId, testRunId, testCallMementoId);
    }

    @Override
    public Optional<TestStepMemento> createStepMemento(TestStep testStep, TestRun testRun) {
        // The next index is the highest plus one. A run with no mementos gives 1, and indexes 1, 2
        // and 5 give 6. All of the run's mementos are loaded to find it.
        int index = getStepMementos(testRun.getID()).stream().mapToInt(TestStepMemento::getIndex).max().orElse(0) + 1;
        return createStepMemento(testStep, testRun, index);
    }

    @Override
    public Optional<TestStepMemento> createStepMemento(TestStep testStep, TestRun testRun, int index) {
        return Optional.ofNullable(createMemento(index, testStep.getStep(), testStep.getData(),
                testStep.getExpectedResult(), testStep.getID(), testRun.getID(), null));
    }

    @Override
    public Optional<TestStepMemento> createStepMemento(TestStep testStep, TestRun testRun, int index,
            long testCallMementoId) {
        return Optional.ofNullable(createMemento(index, testStep.getStep(), testStep.getData(),
                testStep.getExpectedResult(), testStep.getID(), testRun.getID(), testCallMementoId));
    }

    @Override
    public List<TestStepMemento> getStepMementos(int testRunId) {
        // Equal indexes are ordered by ID, so the order stays stable.
        return list(activeObjects.find(TestStepMemento.class,
                Query.select().where(BY_RUN, testRunId).order("INDEX ASC, ID ASC")));
    }

    @Override
    public Optional<TestStepMemento> findStepMemento(int testRunId, int testStepId) {
        return Arrays.stream(activeObjects.find(TestStepMemento.class,
                Query.select().where(BY_RUN + " AND TEST_STEP_ID = ?", testRunId, testStepId).limit(1))).findFirst();
    }

    @Override
    public Optional<TestStepMemento> findMemento(int mementoId) {
        return Optional.ofNullable(activeObjects.get(TestStepMemento.class, mementoId));
    }

    @Override
    public int countStepMementos(int testRunId) {
        return activeObjects.count(TestStepMemento.class, BY_RUN, testRunId);
    }

    @Override
    public void updateStepMemento(TestStepMemento memento) {
        memento.save();
    }

    @Override
    public void deleteStepMemento(TestStepMemento memento) {
        // The results and their defects are deleted before the memento that they reference.
        getStepResults(memento).forEach(result -> deleteStepResult(result.getID()));
        activeObjects.delete(memento);
    }

    @Override
    public void deleteStepMementos(Set<Integer> mementoIds) {
        if (CollectionUtils.isEmpty(mementoIds)) {
            return;
        }
        // Mementos whose ID is in the set are loaded and deleted one by one, each with its
        // results.
        ActiveObjectsUtil.findWithList(activeObjects, TestStepMemento.class, null, "ID", mementoIds.toArray())
                .forEach(this::deleteStepMemento);
    }

    /**
     * The run is required. The memento, step and iteration are linked only when given.
     */
    private TestStepResult createResult(@Nullable TestStepMemento memento, @Nullable TestStep testStep, int testRunId,
            int status, String comment, String actualResult, @Nullable Long iterationId) {
        List<DBParam> params = new ArrayList<>(Arrays.asList(
                new DBParam("TEST_RUN_ID", testRunId),
                new DBParam("STATUS", status),
                new DBParam("COMMENT", comment),
                new DBParam("ACTUAL_RESULT", actualResult)));
        if (memento != null) {
            params.add(new DBParam("TEST_STEP_MEMENTO_ID", memento.getID()));
        }
        if (testStep != null) {
            params.add(new DBParam("TEST_STEP_ID", testStep.getID()));
        }
        if (iterationId != null) {
            params.add(new DBParam("TEST_RUN_ITERATION_ID", iterationId));
        }
        return activeObjects.create(TestStepResult.class, params.toArray(new DBParam[0]));
    }

    @Override
    public TestStepResult create(TestStepMemento memento, int status, String actualResult,
            @Nullable Long iterationId) {
        // The result is stored with a null comment.
        return create(memento, status, null, actualResult, iterationId);
    }

    @Override
    public TestStepResult create(TestStepMemento memento, int status, String comment, String actualResult,
            @Nullable Long iterationId) {
        // The run comes from the memento, so the memento must belong to a run.
        return createResult(memento, memento.getTestStep(), memento.getTestRun().getID(), status, comment,
                actualResult, iterationId);
    }

    @Override
    public TestStepResult createResult(TestStep testStep, TestRun testRun, int status, String comment,
            String actualResult, @Nullable Long iterationId) {
        // When the run has no memento of the step, the result is created without one and
        // countToFix counts it.
        TestStepMemento memento = findStepMemento(testRun.getID(), testStep.getID()).orElse(null);
        return createResult(memento, testStep, testRun.getID(), status, comment, actualResult, iterationId);
    }

    @Override
    public TestStepResult createResultWithoutStep(TestRun testRun, int status, String comment, String actualResult,
            @Nullable Long iterationId) {
        return createResult(null, null, testRun.getID(), status, comment, actualResult, iterationId);
    }

    @Override
    public TestStepResult findById(int id) {
        return activeObjects.get(TestStepResult.class, id);
    }

    @Override
    public TestStepResult getById(int id) {
        return findById(id);
    }

    @Override
    public TestStepResult getResult(int id) {
        return findById(id);
    }

    /**
     * SQL "= ?" never matches NULL, so a null iteration uses IS NULL and binds no parameter for
     * it.
     */
    private static String iterationCondition(@Nullable Long iterationId) {
        return iterationId == null ? " AND TEST_RUN_ITERATION_ID IS NULL" : " AND TEST_RUN_ITERATION_ID = ?";
    }

    /**
     * The iteration ID goes last because its placeholder comes last. A null adds nothing, matching
     * the IS NULL form.
     */
    private static Object[] params(@Nullable Long iterationId, Object... params) {
        List<Object> all = new ArrayList<>(Arrays.asList(params));
        if (iterationId != null) {
            all.add(iterationId);
        }
        return all.toArray();
    }

    @Override
    public TestStepResult findResult(TestStep testStep, TestRun testRun, @Nullable Long iterationId) {
        TestStepResult[] results = activeObjects.find(TestStepResult.class, Query.select()
                .where(BY_RUN + " AND TEST_STEP_ID = ?" + iterationCondition(iterationId),
                        params(iterationId, testRun.getID(), testStep.getID()))
                .limit(1));
        return results.length > 0 ? results[0] : null;
    }

    @Override
    public Optional<TestStepResult> findStepResult(long mementoId, int testRunId, long iterationId) {
        // The iteration is always bound with "= ?", so results without an iteration are never
        // returned.
        return Arrays.stream(activeObjects.find(TestStepResult.class, Query.select()
                .where(BY_RUN + " AND TEST_STEP_MEMENTO_ID = ? AND TEST_RUN_ITERATION_ID = ?", testRunId, mementoId,
                        iterationId)
                .limit(1))).findFirst();
    }

    @Override
    public List<TestStepResult> findByTestRun(TestRun testRun) {
        return list(activeObjects.find(TestStepResult.class,
                Query.select().where(BY_RUN, testRun.getID()).order("ID ASC")));
    }

    @Override
    public List<TestStepResult> findByRun(TestRun testRun) {
        return findByTestRun(testRun);
    }

    @Override
    public List<TestStepResult> getByTestRun(TestRun testRun) {
        return findByTestRun(testRun);
    }

    @Override
    public List<TestStepResult> findByRunAndParent(TestRun testRun, @Nullable Long iterationId) {
        return findByTestRunAndIteration(testRun, iterationId);
    }

    @Override
    public List<TestStepResult> findByTestRunAndIteration(TestRun testRun, Long iterationId) {
        // A null iterationId is accepted here and selects the results that have no iteration.
        return list(activeObjects.find(TestStepResult.class, Query.select()
                .where(BY_RUN + iterationCondition(iterationId), params(iterationId, testRun.getID()))
                .order("ID ASC")));
    }

    @Override
    public List<TestStepResult> getStepResults(TestStepMemento memento) {
        return list(activeObjects.find(TestStepResult.class,
                Query.select().where("TEST_STEP_MEMENTO_ID = ?", memento.getID())));
    }

    @Override
    public List<TestStepResult> findByStatusId(int statusId) {
        return list(activeObjects.find(TestStepResult.class, Query.select().where("STATUS = ?", statusId)));
    }

    @Override
    public int count() {
        return activeObjects.count(TestStepResult.class, Query.select());
    }

    @Override
    public int countStepResults(int testRunId) {
        return activeObjects.count(TestStepResult.class, BY_RUN, testRunId);
    }

    @Override
    public int countStepResultsForStep(int testRunId, long testStepId) {
        return activeObjects.count(TestStepResult.class, BY_RUN + " AND TEST_STEP_ID = ?", testRunId, testStepId);
    }

    @Override
    public int countToFix() {
        // Results without a memento are what countToFix and hasIntegrityIssues report.
        return activeObjects.count(TestStepResult.class, Query.select().where("TEST_STEP_MEMENTO_ID IS NULL"));
    }

    @Override
    public boolean hasIntegrityIssues() {
        return countToFix() > 0;
    }

    @Override
    public boolean hasOrphans() {
        return activeObjects.count(TestStepResult.class, Query.select().where("TEST_RUN_ID IS NULL")) > 0;
    }

    @Override
    public void save(TestStepResult result) {
        result.save();
    }

    @Override
    public void updateStepResult(TestStepResult result) {
        result.save();
    }

    @Override
    public void updateStatuses(List<Integer> resultIds, TestRunStatus status) {
        if (CollectionUtils.isEmpty(resultIds)) {
            return;
        }
        // IDs that match no result are skipped. The status is stored by its ID.
        for (TestStepResult result : ActiveObjectsUtil.findWithList(activeObjects, TestStepResult.class, null, "ID",
                resultIds.toArray())) {
            result.setStatus(status.getId());
            result.save();
        }
    }

    @Override
    public void replaceStatus(int newStatusId, int oldStatusId) {
        for (TestStepResult result : findByStatusId(oldStatusId)) {
            result.setStatus(newStatusId);
            result.save();
        }
    }

    @Override
    public void deleteStepResult(int id) {
        TestStepResult result = findById(id);
        // An unknown ID does nothing. The defects are removed before the result that they
        // reference.
        if (result != null) {
            deleteDefects(id);
            activeObjects.delete(result);
        }
    }

    @Override
    public void deleteByTestRun(TestRun testRun) {
        // Deletes defects, then results, then mementos, so no row is removed while another row of
        // the run still references it.
        deleteDefectsByTestRun(testRun.getID());
        activeObjects.deleteWithSQL(TestStepResult.class, BY_RUN, testRun.getID());
        activeObjects.deleteWithSQL(TestStepMemento.class, BY_RUN, testRun.getID());
    }

    /**
     * Returns null when the result is missing or already has the same issue and app ID. Two null
     * app IDs count as equal. A null app ID makes the defect local.
     */
    private TestRunDefect addDefect(int stepResultId, Long defectIssueId, @Nullable String appId) {
        TestStepResult result = findById(stepResultId);
        if (result == null) {
            return null;
        }
        boolean exists = findDefects(stepResultId).stream()
                .anyMatch(defect -> Objects.equals(defect.getDefectIssue(), defectIssueId)
                        && Objects.equals(defect.getAppId(), appId));
        if (exists) {
            return null;
        }
        List<DBParam> params = new ArrayList<>(Arrays.asList(
                new DBParam("TEST_RUN_ID", result.getTestRun().getID()),
                new DBParam("TEST_STEP_RESULT_ID", stepResultId),
                new DBParam("DEFECT_ISSUE", defectIssueId)));
        if (appId != null) {
            params.add(new DBParam("APP_ID", appId));
        }
        return activeObjects.create(TestRunDefect.class, params.toArray(new DBParam[0]));
    }

    @Override
    public TestRunDefect addDefect(int stepResultId, long defectIssueId) {
        return addDefect(stepResultId, defectIssueId, null);
    }

    @Override
    public TestRunDefect addDefectWithAppId(int stepResultId, long defectIssueId, String appId) {
        return addDefect(stepResultId, defectIssueId, appId);
    }

    @Override
    public TestRunDefect addRemoteDefect(int stepResultId, Long defectIssueId, String appId) {
        return addDefect(stepResultId, defectIssueId, appId);
    }

    @Override
    public List<TestRunDefect> findDefects(int stepResultId) {
        return list(activeObjects.find(TestRunDefect.class,
                Query.select().where("TEST_STEP_RESULT_ID = ?", stepResultId).order("ID ASC")));
    }

    @Override
    public List<TestRunDefect> findLocalDefects(int stepResultId) {
        // A defect is local when it has no app ID.
        return findDefects(stepResultId).stream().filter(defect -> defect.getAppId() == null)
                .collect(Collectors.toList());
    }

    @Override
    public List<TestRunDefect> findRemoteDefects(int stepResultId) {
        return findDefects(stepResultId).stream().filter(defect -> defect.getAppId() != null)
                .collect(Collectors.toList());
    }

    @Override
    public void removeDefects(int stepResultId, Long[] defectIssueIds) {
        if (ArrayUtils.isEmpty(defectIssueIds)) {
            return;
        }
        List<Long> ids = Arrays.asList(defectIssueIds);
        // Only local defects are matched, so remote defects with the same issue ID are kept.
        TestRunDefect[] defects = findLocalDefects(stepResultId).stream()
                .filter(defect -> ids.contains(defect.getDefectIssue()))
                .toArray(TestRunDefect[]::new);
        if (defects.length > 0) {
            activeObjects.delete(defects);
        }
    }

    @Override
    public void removeRemoteDefect(int stepResultId, Long defectIssueId, String appId) {
        // Matches on both the issue ID and the app ID.
        TestRunDefect[] defects = findRemoteDefects(stepResultId).stream()
                .filter(defect -> Objects.equals(defect.getDefectIssue(), defectIssueId)
                        && Objects.equals(defect.getAppId(), appId))
                .toArray(TestRunDefect[]::new);
        if (defects.length > 0) {
            activeObjects.delete(defects);
        }
    }

    @Override
    public void deleteDefects(int stepResultId) {
        activeObjects.deleteWithSQL(TestRunDefect.class, "TEST_STEP_RESULT_ID = ?", stepResultId);
    }

    @Override
    public void deleteDefectsByTestRun(int testRunId) {
        // Defects of the run that belong to no step result are kept.
        activeObjects.deleteWithSQL(TestRunDefect.class, BY_RUN + " AND TEST_STEP_RESULT_ID IS NOT NULL", testRunId);
    }
}
