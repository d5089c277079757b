/*
 * Turns the preconditions of a Test issue into document fields, one group of entries per
 * precondition in the supplied list. getMapping keeps the requested fields known to
 * PreConditionEnum and walks the list by index. It picks one of two paths by whether a test run
 * was given. Without one, it loads each precondition issue, maps the remaining fields on it and
 * adds the enum fields. With one, it builds only the enum fields, from the memento bean alone.
 * Every path passes the index, the list size and the PRE_CONDITIONS name to the inherited
 * handleFirstLastMappings, and the result is gathered into one map.
 */
package com.soldara.raven.document.generator.mapping.xrayfields.iteration;

import com.atlassian.jira.issue.Issue;
import com.soldara.raven.beans.PreConditionMementoBean;
import com.soldara.raven.document.generator.mapping.FieldMapper;
import com.soldara.raven.document.generator.mapping.FieldMapperFactory;
import com.soldara.raven.document.generator.mapping.MappingField;
import com.soldara.raven.document.generator.mapping.MultiFieldMapper;
import com.soldara.raven.document.generator.mapping.service.MappingManagerService;
import com.soldara.raven.document.generator.mapping.xrayfields.XrayFieldEnum;
import com.soldara.raven.document.generator.mapping.xrayfields.iteration.enums.PreConditionEnum;
import com.soldara.raven.model.TestRun;
import com.soldara.raven.parameterizedtest.dataset.bean.DatasetIteration;
import com.soldara.raven.service.RavenIssueLinkType;
import com.soldara.raven.util.dataset.ParamConverterUtil;

import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.IntStream;
import java.util.stream.Stream;

public class PreConditionMapper extends MultiFieldMapper implements FieldMapper {

    /**
     * Supplies the dataset parameters for CONDITIONS; when null, conditions are converted against
     * an empty parameter list.
     */
    private final DatasetIteration testRunIteration;
    /**
     * Only checked for null: it selects the memento path in processPreConditionsFields and is
     * never read otherwise.
     */
    private final TestRun          testRun;
    private List<PreConditionMementoBean> preConditionResults;

    /**
     * Leaves testRun null, so mappers built this way always take the issue path, which loads each
     * precondition by key.
     */
    public PreConditionMapper(Issue issue, Set<MappingField> fields, MappingManagerService mappingManagerService, List<PreConditionMementoBean> preConditionResults) {
        super(issue, fields, mappingManagerService);
        this.testRunIteration = null;
        this.testRun = null;
        this.preConditionResults = preConditionResults;
    }

    public PreConditionMapper(Issue issue, Set<MappingField> fields, DatasetIteration testRunIteration, TestRun testRun, MappingManagerService mappingManagerService, List<PreConditionMementoBean> preConditionResults) {
        super(issue, fields, mappingManagerService);
        this.testRunIteration = testRunIteration;
        this.testRun = testRun;
        this.preConditionResults = preConditionResults;
    }

    @Override
    public Map<String, Object> getMapping() {
        // Only a Test issue yields entries; any other issue type gives an empty map without
        // reading preConditionResults.
        if (mappingManagerService.getRavenIssueTypeService().isTest(issue)) {
            //Keep only the fields known to PreConditionEnum
            Set<MappingField> processFields = fields.stream()
                .filter(field -> PreConditionEnum.getByName(field.getProcessingFieldName()).isPresent())
                .collect(Collectors.toSet());
            // A null list throws NullPointerException here and an empty list gives an empty map.
            // Collectors.toMap throws IllegalStateException if two entries share a key, so the
            // keys built for different indexes and fields must all differ.
            return IntStream.range(0, Objects.requireNonNull(preConditionResults).size()).boxed()
                .flatMap(index -> processPreConditionsFields(index, processFields, XrayFieldEnum.PRE_CONDITIONS.getName(), preConditionResults.get(index), preConditionResults.size()))
                .collect(Collectors.toMap(Map.Entry::getKey, Map.Entry::getValue));
        } else {
            return Collections.emptyMap();
        }
    }

    private Stream<Map.Entry<String, Object>> processPreConditionsFields(Integer index, Set<MappingField> processFields, String fieldName, PreConditionMementoBean bean, int size) {
        if (testRun != null) {
            return processPreConditionMementoResultFields(index, processFields, fieldName, bean, size);
        } else {
            return processPreConditionIssueFields(index, processFields, fieldName, bean, size);
        }
    }

    private Stream<Map.Entry<String, Object>> processPreConditionIssueFields(Integer index, Set<MappingField> processFields, String fieldName, PreConditionMementoBean bean, int size) {
        // The left stream maps, on the precondition issue loaded by bean key, every requested
        // field that PreConditionEnum does not know. The right stream adds the enum fields taken
        // from the bean through getField.
        return Stream.concat(
            handleFirstLastMappings(fieldName, index, FieldMapperFactory.getMapping(
                mappingManagerService.getIssueManager().getIssueByCurrentKey(bean.getKey()),
                fields.stream()
                    .filter(field -> !processFields.contains(field))
                    .collect(Collectors.toSet()), mappingManagerService), size),
            processFields.stream().flatMap(field -> handleFirstLastMappings(fieldName, index, field, getField(field, bean), size)));
    }

    /**
     * Fields unknown to PreConditionEnum are dropped on this path because no precondition issue is
     * loaded.
     */
    private Stream<Map.Entry<String, Object>> processPreConditionMementoResultFields(Integer index, Set<MappingField> processFields, String fieldName, PreConditionMementoBean bean, int size) {
        return processFields.stream()
            .flatMap(field -> handleFirstLastMappings(fieldName, index, field, getPreConditionMementoResultField(field, bean), size));
    }


    protected Map<String, Object> getPreConditionMementoResultField(MappingField field, PreConditionMementoBean bean) {
        // An unknown processing field name yields an empty map, as does any enum value without a
        // case in the switch below.
        return PreConditionEnum.getByName(field.getProcessingFieldName())
                .map(fieldEnum -> getPreConditionMementoResultFieldValue(bean, fieldEnum, field))
                .orElse(Stream.empty())
                .collect(Collectors.toMap(Map.Entry::getKey, Map.Entry::getValue));
    }

    /**
     * Covers only KEY, SUMMARY, CONDITIONS and PRE_CONDITION_TYPE. Each value is stored under the
     * field's output name, with a null value replaced by an empty string.
     */
    private Stream<Map.Entry<String, Object>> getPreConditionMementoResultFieldValue(PreConditionMementoBean bean, PreConditionEnum fieldEnum, MappingField field) {
        Object value;
        switch (fieldEnum) {
            case KEY:
                value = Optional.ofNullable(bean.getKey()).orElse("");
                break;
            case SUMMARY:
                value = Optional.ofNullable(bean.getSummary()).orElse("");
                break;
            case CONDITIONS:
                List parameters = Optional.ofNullable(testRunIteration)
                    .map(DatasetIteration::getParameters)
                    .orElse(Collections.emptyList());
                // The stored conditions are converted with the iteration's parameters; a null
                // conversion result becomes an empty string.
                value = Optional.ofNullable(ParamConverterUtil.convertParamValuesToRest(bean.getConditions(), parameters))
                    .orElse("");
                break;
            case PRE_CONDITION_TYPE:
                // Only the name is guarded here: a null type name becomes an empty string.
                value = Optional.ofNullable(bean.getType().getName()).orElse("");
                break;
            default:
                return Stream.empty();
        }
        return Collections.singletonMap(field.getFieldName(), value).entrySet().stream();
    }

    /**
     * Builds the same four bean-based values as the memento path, plus TESTS and TESTS_COUNT.
     * Those two read the mapper's own issue, because the lambda has no issue parameter.
     */
    protected Map<String, Object> getField(MappingField field, PreConditionMementoBean bean) {
        return PreConditionEnum.getByName(field.getProcessingFieldName())
                .map(fieldEnum -> {
                    Object value;
                    switch (fieldEnum) {
                        case KEY:
                            value = Optional.ofNullable(bean.getKey()).orElse("");
                            break;
                        case SUMMARY:
                            value = Optional.ofNullable(bean.getSummary()).orElse("");
                            break;
                        case CONDITIONS:
                            List parameters = Optional.ofNullable(testRunIteration)
                                .map(DatasetIteration::getParameters)
                                .orElse(Collections.emptyList());
                            value = Optional.ofNullable(ParamConverterUtil.convertParamValuesToRest(bean.getConditions(), parameters))
                                .orElse("");
                            break;
                        case PRE_CONDITION_TYPE:
                            value = Optional.ofNullable(bean.getType().getName()).orElse("");
                            break;
                        case TESTS:
                            // The nested TestMapper's entries are returned as they are, under its
                            // own keys rather than this field's output name, and it gets an empty
                            // context map.
                            return new TestMapper(issue, field.getChildren(), mappingManagerService, Collections.emptyMap())
                                .getMapping().entrySet().stream();
                        case TESTS_COUNT:
                            // Counts the unarchived issues that link inward to the mapped issue
                            // through TEST_PRECONDITION, treating a null list as 0. For example,
                            // three such links store "3" under the field name.
                            int listSize = Optional.ofNullable(
                                mappingManagerService.getRavenIssueLinkManager()
                                    .getInwardLinkedUnarchivedIssues(issue, RavenIssueLinkType.TEST_PRECONDITION))
                                .map(List::size)
                                .orElse(0);
                            value = String.valueOf(listSize);
                            break;
                        default:
                            return Stream.<Map.Entry<String, Object>>empty();
                    }
                    return Collections.<String, Object>singletonMap(field.getFieldName(), value).entrySet().stream();
                })
                .orElse(Stream.empty())
                .collect(Collectors.toMap(Map.Entry::getKey, Map.Entry::getValue));
    }
}
