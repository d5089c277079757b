/*
 * Flattens the project components of an issue into one map of values for document generation.
 * getMapping copies the components into a list. For each component and each configured
 * MappingField it calls getField and passes the field's map, with the index and total count, to
 * handleFirstLastMappings from MultiFieldMapper. getField matches the processing field name
 * against ComponentsEnum and reads plain properties, defaulting nulls. All entries meet in one
 * map, so Collectors.toMap throws IllegalStateException if two produce the same key.
 */
package com.soldara.raven.document.generator.mapping.issuefield.iteration;

import com.atlassian.jira.bc.project.component.ProjectComponent;
import com.atlassian.jira.issue.Issue;
import com.soldara.raven.document.generator.mapping.FieldMapper;
import com.soldara.raven.document.generator.mapping.MappingField;
import com.soldara.raven.document.generator.mapping.MultiFieldMapper;
import com.soldara.raven.document.generator.mapping.issuefield.IssueFieldEnum;
import com.soldara.raven.document.generator.mapping.issuefield.iteration.enums.ComponentsEnum;
import com.soldara.raven.document.generator.mapping.service.MappingManagerService;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.IntStream;
import java.util.stream.Stream;

import static java.util.Optional.ofNullable;
import static java.util.stream.Collectors.toMap;

/**
 * A mapper for components
 */
public class ComponentsMapper extends MultiFieldMapper implements FieldMapper {

    /**
     * Constructor
     *
     * @param issue          - the issue to be mapped
     * @param fields         - the fields of the issue to be mapped
     * @param managerService - the service to use Jira Services
     */
    public ComponentsMapper(Issue issue, Set<MappingField> fields, MappingManagerService managerService) {
        // Stores issue, fields and mappingManagerService in MultiFieldMapper for use by
        // getMapping.
        super(issue, fields, managerService);
    }

    /**
     * Process the components and returns the resulting component map
     *
     * @return the mapped component
     */
    @Override
    public Map<String, Object> getMapping() {
        // getComponents gives a Collection; copying it into an ArrayList allows the index access
        // below, and the order follows that collection's iteration order.
        List<ProjectComponent> components = new ArrayList<>(issue.getComponents());
        // Each index from 0 to size-1 is kept so handleFirstLastMappings knows the component's
        // position; with no components the result is empty.
        return IntStream.range(0, components.size()).boxed()
                .flatMap(i -> {
                    ProjectComponent component = components.get(i);
                    return fields.stream()
                            .flatMap(mappingField -> handleFirstLastMappings(IssueFieldEnum.COMPONENTS.getName(), i,
                                    mappingField, getField(component, mappingField), components.size()));
                })
                .collect(toMap(Map.Entry::getKey, Map.Entry::getValue));
    }

    /**
     * Handles a field from the component
     *
     * @param component    - the component
     * @param mappingField - the mapping field to be processed
     * @return the mapped value for the field
     */
    private Map<String, Object> getField(ProjectComponent component, MappingField mappingField) {
        // A processing name not in ComponentsEnum yields an empty map, so that field is left out
        // for this component.
        return ComponentsEnum
                .getByName(mappingField.getProcessingFieldName())
                .map(field -> {
                    Object value;
                    switch (field) {
                        case NAME:
                            // Null strings become "" and null ids become 0L, because
                            // Collectors.toMap rejects null values.
                            value = ofNullable(component.getName()).orElse("");
                            break;
                        case DESCRIPTION:
                            value = ofNullable(component.getDescription()).orElse("");
                            break;
                        case ID:
                            value = ofNullable(component.getId()).orElse(0L);
                            break;
                        case PROJECT_ID:
                            value = ofNullable(component.getProjectId()).orElse(0L);
                            break;
                        case LEAD:
                            // The lead is emitted as the raw value from getLead, or "" when null,
                            // without going through UserPickerMapper.
                            value = ofNullable(component.getLead()).orElse("");
                            break;
                        case ASSIGNEE_TYPE:
                            value = component.getAssigneeType();
                            break;
                        default:
                            // Enum constants with no case here produce no entry.
                            return Stream.<Map.Entry<String, Object>>empty();
                    }
                    return Collections.singletonMap(mappingField.getFieldName(), value).entrySet().stream();
                })
                .orElse(Stream.<Map.Entry<String, Object>>empty())
                .collect(toMap(Map.Entry::getKey, Map.Entry::getValue));
    }
}
