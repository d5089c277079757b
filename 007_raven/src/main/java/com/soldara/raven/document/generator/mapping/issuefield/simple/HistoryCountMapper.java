/*
 * Stores the number of change-history entries for the issue, as an int, under the field's name,
 * using the change history manager from the shared service.
 */
package com.soldara.raven.document.generator.mapping.issuefield.simple;

import com.atlassian.jira.issue.Issue;
import com.soldara.raven.document.generator.mapping.FieldMapper;
import com.soldara.raven.document.generator.mapping.MappingField;
import com.soldara.raven.document.generator.mapping.SimpleFieldMapper;
import com.soldara.raven.document.generator.mapping.service.MappingManagerService;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

/**
 * This @link{SimpleFieldMapper} maps Jira History Count field.
 *
 */
public class HistoryCountMapper extends SimpleFieldMapper implements FieldMapper  {

    public HistoryCountMapper(Issue issue, MappingField mappingField, MappingManagerService mappingManagerService) {
        super(issue, mappingField, mappingManagerService);
    }

    @Override
    public Map<String, Object> getMapping() {
        final Map<String, Object> mapping = new HashMap<>();

        // A null history list from the manager counts as 0 instead of failing on size().
        final int numberOfChangeHistories = Optional.ofNullable(mappingManagerService.getChangeHistoryManager().getChangeHistories(issue))
                .map(List::size).orElse(0);

        mapping.put(field.getFieldName(), numberOfChangeHistories);

        return mapping;
    }


}
