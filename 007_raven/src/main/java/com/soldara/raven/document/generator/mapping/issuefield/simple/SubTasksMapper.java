/*
 * Maps the field name to a text listing the issue's sub-tasks, one line each in the form id - key
 * - description.
 */
package com.soldara.raven.document.generator.mapping.issuefield.simple;

import com.atlassian.jira.issue.Issue;
import com.soldara.raven.document.generator.mapping.FieldMapper;
import com.soldara.raven.document.generator.mapping.MappingField;
import com.soldara.raven.document.generator.mapping.SimpleFieldMapper;
import com.soldara.raven.document.generator.mapping.service.MappingManagerService;

import java.util.Collections;
import java.util.Map;
import java.util.stream.Collectors;

public class SubTasksMapper extends SimpleFieldMapper implements FieldMapper {
    public SubTasksMapper(final Issue issue, final MappingField field, final MappingManagerService mappingManagerService) {
        super(issue, field, mappingManagerService);
    }

    @Override
    public Map<String, Object> getMapping() {
        // Lines are joined with "\n" with no trailing newline, and no sub-tasks give an empty
        // string. A null description appears as the text "null" through string concatenation. The
        // lambda's issue parameter is each sub-task, not the parent.
        return Collections.singletonMap(
                field.getFieldName(),
                this.issue.getSubTaskObjects()
                        .stream()
                        .map(issue -> issue.getId() + " - " + issue.getKey() + " - " + issue.getDescription())
                        .collect(Collectors.joining("\n")));
    }
}
