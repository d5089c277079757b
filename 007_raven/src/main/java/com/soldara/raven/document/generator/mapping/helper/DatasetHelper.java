/*
 * Reads parameterized-test dataset values for a test run through the MappingManagerService.
 * getParameters loads the run's dataset and groups the parameters of all its rows by row index.
 * The two list methods reduce either the memento manager's stored values for the run or those
 * grouped rows to one parameter per name, keeping the first one seen.
 */
package com.soldara.raven.document.generator.mapping.helper;

import com.soldara.raven.document.generator.mapping.service.MappingManagerService;
import com.soldara.raven.model.TestRun;
import com.soldara.raven.parameterizedtest.dataset.bean.DatasetEntityType;
import com.soldara.raven.parameterizedtest.dataset.bean.DatasetKey;
import com.soldara.raven.parameterizedtest.dataset.bean.Dataset;
import com.soldara.raven.parameterizedtest.dataset.bean.DatasetParameter;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Function;
import java.util.stream.Collectors;

public class DatasetHelper {

    /**
     * Groups every dataset parameter of the test run by row index. The dataset is assumed to
     * exist: a null result from getDataset throws here.
     */
    public static Map<Integer, List<DatasetParameter>> getParameters(MappingManagerService managerService,
            TestRun testRun) {
        Dataset dataset = managerService.getDatasetManager()
                .getDataset(DatasetKey.of(testRun.getID(), DatasetEntityType.TEST_RUN));
        // The memento manager expands each row into its parameters and the lists are flattened.
        // groupingBy then collects them into a map whose key order is not defined.
        return dataset.getDatasetBean().getRows().stream()
                .map(managerService.getDatasetMementoManager()::toParameters)
                .flatMap(Collection::stream)
                .collect(Collectors.groupingBy(DatasetParameter::getRowIndex));
    }

    /**
     * Takes the values the memento manager holds for the run ID; for values a=1, b=2, a=3 the
     * result is [a=1, b=2].
     */
    public static List<DatasetParameter> getParameterValuesOnStartedTestRun(MappingManagerService managerService, TestRun testRun) {
        Collection<DatasetParameter> parameterValues = managerService.getDatasetMementoManager()
                .getParameterValues(testRun.getID());

        // keeps the first value per parameter, in encounter order
        Map<String, DatasetParameter> uniqueParams = parameterValues.stream()
                .collect(Collectors.toMap(DatasetParameter::getName,
                        Function.identity(),
                        (first, second) -> first,
                        LinkedHashMap::new));

        return new ArrayList<>(uniqueParams.values());
    }

    public static List<DatasetParameter> getParameterValuesTestRunWithoutMemento(MappingManagerService managerService, TestRun testRun) {
        // Builds on getParameters instead of stored values. The grouped map's iteration order is
        // not defined, so which row supplies a duplicated name's value depends on that order.
        Map<Integer, List<DatasetParameter>> parameters = getParameters(managerService, testRun);
        Map<String, DatasetParameter> uniqueParams = parameters.values().stream()
                .flatMap(Collection::stream)
                .collect(Collectors.toMap(DatasetParameter::getName,
                        Function.identity(),
                        (first, second) -> first,
                        LinkedHashMap::new));
        return new ArrayList<>(uniqueParams.values());
    }

}
