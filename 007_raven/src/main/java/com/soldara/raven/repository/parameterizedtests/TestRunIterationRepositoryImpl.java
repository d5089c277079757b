package com.soldara.raven.repository.parameterizedtests;

import com.atlassian.activeobjects.external.ActiveObjects;
import com.soldara.raven.model.parameterizedtests.ParamMemento;
import com.soldara.raven.model.parameterizedtests.ParamMementoIteration;
import com.soldara.raven.model.parameterizedtests.TestRunIteration;
import com.soldara.raven.parameterizedtest.dataset.bean.DatasetParameter;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.stream.Collectors;

import net.java.ao.DBParam;
import net.java.ao.Query;

public class TestRunIterationRepositoryImpl implements TestRunIterationRepository {

    private final ActiveObjects activeObjects;

    public TestRunIterationRepositoryImpl(ActiveObjects activeObjects) {
        this.activeObjects = activeObjects;
    }

    @Override
    public Optional<TestRunIteration> create(int testRunId, int status, int rank) {
        return Optional.ofNullable(activeObjects.create(TestRunIteration.class,
                new DBParam(TestRunIteration.TEST_RUN_ID, testRunId),
                new DBParam(TestRunIteration.STATUS, status),
                new DBParam(TestRunIteration.RANK, rank)));
    }

    @Override
    public Optional<TestRunIteration> create(int testRunId, List<ParamMemento> paramMementos, int status, int rank) {
        Optional<TestRunIteration> iteration = create(testRunId, status, rank);
        // Null mementos are skipped. Linking happens only after the iteration exists, because
        // linkParamMemento checks that the iteration is stored.
        iteration.ifPresent(created -> paramMementos.stream().filter(Objects::nonNull)
                .forEach(memento -> linkParamMemento(memento.getID(), created.getID())));
        return iteration;
    }

    @Override
    public Optional<TestRunIteration> findById(Long id) {
        // A null id returns empty without calling the database.
        return id == null ? Optional.empty() : Optional.ofNullable(activeObjects.get(TestRunIteration.class, id));
    }

    @Override
    public List<TestRunIteration> getByTestRunId(int testRunId) {
        // Iterations are sorted by rank, then by id, so iterations with equal ranks still come
        // back in a fixed order.
        return Arrays.asList(activeObjects.find(TestRunIteration.class, Query.select()
                .where(TestRunIteration.TEST_RUN_ID + " = ?", testRunId)
                .order(TestRunIteration.RANK + " ASC, " + TestRunIteration.ID + " ASC")));
    }

    @Override
    public List<DatasetParameter> getParameters(long iterationId) {
        TestRunIteration iteration = activeObjects.get(TestRunIteration.class, iterationId);
        // An unknown iteration has no parameters.
        if (iteration == null) {
            return Collections.emptyList();
        }
        // Links are read in id order, so parameters come back in the order they were linked. Links
        // whose memento no longer exists are dropped. Every parameter carries the iteration's
        // rank.
        return Arrays.stream(activeObjects.find(ParamMementoIteration.class, Query.select()
                .where(ParamMementoIteration.ITERATION_ID + " = ?", iterationId)
                .order(ParamMementoIteration.ID + " ASC")))
                .map(link -> activeObjects.get(ParamMemento.class, link.getParamMementoId()))
                .filter(Objects::nonNull)
                .map(memento -> new DatasetParameter(memento.getID(), memento.getName(), memento.getValue(),
                        iteration.getRank()))
                .collect(Collectors.toList());
    }

    @Override
    public Optional<ParamMementoIteration> linkParamMemento(long paramMementoId, long iterationId) {
        // No link is made to an iteration that does not exist, and the result is then empty.
        if (activeObjects.get(TestRunIteration.class, iterationId) == null) {
            return Optional.empty();
        }
        return Optional.ofNullable(activeObjects.create(ParamMementoIteration.class,
                new DBParam(ParamMementoIteration.PARAM_MEMENTO_ID, paramMementoId),
                new DBParam(ParamMementoIteration.ITERATION_ID, iterationId)));
    }
}
