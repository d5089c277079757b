/*
 * Lists every status change of an issue as indexed template values. getMapping reads all change
 * items for the issue from Jira's ChangeHistoryManager and keeps only those on the status field.
 * For every item index and requested field, it builds entries with getField and passes them, with
 * the index and item count, to the inherited handleFirstLastMappings under the status transitions
 * name. getField picks the value by the field's processing name and writes it under the field's
 * display name. It delegates authors to UserPickerMapper and timestamps to DatePickerMapper.
 */
package com.soldara.raven.document.generator.mapping.issuefield.iteration;

import com.atlassian.jira.component.ComponentAccessor;
import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.issue.changehistory.ChangeHistoryItem;
import com.atlassian.jira.issue.changehistory.ChangeHistoryManager;
import com.soldara.raven.document.generator.mapping.FieldMapper;
import com.soldara.raven.document.generator.mapping.MappingField;
import com.soldara.raven.document.generator.mapping.MultiFieldMapper;
import com.soldara.raven.document.generator.mapping.issuefield.IssueFieldEnum;
import com.soldara.raven.document.generator.mapping.issuefield.iteration.enums.StatusTransitionsEnum;
import com.soldara.raven.document.generator.mapping.picker.DatePickerMapper;
import com.soldara.raven.document.generator.mapping.picker.UserPickerMapper;
import com.soldara.raven.document.generator.mapping.service.MappingManagerService;

import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.IntStream;
import java.util.stream.Stream;

public class StatusTransitionsMapper extends MultiFieldMapper implements FieldMapper {

    public StatusTransitionsMapper(final Issue issue, final Set<MappingField> fields, final MappingManagerService mappingManagerService) {
        super(issue, fields, mappingManagerService);
    }

    @Override
    public Map<String, Object> getMapping() {
        final ChangeHistoryManager changeHistoryManager = ComponentAccessor.getChangeHistoryManager();

        // Only items on the status field are kept, in the order getAllChangeItems returns them. An
        // issue with no status changes gives an empty map.
        final List<ChangeHistoryItem> changeHistoryItems = changeHistoryManager.getAllChangeItems(issue)
                .stream()
                .filter(item -> null != item.getField()&& "status".equals(item.getField()))
                .collect(Collectors.toList());

        return IntStream.range(0, changeHistoryItems.size())
                .boxed()
                .flatMap(ind -> {
                    final ChangeHistoryItem changeHistoryItem = changeHistoryItems.get(ind);
                    return fields
                            .stream()
                            .flatMap(field -> handleFirstLastMappings(IssueFieldEnum.STATUS_TRANSITIONS.getName(), ind, field, getField(changeHistoryItem, field), changeHistoryItems.size()));
                })
                .collect(Collectors.toMap(Map.Entry::getKey, Map.Entry::getValue));
    }

    private Map<String, Object> getField(final ChangeHistoryItem changeHistoryItem, final MappingField field){
        // The enum constant is chosen by processing name while the output key is the display name,
        // so two fields with different display names can draw on one processing name.
        return StatusTransitionsEnum.getByName(field.getProcessingFieldName())
                .<Stream<Map.Entry<String, Object>>>map(ste -> {
                    final Object value;
                    switch (ste) {
                        case AUTHOR:
                            // The author is first looked up by user key through the service's user
                            // manager; UserPickerMapper then builds the entries.
                            return new UserPickerMapper(mappingManagerService.getUserManager().getUserByKey(changeHistoryItem.getUserKey()), field.getFieldName(), mappingManagerService).getMapping().entrySet().stream();

                        case NEW_STATUS:
                            // Takes the first value of the change's target map, or an empty string
                            // when that map is empty. OLD_STATUS does the same with the source
                            // map.
                            value = changeHistoryItem.getTos().values().stream().findFirst().orElse("");
                            break;

                        case OLD_STATUS:
                            value = changeHistoryItem.getFroms().values().stream().findFirst().orElse("");
                            break;

                        case CREATED:
                            return new DatePickerMapper(field.getFieldName(), changeHistoryItem.getCreated(), mappingManagerService).getMapping().entrySet().stream();
                        default:
                            return Stream.empty();
                    }

                    // A single value becomes a one-entry stream, so it follows the same path as
                    // the picker mappers' entries into the map collected at the end.
                    return Collections.singletonMap(field.getFieldName(), value).entrySet().stream();
                })
                .orElse(Stream.empty())
                .collect(Collectors.toMap(Map.Entry::getKey, Map.Entry::getValue));
    }

}
