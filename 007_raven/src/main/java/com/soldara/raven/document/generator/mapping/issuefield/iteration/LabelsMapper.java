package com.soldara.raven.document.generator.mapping.issuefield.iteration;

import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.issue.label.Label;
import com.soldara.raven.document.generator.mapping.FieldMapper;
import com.soldara.raven.document.generator.mapping.MappingField;
import com.soldara.raven.document.generator.mapping.MultiFieldMapper;
import com.soldara.raven.document.generator.mapping.issuefield.IssueFieldEnum;
import com.soldara.raven.document.generator.mapping.issuefield.iteration.enums.LabelEnum;
import com.soldara.raven.document.generator.mapping.service.MappingManagerService;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.stream.IntStream;
import java.util.stream.Stream;

import static java.util.stream.Collectors.toMap;

/**
 * A mapper for labels
 */
public class LabelsMapper extends MultiFieldMapper implements FieldMapper {

    /**
     * Constructor
     *
     * @param issue          - the issue to be mapped
     * @param fields         - the fields of the issue to be mapped
     * @param managerService - the service to use Jira Services
     */
    public LabelsMapper(Issue issue, Set<MappingField> fields, MappingManagerService managerService) {
        super(issue, fields, managerService);
    }

    /**
     * Process the labels and returns the resulting labels map
     *
     * @return the mapped labels
     */
    @Override
    public Map<String, Object> getMapping() {
        // Labels are copied into a list for indexed access; when there are none the result is
        // empty.
        List<Label> labels = new ArrayList<>(issue.getLabels());
        return IntStream.range(0, labels.size()).boxed()
                .flatMap(i -> {
                    Label label = labels.get(i);
                    return fields.stream()
                            .flatMap(mappingField -> handleFirstLastMappings(IssueFieldEnum.LABELS.getName(), i,
                                    mappingField, getField(label, mappingField), labels.size()));
                })
                .collect(toMap(Map.Entry::getKey, Map.Entry::getValue));
    }

    /**
     * Handles a field from the label
     *
     * @param label        - the label
     * @param mappingField - the mapping field to be processed
     * @return the mapped value for the field
     */
    private Map<String, Object> getField(Label label, MappingField mappingField) {
        // Only the label name is supported; every other field name produces no entries.
        return LabelEnum
                .getByName(mappingField.getProcessingFieldName())
                .map(field -> {
                    Object value;
                    switch (field) {
                        case NAME:
                            value = Optional.ofNullable(label.getLabel()).orElse("");
                            break;
                        default:
                            return Stream.<Map.Entry<String, Object>>empty();
                    }
                    return Collections.singletonMap(mappingField.getFieldName(), value).entrySet().stream();
                })
                .orElse(Stream.<Map.Entry<String, Object>>empty())
                .collect(toMap(Map.Entry::getKey, Map.Entry::getValue));
    }
}
