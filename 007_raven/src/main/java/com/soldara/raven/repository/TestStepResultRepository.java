package com.soldara.raven.repository;

import com.soldara.raven.RavenComponent;
import com.soldara.raven.model.TestRun;
import com.soldara.raven.model.TestRunDefect;
import com.soldara.raven.model.TestStep;
import com.soldara.raven.model.TestStepMemento;
import com.soldara.raven.model.TestStepResult;
import com.soldara.raven.statuses.TestRunStatus;

import java.util.List;
import java.util.Optional;
import java.util.Set;

import org.jetbrains.annotations.Nullable;

/**
 * The steps of test runs as they were when the run was created (step mementos), the results of
 * those steps, by iteration for data-driven runs, and the defects of the results.
 */
@RavenComponent
public interface TestStepResultRepository {

    /**
     * Null IDs leave those link columns unset.
     */
    TestStepMemento createMemento(int index, String step, String data, String expectedResult,
            @Nullable Integer testStepId, @Nullable Integer testRunId, @Nullable Long testCallMementoId);

    /**
     * Same as createMemento, but the run is required.
     */
    TestStepMemento createTestStepMemento(int index, String step, String data, String expectedResult,
            @Nullable Integer testStepId, int testRunId, @Nullable Long testCallMementoId);

    /**
     * A memento of the step after the run's last one.
     */
    Optional<TestStepMemento> createStepMemento(TestStep testStep, TestRun testRun);

    /**
     * Copies the step's text into a memento at the given index. Other mementos are not shifted.
     */
    Optional<TestStepMemento> createStepMemento(TestStep testStep, TestRun testRun, int index);

    /**
     * Same as the three-argument form, and also links the memento to the test call memento.
     */
    Optional<TestStepMemento> createStepMemento(TestStep testStep, TestRun testRun, int index,
            long testCallMementoId);

    /**
     * The step mementos of the run, by index.
     */
    List<TestStepMemento> getStepMementos(int testRunId);

    /**
     * The first memento of the run that was copied from the step, or empty.
     */
    Optional<TestStepMemento> findStepMemento(int testRunId, int testStepId);

    /**
     * Empty when no memento has the ID.
     */
    Optional<TestStepMemento> findMemento(int mementoId);

    int countStepMementos(int testRunId);

    void updateStepMemento(TestStepMemento memento);

    /**
     * Deletes the memento with its results.
     */
    void deleteStepMemento(TestStepMemento memento);

    /**
     * Each memento is deleted with its results and their defects. A null or empty set does
     * nothing.
     */
    void deleteStepMementos(Set<Integer> mementoIds);

    TestStepResult create(TestStepMemento memento, int status, String actualResult, @Nullable Long iterationId);

    TestStepResult create(TestStepMemento memento, int status, String comment, String actualResult,
            @Nullable Long iterationId);

    /**
     * The result is linked to the run's memento of the step when one exists, and otherwise has
     * none.
     */
    TestStepResult createResult(TestStep testStep, TestRun testRun, int status, String comment, String actualResult,
            @Nullable Long iterationId);

    /**
     * The result has neither a step nor a memento, so countToFix counts it.
     */
    TestStepResult createResultWithoutStep(TestRun testRun, int status, String comment, String actualResult,
            @Nullable Long iterationId);

    /**
     * Null when no result has the ID.
     */
    TestStepResult findById(int id);

    /**
     * Same as findById.
     */
    TestStepResult getById(int id);

    /**
     * Same as findById.
     */
    TestStepResult getResult(int id);

    /**
     * The first result of the step in the run for the iteration. A null iteration matches only
     * results that have no iteration. Returns null when there is none.
     */
    TestStepResult findResult(TestStep testStep, TestRun testRun, @Nullable Long iterationId);

    /**
     * Matches by memento. Results without an iteration are never found here.
     */
    Optional<TestStepResult> findStepResult(long mementoId, int testRunId, long iterationId);

    List<TestStepResult> findByTestRun(TestRun testRun);

    List<TestStepResult> findByRun(TestRun testRun);

    List<TestStepResult> getByTestRun(TestRun testRun);

    /**
     * The results of the run in the iteration they were created for (null: the results of no iteration).
     */
    List<TestStepResult> findByRunAndParent(TestRun testRun, @Nullable Long iterationId);

    List<TestStepResult> findByTestRunAndIteration(TestRun testRun, Long iterationId);

    List<TestStepResult> getStepResults(TestStepMemento memento);

    /**
     * Results whose stored status ID equals statusId.
     */
    List<TestStepResult> findByStatusId(int statusId);

    int count();

    int countStepResults(int testRunId);

    int countStepResultsForStep(int testRunId, long testStepId);

    /**
     * The number of results that have no step memento.
     */
    int countToFix();

    boolean hasIntegrityIssues();

    /**
     * Whether some result belongs to no test run.
     */
    boolean hasOrphans();

    void save(TestStepResult result);

    void updateStepResult(TestStepResult result);

    void updateStatuses(List<Integer> resultIds, TestRunStatus status);

    /**
     * Moves every result with the old status to the new status.
     */
    void replaceStatus(int newStatusId, int oldStatusId);

    void deleteStepResult(int id);

    /**
     * Deletes the run's step results, their defects and the run's step mementos.
     */
    void deleteByTestRun(TestRun testRun);

    /**
     * Adds the local defect to the result; null when the result has it already.
     */
    TestRunDefect addDefect(int stepResultId, long defectIssueId);

    TestRunDefect addDefectWithAppId(int stepResultId, long defectIssueId, String appId);

    /**
     * Same as addDefectWithAppId.
     */
    TestRunDefect addRemoteDefect(int stepResultId, Long defectIssueId, String appId);

    List<TestRunDefect> findDefects(int stepResultId);

    List<TestRunDefect> findLocalDefects(int stepResultId);

    List<TestRunDefect> findRemoteDefects(int stepResultId);

    /**
     * Removes only the local defects with those issue IDs. A null or empty array does nothing.
     */
    void removeDefects(int stepResultId, Long[] defectIssueIds);

    void removeRemoteDefect(int stepResultId, Long defectIssueId, String appId);

    void deleteDefects(int stepResultId);

    /**
     * Removes only the run's defects that belong to a step result.
     */
    void deleteDefectsByTestRun(int testRunId);
}
