/*
 * Maps the issue's security level under the mapping field's own name. The bare "SecurityLevel"
 * field gets its display name, and any field with text after that prefix gets its numeric id. Both
 * forms return an empty map when the issue has no security level id.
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

/**
 * Mapper responsible for the issue security level field
 *
 */
public class SecurityLevelMapper extends SimpleFieldMapper implements FieldMapper {
    public SecurityLevelMapper(final Issue issue, final MappingField field, final MappingManagerService mappingManagerService) {
        super(issue, field, mappingManagerService);
    }

    @Override
    public Map<String, Object> getMapping() {
        // Any suffix selects the id: "SecurityLevelId" splits into ["", "Id"], while
        // "SecurityLevel" alone splits into an empty array.
        if (field.getFieldName().split("SecurityLevel").length > 1) {
            return getSecurityLevelId();
        } else {
            return getSecurityLevel();
        }
    }

    private Map<String, Object> getSecurityLevel() {
        final Map<String, Object> map = new HashMap<>();
        if (Optional.ofNullable(
                issue.getSecurityLevelId()).isPresent()) {
            // The name is resolved by passing the id to the IssueSecurityLevelManager from the
            // mapping service.
            map.put(field.getFieldName(),
                    this.mappingManagerService.getIssueSecurityLevelManager()
                            .getSecurityLevel(this.issue.getSecurityLevelId()).getName());
        }
        return map;
    }

    private Map<String, Object> getSecurityLevelId() {
        final Map<String, Object> map = new HashMap<>();
        if (Optional.ofNullable(
                issue.getSecurityLevelId()).isPresent()) {
            map.put(field.getFieldName(),
                    issue.getSecurityLevelId());
        }
        return map;
    }
}
