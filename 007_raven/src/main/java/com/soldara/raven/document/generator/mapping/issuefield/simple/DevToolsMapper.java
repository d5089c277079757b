/*
 * Maps nothing for its field: getMapping returns an empty immutable map whatever issue, field or
 * service it was built with.
 */
package com.soldara.raven.document.generator.mapping.issuefield.simple;

import com.atlassian.jira.issue.Issue;
import com.soldara.raven.document.generator.mapping.FieldMapper;
import com.soldara.raven.document.generator.mapping.MappingField;
import com.soldara.raven.document.generator.mapping.SimpleFieldMapper;
import com.soldara.raven.document.generator.mapping.service.MappingManagerService;

import java.util.Collections;
import java.util.Map;

public class DevToolsMapper extends SimpleFieldMapper implements FieldMapper {

    public DevToolsMapper(Issue issue, MappingField field, MappingManagerService mappingManagerService) {
        super(issue, field, mappingManagerService);
    }

    @Override
    public Map<String, Object> getMapping() {
        // Collections.emptyMap() is immutable, so a caller that puts into the result gets
        // UnsupportedOperationException.
        return Collections.emptyMap();
    }
}
