/*
 * Maps the number of attachments on the issue to the requested field name as an Integer.
 */
package com.soldara.raven.document.generator.mapping.issuefield.simple;

import com.atlassian.jira.issue.Issue;
import com.soldara.raven.document.generator.mapping.FieldMapper;
import com.soldara.raven.document.generator.mapping.MappingField;
import com.soldara.raven.document.generator.mapping.SimpleFieldMapper;

import java.util.Collections;
import java.util.Map;

public class AttachmentsCountMapper extends SimpleFieldMapper implements FieldMapper {

    public AttachmentsCountMapper(Issue issue, MappingField field) {
        // No mapping service is passed, so getMapping uses only the issue and the field.
        super(issue, field, null);
    }

    @Override
    public Map<String, Object> getMapping() {
        return Collections.singletonMap(field.getFieldName(), issue.getAttachments().size());
    }
}
