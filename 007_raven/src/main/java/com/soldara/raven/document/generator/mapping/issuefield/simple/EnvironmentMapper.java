/*
 * Maps the issue's environment text to the requested field name.
 */
package com.soldara.raven.document.generator.mapping.issuefield.simple;

import com.atlassian.jira.issue.Issue;
import com.soldara.raven.document.generator.mapping.FieldMapper;
import com.soldara.raven.document.generator.mapping.MappingField;
import com.soldara.raven.document.generator.mapping.SimpleFieldMapper;
import com.soldara.raven.document.generator.mapping.service.MappingManagerService;

import java.util.Collections;
import java.util.Map;
import java.util.Optional;

public class EnvironmentMapper extends SimpleFieldMapper implements FieldMapper {

    public EnvironmentMapper(Issue issue, MappingField field, MappingManagerService mappingManagerService) {
        super(issue, field, mappingManagerService);
    }

    @Override
    public Map<String, Object> getMapping() {
        // A null environment becomes an empty string, so the key is in the immutable singleton map
        // whether or not the issue has an environment.
        return Collections.singletonMap(field.getFieldName(), Optional.ofNullable(issue.getEnvironment()).orElse(""));
    }
}
