package com.soldara.raven.repository;

import com.atlassian.activeobjects.external.ActiveObjects;
import com.soldara.raven.model.StepStatus;

import java.util.Arrays;
import java.util.List;

import net.java.ao.Query;

public class TestStepStatusRepositoryImpl implements TestStepStatusRepository {

    private final ActiveObjects activeObjects;

    public TestStepStatusRepositoryImpl(ActiveObjects activeObjects) {
        this.activeObjects = activeObjects;
    }

    @Override
    public List<StepStatus> findStatuses(int projectId) {
        // Statuses come back ordered by id, so callers get a stable order. The list is fixed-size
        // and cannot be added to.
        return Arrays.asList(activeObjects.find(StepStatus.class, Query.select().order("ID ASC")));
    }
}
