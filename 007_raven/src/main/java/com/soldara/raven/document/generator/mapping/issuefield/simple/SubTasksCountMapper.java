/*
 * Maps the field name to the number of sub-task objects the issue has.
 */
package com.soldara.raven.document.generator.mapping.issuefield.simple;

import com.atlassian.jira.issue.Issue;
import com.soldara.raven.document.generator.mapping.FieldMapper;
import com.soldara.raven.document.generator.mapping.MappingField;
import com.soldara.raven.document.generator.mapping.SimpleFieldMapper;

import java.util.Collections;
import java.util.Map;

public class SubTasksCountMapper extends SimpleFieldMapper implements FieldMapper {
    public SubTasksCountMapper(final Issue issue, final MappingField field) {
        // No mapping service is passed, since getMapping reads only the issue and the field.
        super(issue, field, null);
    }

    @Override
    public Map<String, Object> getMapping() {
        return Collections.singletonMap(field.getFieldName(), this.issue.getSubTaskObjects().size());
    }
}
