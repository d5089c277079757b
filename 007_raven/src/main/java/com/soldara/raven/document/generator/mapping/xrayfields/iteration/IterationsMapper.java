/*
 * Builds the iteration part of a test run's render map. getMapping gets the iterations and loads
 * the run's pre-conditions once for all of them. For each iteration index and each requested field
 * it calls getField, whose map is passed with the index and the iteration total to
 * handleFirstLastMappings under the iterations name. getField picks a value by the field's
 * processing name: plain values are wrapped under the field name, while steps, parameters with
 * children and pre-condition fields return a nested mapper's map. The entry bean, steps and
 * attachments are only passed on to the step and parameter mappers.
 */
package com.soldara.raven.document.generator.mapping.xrayfields.iteration;

import com.atlassian.jira.issue.Issue;
import com.soldara.jiraxporter.commons.document.builder.api.dto.AttachmentDto;
import com.soldara.raven.beans.PreConditionMementoBean;
import com.soldara.raven.beans.customfields.FieldValuesBean;
import com.soldara.raven.document.generator.mapping.FieldMapper;
import com.soldara.raven.document.generator.mapping.MappingField;
import com.soldara.raven.document.generator.mapping.MultiFieldMapper;
import com.soldara.raven.document.generator.mapping.helper.DatasetHelper;
import com.soldara.raven.document.generator.mapping.helper.PreConditionsHelper;
import com.soldara.raven.document.generator.mapping.helper.TestRunHelper;
import com.soldara.raven.document.generator.mapping.service.MappingManagerService;
import com.soldara.raven.document.generator.mapping.xrayfields.iteration.enums.IterationsEnum;
import com.soldara.raven.document.generator.mapping.xrayfields.iteration.enums.TestRunEnum;
import com.soldara.raven.document.generator.mapping.xrayfields.simple.PreConditionSimpleMapper;
import com.soldara.raven.document.generator.mapping.xrayfields.simple.PreConditionsCountMapper;
import com.soldara.raven.export.beans.TestRunEntryBean;
import com.soldara.raven.model.TestRun;
import com.soldara.raven.parameterizedtest.dataset.bean.DatasetIteration;
import com.soldara.raven.statuses.NativeTestRunStatus;

import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

public class IterationsMapper extends MultiFieldMapper implements FieldMapper {

    private final TestRun testRun;
    private final TestRunEntryBean testRunEntryBean;
    /**
     * Step values keyed by an Integer, handed unchanged to each TestStepMapper.
     */
    private final Map<Integer, FieldValuesBean> steps;
    private final List<AttachmentDto> issueAttachments;

    public IterationsMapper(Issue issue, TestRun testRun, Set<MappingField> fields, MappingManagerService mappingManagerService, TestRunEntryBean testRunEntryBean,
                            Map<Integer, FieldValuesBean> steps, List<AttachmentDto> issueAttachments) {
        super(issue, fields, mappingManagerService);
        this.testRun = testRun;
        this.testRunEntryBean = testRunEntryBean;
        this.steps = steps;
        this.issueAttachments = issueAttachments;
    }

    @Override
    public Map<String, Object> getMapping() {

        final List<DatasetIteration> iterations = getIterations();

        // Loaded once, outside the loop, so every iteration's PRE_CONDITIONS entry shares the same
        // list.
        final List<PreConditionMementoBean> preConditionsMementoList = PreConditionsHelper.getPreConditions(testRun, mappingManagerService, issue);

        // With 2 iterations and 3 fields, getField runs 6 times. Collectors.toMap throws
        // IllegalStateException if any two produced entries share a key.
        return IntStream.range(0, iterations.size()).boxed()
                .flatMap(index ->
                    fields.stream()
                            .flatMap(fieldMap -> handleFirstLastMappings(TestRunEnum.ITERATIONS.getName(), index,
                                    fieldMap,
                                    getField(index, iterations.get(index), fieldMap, steps, preConditionsMementoList),
                                    iterations.size())))
                .collect(Collectors.toMap(Map.Entry::getKey, Map.Entry::getValue));

    }

    /**
     * Returns an empty map when the processing name matches no IterationsEnum value; i is the
     * zero-based iteration index.
     */
    private Map<String, Object> getField(int i, DatasetIteration datasetIteration, MappingField mappingField, Map<Integer, FieldValuesBean> steps,
                                         List<PreConditionMementoBean> preConditionsMementoList) {

        return IterationsEnum.getByName(mappingField.getProcessingFieldName())
                .map(en -> {
                    Object output;

                    switch (en) {
                        case NAME:
                            // Label numbers start at 1: index 0 gives the text for iteration 1.
                            output = mappingManagerService.getI18nHelper().getText("attach.screenshot.location.evidences.iteration", i + 1);
                            break;
                        case TEST_STEPS:
                            // Returns the step mapper's map directly instead of wrapping it under
                            // the field name; the field's children select the step fields.
                            return new TestStepMapper(issue, mappingField.getChildren(), testRunEntryBean, datasetIteration, testRun, mappingManagerService,
                                    steps, issueAttachments).getMapping();
                        case TEST_STEPS_COUNT:
                            // Only the run is consulted, so every iteration gets the same step
                            // count.
                            output = TestRunHelper.getStepCount(testRun, mappingManagerService);
                            break;
                        case GENERIC_TEST_DEFINITION:
                            output = mappingManagerService.getTestRunService().convertDefinitionParams(datasetIteration, testRun);
                            break;
                        case CUCUMBER_SCENARIO:
                            output = mappingManagerService.getTestRunService().getCucumberDefinitionText(datasetIteration, testRun);
                            break;
                        case STATUS:
                            output = mappingManagerService.getTestStatusManager().getStatusById(datasetIteration.getStatus().getId()).getName();
                            break;
                        case PARAMETERS:
                            if (!mappingField.getChildren().isEmpty()) {
                                // Fully qualified because this package has its own
                                // ParametersMapper, which handles called test parameters. This one
                                // is used only when the field has children.
                                return new com.soldara.raven.document.generator.mapping.issuefield.iteration.ParametersMapper(issue, testRun,
                                        mappingField.getChildren(), datasetIteration, mappingManagerService, testRunEntryBean).getMapping();
                            }

                            // Without children, the values become one text: browser=Chrome and
                            // os=Linux give "browser = Chrome,os = Linux", with no space after the
                            // comma.
                            output = datasetIteration.getParameterValues().stream()
                                    .map(cf -> cf.getName() + " = " + cf.getValue())
                                    .collect(Collectors.joining(","));

                            break;
                        case PARAMETERS_COUNT:
                            output = datasetIteration.getParameterValues().size();
                            break;
                        case PRECONDITION:
                            // Unlike PRE_CONDITIONS, this mapper gets neither the iteration nor
                            // the run, so its map does not vary by iteration.
                            return new PreConditionSimpleMapper(issue, mappingField.getChildren(), mappingManagerService).getMapping();
                        case PRE_CONDITIONS:
                            return new PreConditionMapper(issue, mappingField.getChildren(), datasetIteration, testRun, mappingManagerService,
                                    preConditionsMementoList).getMapping();
                        case PRE_CONDITIONS_COUNT:
                            // Receives the field itself rather than its children.
                            return new PreConditionsCountMapper(issue, mappingField, mappingManagerService).getMapping();
                        default:
                            return Collections.<String, Object>emptyMap();
                    }

                    return Collections.singletonMap(mappingField.getFieldName(), output);
                })
                .orElse(Collections.emptyMap());
    }

    /**
     * A run with a start date uses its stored iterations, loaded by id from the dataset memento
     * manager in the order its getIterations returns them.
     */
    private List<DatasetIteration> getIterations() {
        if (testRun.getStartDate() != null) {
            return mappingManagerService.getDatasetMementoManager().getIterations(testRun.getID()).stream()
                    .map(id -> mappingManagerService.getDatasetMementoManager().getDatasetIteration(testRun.getID(), id))
                    .collect(Collectors.toList());
        }

        return DatasetHelper.getParameters(mappingManagerService, testRun).values().stream()
                .map(fvl -> new DatasetIteration(0L, testRun.getID(), NativeTestRunStatus.TODO, fvl))
                .collect(Collectors.toList());
    }
}
