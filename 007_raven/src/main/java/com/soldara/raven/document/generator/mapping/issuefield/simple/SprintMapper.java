/*
 * Reads the issue's custom field named exactly "Sprint" and maps its sprints to one
 * comma-separated string of sprint names. The entry goes under the fixed key "Sprint", regardless
 * of the mapping field's name. If the issue has no such custom field the map is empty; if the
 * field has no value the entry holds an empty string.
 */
package com.soldara.raven.document.generator.mapping.issuefield.simple;

import com.atlassian.greenhopper.service.sprint.Sprint;
import com.atlassian.jira.issue.Issue;
import com.soldara.raven.document.generator.mapping.FieldMapper;
import com.soldara.raven.document.generator.mapping.MappingField;
import com.soldara.raven.document.generator.mapping.SimpleFieldMapper;
import com.soldara.raven.document.generator.mapping.service.MappingManagerService;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

/**
 * Mapper responsible for returning the overall string (with the Sprint Name)
 * that is used as a Custom Field
 *
 */
public class SprintMapper extends SimpleFieldMapper implements FieldMapper {
    public SprintMapper(Issue issue, MappingField field, MappingManagerService mappingManagerService) {
        super(issue, field, mappingManagerService);
    }

    @Override
    public Map<String, Object> getMapping() {
        final List<Sprint> sprints = new ArrayList<>();
        final Map<String, Object> finalMap = new HashMap<>();
        this.mappingManagerService.getCustomFieldManager().getCustomFieldObjects(issue).stream()
                .filter(customField -> "Sprint".equals(customField.getName()))
                .findAny()
                .ifPresent(customField ->  {
                    // The value is cast unchecked to a collection of Sprint objects; sprints named
                    // A and B yield "A, B".
                    final Collection<Sprint> sprintList = (Collection<Sprint>) customField.getValue(issue);
                    if (sprintList != null) {
                        sprints.addAll(sprintList);
                        finalMap.put("Sprint", sprints.stream().map(Sprint::getName)
                                .collect(Collectors.joining(", ")));
                    } else {
                        finalMap.put("Sprint", "");
                    }
                });

        return finalMap;
    }
}
