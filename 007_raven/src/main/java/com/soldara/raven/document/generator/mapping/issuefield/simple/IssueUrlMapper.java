/*
 * Builds the issue's browse link from the canonical base URL, "/browse/" and the issue key (for
 * example "<base>/browse/ABC-1") and stores it under the field's name.
 */
package com.soldara.raven.document.generator.mapping.issuefield.simple;

import com.atlassian.jira.issue.Issue;
import com.soldara.raven.document.generator.mapping.FieldMapper;
import com.soldara.raven.document.generator.mapping.MappingField;
import com.soldara.raven.document.generator.mapping.SimpleFieldMapper;
import com.soldara.raven.document.generator.mapping.service.MappingManagerService;

import java.util.Collections;
import java.util.Map;

/**
 * This @link{SimpleFieldMapper} maps Jira IssueUrl field.
 *
 */
public class IssueUrlMapper extends SimpleFieldMapper implements FieldMapper {
    public IssueUrlMapper(Issue issue, MappingField mappingField, MappingManagerService mappingManagerService) {
        super(issue, mappingField, mappingManagerService);
    }

    @Override
    public Map<String, Object> getMapping() {
        return Collections.singletonMap(field.getFieldName(), mappingManagerService.getBaseUrl().getCanonicalBaseUrl() + "/browse/" + issue.getKey());
    }
}
