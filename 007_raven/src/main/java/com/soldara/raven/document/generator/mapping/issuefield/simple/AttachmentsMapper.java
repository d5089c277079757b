/*
 * Maps an issue's attachments by handing the same issue, field and mapping service to ImagesMapper
 * and returning its map unchanged.
 */
package com.soldara.raven.document.generator.mapping.issuefield.simple;

import com.atlassian.jira.issue.Issue;
import com.soldara.raven.document.generator.mapping.FieldMapper;
import com.soldara.raven.document.generator.mapping.MappingField;
import com.soldara.raven.document.generator.mapping.SimpleFieldMapper;
import com.soldara.raven.document.generator.mapping.service.MappingManagerService;

import java.util.Map;

public class AttachmentsMapper extends SimpleFieldMapper implements FieldMapper {

    public AttachmentsMapper(Issue issue, MappingField field, MappingManagerService mappingManagerService) {
        super(issue, field, mappingManagerService);
    }

    @Override
    public Map<String, Object> getMapping() {
        // A new ImagesMapper is built on every call, and nothing is kept between calls.
        return new ImagesMapper(issue, field, mappingManagerService).getMapping();
    }
}
