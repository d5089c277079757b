/*
 * Exposes the issue's subtasks as iterated template values. getMapping keeps only the fields whose
 * processing name is known to SubTasksEnum and copies the subtasks into a list. It hands both,
 * with the subtasks name and getField, to the inherited processFields, and the entries that come
 * back are merged into one map. getField yields a value only for the assignee display name.
 */
package com.soldara.raven.document.generator.mapping.issuefield.iteration;

import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.user.ApplicationUser;
import com.soldara.raven.document.generator.mapping.FieldMapper;
import com.soldara.raven.document.generator.mapping.MappingField;
import com.soldara.raven.document.generator.mapping.MultiFieldMapper;
import com.soldara.raven.document.generator.mapping.issuefield.IssueFieldEnum;
import com.soldara.raven.document.generator.mapping.issuefield.iteration.enums.SubTasksEnum;
import com.soldara.raven.document.generator.mapping.service.MappingManagerService;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

public class SubTasksMapper extends MultiFieldMapper implements FieldMapper {

    public SubTasksMapper(final Issue issue, final Set<MappingField> fields, final MappingManagerService mappingManagerService) {
        super(issue, fields, mappingManagerService);
    }

    @Override
    public Map<String, Object> getMapping() {
        // Fields with no SubTasksEnum constant are dropped here, before processFields sees them.
        final Set<MappingField> subTasksMappingFields = fields.stream()
                .filter(field -> SubTasksEnum.getByName(field.getProcessingFieldName()).isPresent())
                .collect(Collectors.toSet());

        /* get sub tasks */
        final List<Issue> subtasks = new ArrayList<>(issue.getSubTaskObjects());

        return super.processFields(subtasks, subTasksMappingFields, IssueFieldEnum.SUBTASKS.getName(), this::getField)
                .collect(Collectors.toMap(Map.Entry::getKey, Map.Entry::getValue));
    }

    /**
     * The issue parameter is the subtask being processed, and it hides the inherited parent issue
     * field of the same name.
     */
    private Map<String, Object> getField(final Issue issue, final MappingField field){
        return SubTasksEnum.getByName(field.getProcessingFieldName())
                .<Stream<Map.Entry<String, Object>>>map(ste -> {
                    switch (ste) {
                        case ASSIGNEE_USER_DISPLAY_NAME:
                            // An unassigned subtask gives an empty string; every other enum
                            // constant gives no entry.
                            final Object value = Optional.ofNullable(issue.getAssignee())
                                    .map(ApplicationUser::getDisplayName)
                                    .orElse("");
                            return Collections.singletonMap(field.getFieldName(), value).entrySet().stream();

                        default:
                            return Stream.empty();
                    }
                })
                .orElse(Stream.empty())
                .collect(Collectors.toMap(Map.Entry::getKey, Map.Entry::getValue));
    }

}
