package com.soldara.raven.repository.modulartests;

import com.atlassian.activeobjects.external.ActiveObjects;
import com.google.common.collect.Iterables;
import com.soldara.raven.model.TestRun;
import com.soldara.raven.model.TestStepMemento;
import com.soldara.raven.model.modulartests.TestCallMemento;
import com.soldara.raven.model.modulartests.TestCallParamMem;
import com.soldara.raven.model.parameterizedtests.ParamMemento;
import com.soldara.raven.parameterizedtest.dataset.bean.DatasetParameter;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import net.java.ao.DBParam;
import net.java.ao.Query;
import net.java.ao.RawEntity;

public class TestCallMementoRepositoryImpl implements TestCallMementoRepository {

    /**
     * Largest number of ids put in one IN clause. For example, 2,500 ids run as three statements
     * of 1,000, 1,000 and 500.
     */
    private static final int IN_BATCH = 1_000;
    private static final String BY_RUN = TestCallMemento.TEST_RUN_ID + " = ?";
    private static final String BY_CALL = TestCallParamMem.TEST_CALL_MEM + " = ?";

    private final ActiveObjects activeObjects;

    public TestCallMementoRepositoryImpl(ActiveObjects activeObjects) {
        this.activeObjects = activeObjects;
    }

    @Override
    public Optional<TestCallMemento> create(long testRunId, long calledIssueId, Long testCallId, TestCallMemento ancestor) {
        return Optional.ofNullable(activeObjects.create(TestCallMemento.class,
                new DBParam(TestCallMemento.TEST_RUN_ID, testRunId),
                new DBParam(TestCallMemento.CALLED_ISSUE_ID, calledIssueId),
                new DBParam(TestCallMemento.TEST_CALL_ID, testCallId == null ? null : testCallId.intValue()),
                new DBParam(TestCallMemento.ANCESTOR_TEST_CALL_MEM_ID, ancestor == null ? null : ancestor.getID())));
    }

    @Override
    public Optional<TestCallMemento> findById(Long id) {
        // A null id returns empty without a query.
        return id == null ? Optional.empty() : Optional.ofNullable(activeObjects.get(TestCallMemento.class, id));
    }

    @Override
    public List<TestCallMemento> findByIds(Collection<? extends Number> ids) {
        return findIn(TestCallMemento.class, TestCallMemento.ID, longs(ids));
    }

    @Override
    public List<TestCallMemento> getByTestRunId(long testRunId) {
        return Arrays.asList(activeObjects.find(TestCallMemento.class,
                Query.select().where(BY_RUN, testRunId).order(TestCallMemento.ID + " ASC")));
    }

    @Override
    public int countByTestRunId(long testRunId) {
        return activeObjects.count(TestCallMemento.class, BY_RUN, testRunId);
    }

    @Override
    public List<Long> getParentCallIds(TestCallMemento testCallMemento) {
        List<Long> parents = new ArrayList<>();
        Long ancestorId = testCallMemento.getAncestorTestCallMemId();
        // The contains check ends the walk on a cycle instead of looping forever. An ancestor
        // whose record is gone is still added, and the walk stops after it. For example, C inside
        // B inside A gives [B, A].
        while (ancestorId != null && !parents.contains(ancestorId)) {
            parents.add(ancestorId);
            ancestorId = findById(ancestorId).map(TestCallMemento::getAncestorTestCallMemId).orElse(null);
        }
        return parents;
    }

    @Override
    public List<DatasetParameter> getParams(long testCallMementoId) {
        // Link rows are read in id order, so parameters come back in the order they were linked.
        // Links whose parameter memento no longer exists are dropped.
        return Arrays.stream(activeObjects.find(TestCallParamMem.class,
                Query.select().where(BY_CALL, testCallMementoId).order(TestCallParamMem.ID + " ASC")))
                .map(TestCallParamMem::getParamMemento)
                .filter(Objects::nonNull)
                .map(memento -> new DatasetParameter(memento.getID(), memento.getName(), memento.getValue(), 0))
                .collect(Collectors.toList());
    }

    @Override
    public Optional<TestCallParamMem> createCallParamMemento(long testCallMementoId, long paramMementoId) {
        // Both records must exist, so no link is made to a missing memento.
        if (activeObjects.get(TestCallMemento.class, testCallMementoId) == null
                || activeObjects.get(ParamMemento.class, paramMementoId) == null) {
            return Optional.empty();
        }
        return Optional.ofNullable(activeObjects.create(TestCallParamMem.class,
                new DBParam(TestCallParamMem.TEST_CALL_MEM, testCallMementoId),
                new DBParam(TestCallParamMem.PARAM_MEMENTO, paramMementoId)));
    }

    @Override
    public void removeCallParameters(TestCallMemento testCallMemento, List<DatasetParameter> parameters) {
        for (DatasetParameter parameter : parameters) {
            // One delete per parameter; only the link between this call and that parameter memento
            // is removed.
            activeObjects.deleteWithSQL(TestCallParamMem.class, BY_CALL + " AND " + TestCallParamMem.PARAM_MEMENTO + " = ?",
                    testCallMemento.getID(), parameter.getId());
        }
    }

    @Override
    public void cleanUpCallMementos(TestRun testRun) {
        List<TestCallMemento> mementos = getByTestRunId(testRun.getID());
        if (mementos.isEmpty()) {
            return;
        }
        // Maps each of the run's mementos to its ancestor, so the walks below need no further
        // queries.
        Map<Long, Long> ancestors = new HashMap<>();
        mementos.forEach(memento -> ancestors.put(memento.getID(), memento.getAncestorTestCallMemId()));
        Set<Long> used = new HashSet<>();
        for (TestStepMemento step : activeObjects.find(TestStepMemento.class,
                Query.select().where("TEST_RUN_ID = ? AND TEST_CALL_MEMENTO_ID IS NOT NULL", testRun.getID()))) {
            Long id = step.getTestCallMementoId();
            // Marks the step's call and every ancestor as used. When add returns false the rest of
            // the chain is already marked, which also stops cycles. An ancestor outside this run
            // is not in the map and ends the walk. For example, with steps on C, C inside B, B
            // inside A and an unused D, only D is deleted.
            while (id != null && used.add(id)) {
                id = ancestors.get(id);
            }
        }
        deleteCallMementos(mementos.stream().map(TestCallMemento::getID).filter(id -> !used.contains(id))
                .collect(Collectors.toSet()));
    }

    @Override
    public void deleteCallMementos(Set<Long> ids) {
        if (ids == null || ids.isEmpty()) {
            return;
        }
        List<Long> list = new ArrayList<>(ids);
        // Parameter links go first, so no link row is left pointing at a removed memento.
        deleteIn(TestCallParamMem.class, TestCallParamMem.TEST_CALL_MEM, list);
        deleteIn(TestCallMemento.class, TestCallMemento.ID, list);
    }

    @Override
    public void delete(Collection<? extends Number> testRunIds) {
        List<Long> runIds = longs(testRunIds);
        // Mementos are found by run id, then deleted by their own ids so their parameter links are
        // removed too.
        deleteCallMementos(findIn(TestCallMemento.class, TestCallMemento.TEST_RUN_ID, runIds).stream()
                .map(TestCallMemento::getID).collect(Collectors.toSet()));
    }

    private static List<Long> longs(Collection<? extends Number> ids) {
        // A null collection gives an empty list. Nulls and duplicates are dropped, so [1, 1, null,
        // 2] becomes [1, 2].
        return ids == null ? Collections.emptyList()
                : ids.stream().filter(Objects::nonNull).map(Number::longValue).distinct().collect(Collectors.toList());
    }

    private static String placeholders(int count) {
        // For example, 3 gives "?, ?, ?".
        return String.join(", ", Collections.nCopies(count, "?"));
    }

    private <T extends RawEntity<Long>> List<T> findIn(Class<T> type, String column, List<Long> values) {
        List<T> result = new ArrayList<>();
        // An empty list makes no query and returns an empty result.
        for (List<Long> chunk : Iterables.partition(values, IN_BATCH)) {
            result.addAll(Arrays.asList(activeObjects.find(type,
                    Query.select().where(column + " IN (" + placeholders(chunk.size()) + ")", chunk.toArray()))));
        }
        return result;
    }

    private void deleteIn(Class<? extends RawEntity<Long>> type, String column, List<Long> values) {
        // An empty list makes no delete.
        for (List<Long> chunk : Iterables.partition(values, IN_BATCH)) {
            activeObjects.deleteWithSQL(type, column + " IN (" + placeholders(chunk.size()) + ")", chunk.toArray());
        }
    }
}
