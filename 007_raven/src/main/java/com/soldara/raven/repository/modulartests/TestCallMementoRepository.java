package com.soldara.raven.repository.modulartests;

import com.soldara.raven.RavenComponent;
import com.soldara.raven.model.TestRun;
import com.soldara.raven.model.modulartests.TestCallMemento;
import com.soldara.raven.model.modulartests.TestCallParamMem;
import com.soldara.raven.parameterizedtest.dataset.bean.DatasetParameter;

import java.util.Collection;
import java.util.List;
import java.util.Optional;
import java.util.Set;

/**
 * The test calls of test runs as they were when the run was expanded (call mementos), with the
 * chain of calling mementos and the parameter mementos of each call.
 */
@RavenComponent
public interface TestCallMementoRepository {

    /**
     * A memento of the call of the called issue in the run, inside the ancestor call (may be null).
     */
    Optional<TestCallMemento> create(long testRunId, long calledIssueId, Long testCallId, TestCallMemento ancestor);

    /**
     * Empty for a null id as well as for an unknown one.
     */
    Optional<TestCallMemento> findById(Long id);

    List<TestCallMemento> findByIds(Collection<? extends Number> ids);

    /**
     * Ordered by memento id, ascending.
     */
    List<TestCallMemento> getByTestRunId(long testRunId);

    int countByTestRunId(long testRunId);

    /**
     * The ids of the calling mementos, from the direct one up.
     */
    List<Long> getParentCallIds(TestCallMemento testCallMemento);

    /**
     * The parameter mementos of the call, as parameters whose id is the parameter memento's.
     */
    List<DatasetParameter> getParams(long testCallMementoId);

    /**
     * Links the parameter memento to the call memento; empty when either of the two does not
     * exist.
     */
    Optional<TestCallParamMem> createCallParamMemento(long testCallMementoId, long paramMementoId);

    /**
     * The parameters' ids are parameter memento ids, as getParams returns them; a parameter not
     * linked to the call is ignored.
     */
    void removeCallParameters(TestCallMemento testCallMemento, List<DatasetParameter> parameters);

    /**
     * Deletes the call mementos of the run that no step memento of the run uses, directly or as an
     * ancestor.
     */
    void cleanUpCallMementos(TestRun testRun);

    /**
     * Also deletes the parameter links of the mementos; a null or empty set does nothing.
     */
    void deleteCallMementos(Set<Long> ids);

    /**
     * Deletes the call mementos of the runs.
     */
    void delete(Collection<? extends Number> testRunIds);

    /**
     * These default methods are other names for the abstract ones and add no behaviour of their
     * own.
     */
    default Optional<TestCallMemento> getTestCallMemento(Long id) {
        return findById(id);
    }

    default Optional<TestCallMemento> createTestCallMemento(long testRunId, long calledIssueId, Long testCallId,
            TestCallMemento ancestor) {
        return create(testRunId, calledIssueId, testCallId, ancestor);
    }

    /**
     * Widens the Integer call id to Long; create stores it back as an int, and a null id stays
     * null.
     */
    default Optional<TestCallMemento> createCallMemento(long testRunId, Long calledIssueId, Integer testCallId,
            TestCallMemento parent) {
        return create(testRunId, calledIssueId, testCallId == null ? null : testCallId.longValue(), parent);
    }

    default List<TestCallMemento> getCallMementos(long testRunId) {
        return getByTestRunId(testRunId);
    }

    default List<DatasetParameter> getCallParameters(long testCallMementoId) {
        return getParams(testCallMementoId);
    }

    default Optional<TestCallParamMem> addParamMemento(long testCallMementoId, long paramMementoId) {
        return createCallParamMemento(testCallMementoId, paramMementoId);
    }
}
