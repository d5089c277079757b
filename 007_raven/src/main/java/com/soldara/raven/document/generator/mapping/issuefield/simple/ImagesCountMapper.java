/*
 * Counts the issue's attachments whose MIME type starts with "image" and stores that count, as a
 * long, under the field's name.
 */
package com.soldara.raven.document.generator.mapping.issuefield.simple;

import com.atlassian.jira.issue.Issue;
import com.soldara.raven.document.generator.mapping.FieldMapper;
import com.soldara.raven.document.generator.mapping.MappingField;
import com.soldara.raven.document.generator.mapping.SimpleFieldMapper;
import com.soldara.raven.document.generator.mapping.service.MappingManagerService;

import java.util.HashMap;
import java.util.Map;

/**
 * This @link{SimpleFieldMapper} maps Jira Images Count field.
 *
 */
public class ImagesCountMapper extends SimpleFieldMapper implements FieldMapper{

    public ImagesCountMapper(Issue issue, MappingField mappingField, MappingManagerService mappingManagerService) {
        super(issue, mappingField, mappingManagerService);
    }

    @Override
    public Map<String, Object> getMapping() {
        final Map<String, Object> mapping = new HashMap<>();

        // This is a prefix match, so "image/png" and "image/jpeg" both count while
        // "application/pdf" does not.
        final long imagesCount = issue.getAttachments().stream()
                .filter(attachment -> attachment.getMimetype().startsWith("image"))
                .count();

        mapping.put(field.getFieldName(), imagesCount);

        return mapping;
    }
}
