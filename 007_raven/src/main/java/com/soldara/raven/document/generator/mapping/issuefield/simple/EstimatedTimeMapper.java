/*
 * Maps the issue's remaining estimate, as the raw Long from getEstimate, to the requested field
 * name.
 */
package com.soldara.raven.document.generator.mapping.issuefield.simple;

import com.atlassian.jira.issue.Issue;
import com.soldara.raven.document.generator.mapping.FieldMapper;
import com.soldara.raven.document.generator.mapping.MappingField;
import com.soldara.raven.document.generator.mapping.SimpleFieldMapper;
import com.soldara.raven.document.generator.mapping.service.MappingManagerService;

import java.util.HashMap;
import java.util.Map;
import java.util.Optional;

public class EstimatedTimeMapper extends SimpleFieldMapper implements FieldMapper {

    public EstimatedTimeMapper(Issue issue, MappingField field, MappingManagerService mappingManagerService) {
        super(issue, field, mappingManagerService);
    }

    @Override
    public Map<String, Object> getMapping() {
        Map<String, Object> map = new HashMap<>();
        // A null estimate leaves the key out, so the map is empty instead of holding zero or an
        // empty string.
        Optional.ofNullable(issue.getEstimate()).ifPresent(l -> map.put(field.getFieldName(), l));
        return map;
    }
}
