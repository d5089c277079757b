/*
 * Builds template mapping values from a list of change history items. For each item, by its
 * position in the list, and for each requested mapping field, getChangeItemsField reads the
 * matching value from the item as a one-entry map. That map goes to the inherited
 * handleFirstLastMappings together with the ChangedItems name, the item index and the list size.
 * All resulting entries are merged into one map.
 */
package com.soldara.raven.document.generator.mapping.issuefield.iteration.enums;

import com.atlassian.jira.issue.history.ChangeItemBean;
import com.soldara.raven.document.generator.mapping.FieldMapper;
import com.soldara.raven.document.generator.mapping.MappingField;
import com.soldara.raven.document.generator.mapping.MultiFieldMapper;

import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

/**
 * A mapper that resolves mapping fields of attribute {@link HistoryEntriesEnum} of type CHANGED_ITEMS.
 *
 */
public class ChangedItemMapper extends MultiFieldMapper implements FieldMapper
{
    /**
     * Read by index so that each item's position and the list size can be passed along with its
     * values.
     */
    private final List<ChangeItemBean> changeItemBeans;

    public ChangedItemMapper(final Set<MappingField> mappingFields, final List<ChangeItemBean> changeItemBeans)
    {
        super(null, mappingFields, null);
        this.changeItemBeans = changeItemBeans;
    }

    @Override
    public Map<String, Object> getMapping()
    {
        // With two items and one "From" field, index 0 and index 1 each give a {"From": value}
        // map, both passed with size 2. Collectors.toMap throws IllegalStateException if two
        // produced entries share a key.
        return IntStream.range(0, changeItemBeans.size())
                .boxed()
                .flatMap(integer ->
                {
                    ChangeItemBean changeItemBean = changeItemBeans.get(integer);
                    return fields.stream()
                            .flatMap(field -> handleFirstLastMappings(
                                    HistoryEntriesEnum.CHANGED_ITEMS.getName(),
                                    integer,
                                    field,
                                    getChangeItemsField(changeItemBean, field),
                                    changeItemBeans.size()
                            ));
                })
                .collect(Collectors.toMap(Map.Entry::getKey, Map.Entry::getValue));
    }

    private Map<String, Object> getChangeItemsField(final ChangeItemBean changeItemBean, final MappingField field)
    {
        // Field names are matched exactly against ChangedItemsEnum names; a name that matches none
        // yields an empty map, not an error.
        return HistoryEntriesEnum.ChangedItemsEnum.getByName(field.getFieldName())
                .map(cie ->
                {
                    Object databaseFieldValue;
                    switch(cie)
                    {
                        case FROM:
                            // Null values from the change item become empty strings.
                            databaseFieldValue = Optional.ofNullable(changeItemBean.getFromString()).orElse("");
                            break;
                        case TO:
                            databaseFieldValue = Optional.ofNullable(changeItemBean.getToString()).orElse("");
                            break;
                        case FIELD:
                            databaseFieldValue = Optional.ofNullable(changeItemBean.getField()).orElse("");
                            break;
                        default:
                            // Any constant not handled above contributes nothing.
                            return Collections.<String, Object>emptyMap();
                    }

                    // The key is the requested field name, so "To" maps to the item's getToString
                    // text.
                    return Collections.singletonMap(field.getFieldName(), databaseFieldValue);
                })
                .orElse(Collections.emptyMap());
    }
}
