/*
 * Joins the issue's label texts with ", " under the field's name; labels "backend" and "urgent"
 * give "backend, urgent", and no labels give an empty string.
 */
package com.soldara.raven.document.generator.mapping.issuefield.simple;

import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.issue.label.Label;
import com.soldara.raven.document.generator.mapping.FieldMapper;
import com.soldara.raven.document.generator.mapping.MappingField;
import com.soldara.raven.document.generator.mapping.SimpleFieldMapper;
import com.soldara.raven.document.generator.mapping.service.MappingManagerService;

import java.util.HashMap;
import java.util.Map;
import java.util.stream.Collectors;

/**
 * This @link{SimpleFieldMapper} maps Jira Labels field.
 *
 */
public class LabelsMapper extends SimpleFieldMapper implements FieldMapper {

    public LabelsMapper(final Issue issue, final MappingField mappingField, final MappingManagerService mappingManagerService){
        super(issue,mappingField,mappingManagerService);
    }

    @Override
    public Map<String,Object> getMapping() {
        Map<String, Object> mapping = new HashMap<>();

        // The order of the labels follows the iteration order of the set returned by getLabels.
        final String labels = this.issue.getLabels().stream()
                .map(Label::getLabel)
                .collect(Collectors.joining(", "));

        mapping.put(field.getFieldName(),labels);

        return mapping;

    }
}
