/*
 * Maps an issue's component names, joined with comma and space, to the requested field name.
 */
package com.soldara.raven.document.generator.mapping.issuefield.simple;

import com.atlassian.jira.bc.project.component.ProjectComponent;
import com.atlassian.jira.issue.Issue;
import com.soldara.raven.document.generator.mapping.FieldMapper;
import com.soldara.raven.document.generator.mapping.MappingField;
import com.soldara.raven.document.generator.mapping.SimpleFieldMapper;
import com.soldara.raven.document.generator.mapping.service.MappingManagerService;

import java.util.Collections;
import java.util.Map;
import java.util.stream.Collectors;

public class ComponentsMapper extends SimpleFieldMapper implements FieldMapper {

    public ComponentsMapper(Issue issue, MappingField field, MappingManagerService mappingManagerService) {
        super(issue, field, mappingManagerService);
    }

    @Override
    public Map<String, Object> getMapping() {
        // Names keep the order of issue.getComponents(), so components UI and API give "UI, API".
        // An issue without components gives an empty string.
        return Collections.singletonMap(field.getFieldName(), issue.getComponents().stream()
                .map(ProjectComponent::getName).collect(Collectors.joining(", ")));
    }
}
