/*
 * Flattens the change history of an issue into one map of values for document generation.
 * getMapping loads the issue's change histories from the ChangeHistoryManager. For each history
 * and each configured MappingField it passes getField's map, with the index and count, to
 * handleFirstLastMappings from MultiFieldMapper. Unlike the sibling mappers, getField returns maps
 * directly: the author and the time go through the picker mappers, and changed items are handed to
 * ChangedItemMapper with the field's children. All entries are merged into one map, where a
 * repeated key makes Collectors.toMap throw IllegalStateException.
 */
package com.soldara.raven.document.generator.mapping.issuefield.iteration;

import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.issue.changehistory.ChangeHistory;
import com.atlassian.jira.issue.history.ChangeItemBean;
import com.soldara.raven.document.generator.mapping.FieldMapper;
import com.soldara.raven.document.generator.mapping.MappingField;
import com.soldara.raven.document.generator.mapping.MultiFieldMapper;
import com.soldara.raven.document.generator.mapping.issuefield.IssueFieldEnum;
import com.soldara.raven.document.generator.mapping.issuefield.iteration.enums.ChangedItemMapper;
import com.soldara.raven.document.generator.mapping.issuefield.iteration.enums.HistoryEntriesEnum;
import com.soldara.raven.document.generator.mapping.picker.DatePickerMapper;
import com.soldara.raven.document.generator.mapping.picker.UserPickerMapper;
import com.soldara.raven.document.generator.mapping.service.MappingManagerService;

import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.IntStream;

import static java.util.stream.Collectors.toMap;

/**
 * A mapper for history entries
 */
public class HistoryEntriesMapper extends MultiFieldMapper implements FieldMapper {

    /**
     * Constructor
     *
     * @param issue          - the issue to be mapped
     * @param fields         - the fields of the issue to be mapped
     * @param managerService - the service to use Jira Services
     */
    public HistoryEntriesMapper(Issue issue, Set<MappingField> fields, MappingManagerService managerService) {
        // MultiFieldMapper holds the issue, fields and mappingManagerService used below.
        super(issue, fields, managerService);
    }

    /**
     * Process the history entries and returns the resulting history entry map
     *
     * @return the mapped history entry
     */
    @Override
    public Map<String, Object> getMapping() {
        // The order of this list sets the index each history receives, and so decides which one
        // handleFirstLastMappings sees at position 0 and which at size-1.
        List<ChangeHistory> changeHistories = mappingManagerService.getChangeHistoryManager().getChangeHistories(issue);
        return IntStream.range(0, changeHistories.size()).boxed()
                .flatMap(i -> {
                    ChangeHistory changeHistory = changeHistories.get(i);
                    return fields.stream()
                            .flatMap(mappingField -> handleFirstLastMappings(
                                    IssueFieldEnum.HISTORY_ENTRIES.getName(),
                                    i,
                                    mappingField,
                                    getField(changeHistory, mappingField),
                                    changeHistories.size()));
                })
                .collect(toMap(Map.Entry::getKey, Map.Entry::getValue));
    }

    /**
     * Handles a field from the history entry
     *
     * @param changeHistory - the change history to be mapped
     * @param mappingField  - the mapping field to be processed
     * @return the mapped value for the field
     */
    private Map<String, Object> getField(ChangeHistory changeHistory, MappingField mappingField) {
        // Unknown processing names and enum constants without a case both produce an empty map,
        // which contributes nothing for that history.
        return HistoryEntriesEnum
                .getByName(mappingField.getProcessingFieldName())
                .map(field -> {
                    switch (field) {
                        case AUTHOR:
                            return (new UserPickerMapper(changeHistory.getAuthorObject(),
                                    mappingField.getFieldName(), mappingManagerService)).getMapping();
                        case CREATED:
                            // The created value is the history's time performed, formatted by
                            // DatePickerMapper under the field name.
                            return (new DatePickerMapper(mappingField.getFieldName(),
                                    changeHistory.getTimePerformed(), mappingManagerService))
                                    .getMapping();
                        case CHANGED_ITEMS_COUNT:
                            // Counts every change item in the history; a history that changed both
                            // status and assignee gives 2.
                            Integer itemsCount = changeHistory.getChangeItems().size();
                            return Collections.<String, Object>singletonMap(mappingField.getFieldName(), itemsCount);
                        case CHANGED_ITEMS:
                            List<ChangeItemBean> changeItemBeans = changeHistory.getChangeItemBeans();
                            // The mapping field's children describe the per-item fields, so nested
                            // fields configured under this one are mapped by ChangedItemMapper
                            // rather than here.
                            return new ChangedItemMapper(mappingField.getChildren(), changeItemBeans).getMapping();
                        default:
                            return Collections.<String, Object>emptyMap();
                    }
                }).orElse(Collections.emptyMap());
    }
}
