/*
 * Maps the issue's status, choosing the attribute from the text after "Status" in the mapping
 * field's name via StatusEnum. Suffixed variants write under fixed keys: the translated name, the
 * description, the translated description, or the count of status changes from the change history.
 * The bare field writes the status name under the field's own name. A missing status gives an
 * empty string, and an unknown suffix leaves the shared map empty.
 */
package com.soldara.raven.document.generator.mapping.issuefield.simple;

import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.issue.IssueConstant;
import com.soldara.raven.document.generator.mapping.FieldMapper;
import com.soldara.raven.document.generator.mapping.MappingField;
import com.soldara.raven.document.generator.mapping.SimpleFieldMapper;
import com.soldara.raven.document.generator.mapping.issuefield.simple.enums.StatusEnum;
import com.soldara.raven.document.generator.mapping.service.MappingManagerService;

import java.util.HashMap;
import java.util.Map;
import java.util.Optional;
import java.util.stream.Collectors;

/**
 * Mapper responsible for the Status field
 */
public class StatusMapper extends SimpleFieldMapper implements FieldMapper {
    public StatusMapper(final Issue issue, final MappingField field, final MappingManagerService mappingManagerService) {
        super(issue, field, mappingManagerService);
    }

    @Override
    public Map<String, Object> getMapping() {
        final Map<String, Object> map = new HashMap<>();
        // The bare "Status" name splits into an empty array and takes the else branch;
        // "StatusTranslated" splits into ["", "Translated"].
        final String[] splitfield = field
                .getFieldName()
                .split("Status");

        if (splitfield.length > 1) {
            // The same map instance is returned from the lambda and from orElse, so an unmatched
            // suffix or unhandled enum value yields it empty.
            return StatusEnum.getByName(splitfield[1]).map(statusEnum -> {
                switch (statusEnum) {
                    case TRANSLATED:
                        map.put("StatusTranslated", Optional.ofNullable(issue.getStatus())
                                .map(IssueConstant::getNameTranslation)
                                .orElse(""));
                        break;
                    case DESCRIPTION:
                        map.put("StatusDescription", Optional.ofNullable(issue.getStatus())
                                .map(IssueConstant::getDescription)
                                .orElse(""));
                        break;
                    case DESCRIPTION_TRANSLATED:
                        map.put("StatusDescriptionTranslated", Optional.ofNullable(issue.getStatus())
                                .map(IssueConstant::getDescTranslation)
                                .orElse(""));
                        break;
                    case TRANSITIONS_COUNT:
                        map.put("StatusTransitionsCount", getTransitionsCount());
                        break;
                    default:
                        break;
                }
                return map;
            }).orElse(map);
        } else {
            map.put(
                    field.getFieldName(),
                    Optional.ofNullable(issue.getStatus())
                            .map(IssueConstant::getName)
                            .orElse(""));
            return map;
        }
    }

    /**
     * Counts every change item whose field is "status", one per recorded status change: an issue
     * moved from Open to In Progress to Done has two such items, giving 2. Items with a null field
     * are skipped before comparing.
     */
    private int getTransitionsCount() {
        return this.mappingManagerService.getChangeHistoryManager().getAllChangeItems(issue)
                .stream().filter(chi -> chi.getField() != null && "status".equals(chi.getField()))
                .collect(Collectors.toList()).size();
    }
}
