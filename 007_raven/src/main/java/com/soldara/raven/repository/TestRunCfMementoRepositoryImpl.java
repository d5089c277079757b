package com.soldara.raven.repository;

import com.atlassian.activeobjects.external.ActiveObjects;
import com.soldara.raven.beans.TestRunCfMementoBean;
import com.soldara.raven.beans.customfields.DataCustomFieldValueBean;
import com.soldara.raven.beans.customfields.OptionsValueBean;
import com.soldara.raven.model.TestRun;
import com.soldara.raven.model.customfields.TestRunCfMemento;
import com.soldara.raven.model.customfields.TestRunCfValue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Optional;

import net.java.ao.DBParam;
import net.java.ao.Query;

public class TestRunCfMementoRepositoryImpl implements TestRunCfMementoRepository {

    private final ActiveObjects activeObjects;

    public TestRunCfMementoRepositoryImpl(ActiveObjects activeObjects) {
        this.activeObjects = activeObjects;
    }

    @Override
    public Optional<TestRunCfMemento> create(TestRunCfMementoBean memento) {
        int runId = memento.getTestRun().getID();
        // A rank of 0 or less means "after the others": one above the highest rank of the run. For
        // example ranks 1, 2 and 5 give 6, and a run with no mementos gives 1.
        long rank = memento.getRank() > 0 ? memento.getRank()
                : findByRunId(runId).stream().mapToLong(TestRunCfMemento::getRank).max().orElse(0L) + 1;
        return Optional.ofNullable(activeObjects.create(TestRunCfMemento.class,
                new DBParam(TestRunCfMemento.TEST_RUN, runId),
                new DBParam(TestRunCfMemento.FIELD_ID, memento.getFieldId()),
                new DBParam(TestRunCfMemento.FIELD_NAME, memento.getName()),
                new DBParam(TestRunCfMemento.FIELD_TYPE, memento.getFieldType()),
                new DBParam(TestRunCfMemento.FIELD_RANK, rank),
                new DBParam(TestRunCfMemento.FIELD_REQUIRED, memento.isRequired())));
    }

    @Override
    public Optional<TestRunCfMemento> save(TestRunCfMementoBean memento) {
        // Matched by run and field id; those two are never changed on an existing memento.
        Optional<TestRunCfMemento> existing = findByField(memento.getTestRun(), memento.getFieldId());
        if (!existing.isPresent()) {
            return create(memento);
        }
        TestRunCfMemento stored = existing.get();
        stored.setName(memento.getName());
        stored.setType(memento.getFieldType());
        stored.setRequired(memento.isRequired());
        // A rank of 0 or less keeps the stored rank.
        if (memento.getRank() > 0) {
            stored.setRank(memento.getRank());
        }
        stored.save();
        // The same entity, now updated.
        return existing;
    }

    @Override
    public void update(TestRunCfMemento memento) {
        memento.save();
    }

    @Override
    public List<TestRunCfMemento> findByTestRun(TestRun testRun) {
        return findByRunId(testRun.getID());
    }

    @Override
    public List<TestRunCfMemento> getMementos(TestRun testRun) {
        return findByRunId(testRun.getID());
    }

    @Override
    public List<TestRunCfMemento> findByRunId(int testRunId) {
        // Copied into an ArrayList so callers get a list they can change.
        return new ArrayList<>(Arrays.asList(activeObjects.find(TestRunCfMemento.class,
                Query.select().where("TEST_RUN_ID = ?", testRunId).order("RANK ASC"))));
    }

    @Override
    public List<TestRunCfMemento> getByTestRunId(int testRunId) {
        return findByRunId(testRunId);
    }

    @Override
    public Optional<TestRunCfMemento> findByField(TestRun testRun, String fieldId) {
        return findMemento(testRun.getID(), fieldId);
    }

    @Override
    public Optional<TestRunCfMemento> findMemento(int testRunId, String fieldId) {
        // Only one row is read.
        return Arrays.stream(activeObjects.find(TestRunCfMemento.class,
                Query.select().where("TEST_RUN_ID = ? AND FIELD_ID = ?", testRunId, fieldId).limit(1))).findFirst();
    }

    @Override
    public TestRunCfValue createValue(int mementoId, String value) {
        return activeObjects.create(TestRunCfValue.class, new DBParam(TestRunCfValue.TEST_RUN_CF_MEMENTO_ID, mementoId),
                new DBParam(TestRunCfValue.VALUE, value));
    }

    @Override
    public List<TestRunCfValue> getValues(int mementoId) {
        // A fixed-size list, ordered by id so the first is the row with the lowest id.
        return Arrays.asList(activeObjects.find(TestRunCfValue.class,
                Query.select().where("TEST_RUN_CF_MEMENTO_ID = ?", mementoId).order("ID ASC")));
    }

    @Override
    public Optional<TestRunCfValue> findValue(long mementoId) {
        // The id is narrowed to int before the lookup.
        return getValues((int) mementoId).stream().findFirst();
    }

    @Override
    public List<TestRunCfValue> findOptions(int mementoId) {
        return getValues(mementoId);
    }

    @Override
    public void saveValue(TestRunCfMemento memento, DataCustomFieldValueBean value) {
        updateDataValue(memento, value);
    }

    @Override
    public void saveValue(TestRunCfMemento memento, OptionsValueBean value) {
        updateOptionValue(memento, value);
    }

    @Override
    public Optional<TestRunCfValue> updateDataValue(TestRunCfMemento memento, DataCustomFieldValueBean value) {
        // A data field keeps at most one value row. With rows 4, 7 and 9, row 4 takes the new
        // value and rows 7 and 9 are deleted; with one row the sublist is empty and nothing is
        // deleted.
        List<TestRunCfValue> values = getValues(memento.getID());
        if (values.isEmpty()) {
            // No row yet: a new one is created with the value.
            return Optional.ofNullable(createValue(memento.getID(), value.getValue()));
        }
        TestRunCfValue stored = values.get(0);
        stored.setValue(value.getValue());
        stored.save();
        deleteValues(values.subList(1, values.size()));
        return Optional.of(stored);
    }

    @Override
    public List<TestRunCfValue> updateOptionValue(TestRunCfMemento memento, OptionsValueBean value) {
        // The old rows are deleted before the new ones are written. Then one row is created per
        // selected option, in the bean's order, so an empty selection leaves no rows.
        deleteValues(getValues(memento.getID()));
        List<TestRunCfValue> created = new ArrayList<>();
        for (String selected : value.getValue()) {
            created.add(createValue(memento.getID(), selected));
        }
        return created;
    }

    @Override
    public void deleteValues(List<TestRunCfValue> values) {
        // A null or empty list does nothing, so no delete call is made without entities.
        if (values != null && !values.isEmpty()) {
            activeObjects.delete(values.toArray(new TestRunCfValue[0]));
        }
    }

    @Override
    public void deleteDataMemento(TestRunCfMemento memento) {
        // The values are deleted before the memento, so no value is left under a removed memento.
        deleteValues(getValues(memento.getID()));
        activeObjects.delete(memento);
    }

    @Override
    public void deleteOptionMemento(TestRunCfMemento memento) {
        deleteDataMemento(memento);
    }

    @Override
    public void deleteByTestRun(TestRun testRun) {
        // Each memento is removed together with its values.
        for (TestRunCfMemento memento : findByTestRun(testRun)) {
            deleteDataMemento(memento);
        }
    }
}
