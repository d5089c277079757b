package com.soldara.raven.repository;

import com.soldara.raven.RavenComponent;
import com.soldara.raven.beans.TestRunCfMementoBean;
import com.soldara.raven.beans.customfields.DataCustomFieldValueBean;
import com.soldara.raven.beans.customfields.OptionsValueBean;
import com.soldara.raven.model.TestRun;
import com.soldara.raven.model.customfields.TestRunCfMemento;
import com.soldara.raven.model.customfields.TestRunCfValue;

import java.util.List;
import java.util.Optional;

/**
 * The test run custom fields as they were when the run was created (mementos) and their values: one
 * value for a data field, one value per selected option for an option field.
 */
@RavenComponent
public interface TestRunCfMementoRepository {

    /**
     * Creates the memento; without a rank it goes after the run's others.
     */
    Optional<TestRunCfMemento> create(TestRunCfMementoBean memento);

    /**
     * Updates the run's memento of the field, or creates it when the run has none.
     */
    Optional<TestRunCfMemento> save(TestRunCfMementoBean memento);

    /**
     * Writes the memento's changes.
     */
    void update(TestRunCfMemento memento);

    /**
     * The mementos of the run, by rank.
     */
    List<TestRunCfMemento> findByTestRun(TestRun testRun);

    /**
     * The same as findByTestRun.
     */
    List<TestRunCfMemento> getMementos(TestRun testRun);

    /**
     * The mementos of the run, by rank.
     */
    List<TestRunCfMemento> findByRunId(int testRunId);

    List<TestRunCfMemento> getByTestRunId(int testRunId);

    Optional<TestRunCfMemento> findByField(TestRun testRun, String fieldId);

    /**
     * One memento of the field in the run, or empty.
     */
    Optional<TestRunCfMemento> findMemento(int testRunId, String fieldId);

    /**
     * Creates one value row under the memento.
     */
    TestRunCfValue createValue(int mementoId, String value);

    /**
     * The values of the memento, in the order of their ids.
     */
    List<TestRunCfValue> getValues(int mementoId);

    /**
     * The value with the lowest id, or empty.
     */
    Optional<TestRunCfValue> findValue(long mementoId);

    List<TestRunCfValue> findOptions(int mementoId);

    /**
     * Leaves the data field with one value holding the bean's value.
     */
    void saveValue(TestRunCfMemento memento, DataCustomFieldValueBean value);

    /**
     * Replaces every value of the option field with the selected options.
     */
    void saveValue(TestRunCfMemento memento, OptionsValueBean value);

    /**
     * Keeps a single value row and returns it.
     */
    Optional<TestRunCfValue> updateDataValue(TestRunCfMemento memento, DataCustomFieldValueBean value);

    /**
     * Returns one row per selected option.
     */
    List<TestRunCfValue> updateOptionValue(TestRunCfMemento memento, OptionsValueBean value);

    void deleteValues(List<TestRunCfValue> values);

    /**
     * Deletes the values, then the memento.
     */
    void deleteDataMemento(TestRunCfMemento memento);

    /**
     * The same as deleteDataMemento.
     */
    void deleteOptionMemento(TestRunCfMemento memento);

    /**
     * Deletes the mementos of the run with their values.
     */
    void deleteByTestRun(TestRun testRun);
}
