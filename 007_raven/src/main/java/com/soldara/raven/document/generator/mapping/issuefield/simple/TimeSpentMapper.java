/*
 * Maps the field name to the issue's time spent as returned by Issue.getTimeSpent, storing the raw
 * number without formatting.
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

/**
 * Mapper responsible for the time spent issue field
 */
public class TimeSpentMapper extends SimpleFieldMapper implements FieldMapper {
    public TimeSpentMapper(final Issue issue, final MappingField field, final MappingManagerService mappingManagerService) {
        super(issue, field, mappingManagerService);
    }

    @Override
    public Map<String, Object> getMapping() {
        // A missing value becomes 0L, keeping the entry a Long; the result is an immutable
        // one-entry map.
        return Collections.singletonMap(
                field.getFieldName(),
                Optional.ofNullable(
                        issue.getTimeSpent()
                ).orElse(0L)
        );
    }
}
