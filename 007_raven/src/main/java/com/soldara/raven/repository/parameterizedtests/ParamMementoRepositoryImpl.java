package com.soldara.raven.repository.parameterizedtests;

import com.atlassian.activeobjects.external.ActiveObjects;
import com.soldara.raven.model.modulartests.TestCallParamMem;
import com.soldara.raven.model.parameterizedtests.ParamMemento;
import com.soldara.raven.model.parameterizedtests.ParamMementoIteration;
import com.soldara.raven.parameterizedtest.dataset.bean.DatasetParameter;

import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import net.java.ao.DBParam;
import net.java.ao.Query;

public class ParamMementoRepositoryImpl implements ParamMementoRepository {

    private final ActiveObjects activeObjects;

    public ParamMementoRepositoryImpl(ActiveObjects activeObjects) {
        this.activeObjects = activeObjects;
    }

    @Override
    public Optional<ParamMemento> create(DatasetParameter parameter) {
        return Optional.ofNullable(activeObjects.create(ParamMemento.class,
                new DBParam(ParamMemento.NAME, parameter.getName()),
                new DBParam(ParamMemento.VALUE, parameter.getValue())));
    }

    @Override
    public List<DatasetParameter> createParamMementos(List<DatasetParameter> parameters) {
        // The row index is carried over from the input because the memento has none. Output order
        // follows the input.
        return parameters.stream()
                .map(parameter -> create(parameter).map(memento -> new DatasetParameter(memento.getID(),
                        memento.getName(), memento.getValue(), parameter.getRowIndex())))
                .filter(Optional::isPresent)
                .map(Optional::get)
                .collect(Collectors.toList());
    }

    @Override
    public boolean exists(Long id) {
        return id != null && activeObjects.get(ParamMemento.class, id) != null;
    }

    @Override
    public void deleteUnusedParamMementos() {
        Set<Long> used = new HashSet<>();
        // Only the id and reference columns are selected, because this reads every link row.
        for (TestCallParamMem link : activeObjects.find(TestCallParamMem.class,
                Query.select(TestCallParamMem.ID + ", " + TestCallParamMem.PARAM_MEMENTO))) {
            used.add(link.getParamMemento().getID());
        }
        for (ParamMementoIteration link : activeObjects.find(ParamMementoIteration.class,
                Query.select(ParamMementoIteration.ID + ", " + ParamMementoIteration.PARAM_MEMENTO_ID))) {
            used.add(link.getParamMementoId());
        }
        // Every memento whose id is in neither link table is deleted, including ones created but
        // not yet linked.
        ParamMemento[] unused = Arrays.stream(activeObjects.find(ParamMemento.class, Query.select(ParamMemento.ID)))
                .filter(memento -> !used.contains(memento.getID()))
                .toArray(ParamMemento[]::new);
        // delete is skipped when there is nothing to remove.
        if (unused.length > 0) {
            activeObjects.delete(unused);
        }
    }
}
