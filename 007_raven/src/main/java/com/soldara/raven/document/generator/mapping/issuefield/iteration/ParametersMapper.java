/*
 * Turns the dataset parameters of a test run into template values, with one group of entries per
 * parameter. getMapping first calls loadParameterMementos, which picks the parameter source by
 * whether the run has a start date and whether a dataset iteration was given, and then sorts the
 * list by key. For every parameter index and every requested field, getField builds a Key or Value
 * entry. That entry goes, with the index and the list size, to the inherited
 * handleFirstLastMappings under the parameters name, and all resulting entries are merged into one
 * map.
 */
package com.soldara.raven.document.generator.mapping.issuefield.iteration;

import com.atlassian.jira.issue.Issue;
import com.soldara.raven.document.generator.mapping.FieldMapper;
import com.soldara.raven.document.generator.mapping.MappingField;
import com.soldara.raven.document.generator.mapping.MultiFieldMapper;
import com.soldara.raven.document.generator.mapping.helper.DatasetHelper;
import com.soldara.raven.document.generator.mapping.service.MappingManagerService;
import com.soldara.raven.document.generator.mapping.xrayfields.iteration.enums.TestRunEnum;
import com.soldara.raven.export.beans.TestRunEntryBean;
import com.soldara.raven.model.TestRun;
import com.soldara.raven.parameterizedtest.dataset.bean.DatasetIteration;
import com.soldara.raven.parameterizedtest.dataset.bean.DatasetParameter;

import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

public class ParametersMapper extends MultiFieldMapper implements FieldMapper {
    private final TestRun testRun;
    /**
     * Null when the five-argument constructor is used. In that case loadParameterMementos falls
     * back to DatasetHelper lookups on the whole test run instead of the iteration.
     */
    private final DatasetIteration testRunIteration; // may be null
    private final TestRunEntryBean testRunEntryBean;

    private static final String KEY = "Key";
    private static final String VALUE = "Value";

    public ParametersMapper(final Issue issue,
                            final TestRun testRun,
                            final Set<MappingField> fields,
                            final DatasetIteration testRunIteration,
                            final MappingManagerService mappingManagerService,
                            final TestRunEntryBean testRunEntryBean) {
        super(issue, fields, mappingManagerService);
        this.testRun = testRun;
        this.testRunIteration = testRunIteration;
        this.testRunEntryBean = testRunEntryBean;
    }

    public ParametersMapper(final Issue issue,
                            final TestRun testRun,
                            final Set<MappingField> fields,
                            final MappingManagerService mappingManagerService,
                            final TestRunEntryBean testRunEntryBean) {
        super(issue, fields, mappingManagerService);
        this.testRun = testRun;
        this.testRunIteration = null;
        this.testRunEntryBean = testRunEntryBean;
    }

    @Override
    public Map<String, Object> getMapping() {
        final List<DatasetParameter> parameterMementos = loadParameterMementos();

        // An empty parameter list yields an empty map. Collectors.toMap throws when two entries
        // share a key, so the keys streamed here must be distinct across all indexes and fields.
        return IntStream.range(0, parameterMementos.size())
                .boxed()
                .flatMap(ind -> fields
                        .stream()
                        .flatMap(field -> handleFirstLastMappings(TestRunEnum.PARAMETERS.getName(), ind, field, getField(parameterMementos.get(ind), field), parameterMementos.size()))
                )
                .collect(Collectors.toMap(Map.Entry::getKey, Map.Entry::getValue));
    }

    private List<DatasetParameter> loadParameterMementos() {
        List<DatasetParameter> testRunParamValues;

        // A start date marks a run that has begun, so its values come from stored mementos.
        // Otherwise they come from the iteration's own parameters, or from DatasetHelper's lookup
        // for runs without a memento.
        if (Objects.nonNull(testRunEntryBean.getStartDate())) {
            if (Objects.nonNull(testRunIteration)) {
                testRunParamValues = mappingManagerService.getDatasetMementoManager().getParameterMementos(testRunIteration.getId());
                // Each branch sorts in place, so the list it receives must be mutable. Sorting by
                // key fixes the index order: for example, keys browser and os become index 0 and 1
                // whatever order the source used.
                testRunParamValues.sort(Comparator.comparing(DatasetParameter::getKey));
            } else {
                testRunParamValues = DatasetHelper.getParameterValuesOnStartedTestRun(mappingManagerService, this.testRun);
                testRunParamValues.sort(Comparator.comparing(DatasetParameter::getKey));
            }
        } else {
            if (Objects.nonNull(testRunIteration)) {
                testRunParamValues = testRunIteration.getParameters();
                testRunParamValues.sort(Comparator.comparing(DatasetParameter::getKey));
            } else {
                testRunParamValues = DatasetHelper.getParameterValuesTestRunWithoutMemento(mappingManagerService, this.testRun);
                testRunParamValues.sort(Comparator.comparing(DatasetParameter::getKey));
            }

        }
        return testRunParamValues;
    }

    private Map<String, Object> getField(final DatasetParameter param, final MappingField field) {
        final Object value;
        // The match is on the exact field name and is case-sensitive. Any other name gives an
        // empty map, so that field contributes nothing for this parameter. A null key or value
        // becomes an empty string.
        if (KEY.equals(field.getFieldName())) {
            value = Optional.ofNullable(param.getKey()).orElse("");
        } else if (VALUE.equals(field.getFieldName())) {
            value = Optional.ofNullable(param.getValue()).orElse("");
        } else {
            return Collections.emptyMap();
        }

        return Collections.singletonMap(field.getFieldName(), value);
    }
}
