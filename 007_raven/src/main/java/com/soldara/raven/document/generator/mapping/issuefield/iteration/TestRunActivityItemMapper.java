/*
 * Turns a caller-supplied list of test run activity items into indexed template values. getMapping
 * walks the list by index. For each requested field, it builds the entry with getField and passes
 * it, with the index and list size, to the inherited handleFirstLastMappings under the activity
 * items name, merging everything into one map. getField reads an item's new value, old value or
 * changed field name, and turns nulls into empty strings.
 */
package com.soldara.raven.document.generator.mapping.issuefield.iteration;

import com.soldara.raven.beans.TestRunActivityItemBean;
import com.soldara.raven.document.generator.mapping.FieldMapper;
import com.soldara.raven.document.generator.mapping.MappingField;
import com.soldara.raven.document.generator.mapping.MultiFieldMapper;
import com.soldara.raven.document.generator.mapping.issuefield.iteration.enums.ActivityEntriesTestRunEnum;
import com.soldara.raven.document.generator.mapping.issuefield.iteration.enums.TestRunActivityItemEnum;

import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

public class TestRunActivityItemMapper extends MultiFieldMapper implements FieldMapper {

    private final List<TestRunActivityItemBean> items;

    public TestRunActivityItemMapper(final Set<MappingField> fields, final List<TestRunActivityItemBean> items) {
        // No issue and no mapping service are passed, so both inherited values are null here. Code
        // in this class must work only from the items list.
        super(null, fields, null);
        this.items = items;
    }

    @Override
    public Map<String, Object> getMapping() {
        final List<TestRunActivityItemBean> activityItems = items;

        // An empty items list gives an empty map.
        return IntStream.range(0, activityItems.size())
                .boxed()
                .flatMap(ind -> {
                    final TestRunActivityItemBean bean = activityItems.get(ind);
                    return fields
                            .stream()
                            .flatMap(field -> handleFirstLastMappings(ActivityEntriesTestRunEnum.ACTIVITY_ITEMS.getName(), ind, field, getField(bean, field),  items.size()));
                })
                .collect(Collectors.toMap(Map.Entry::getKey, Map.Entry::getValue));
    }

    private Map<String, Object> getField(final TestRunActivityItemBean activityItem, final MappingField field){
        // Lookup uses the display field name. A name with no enum constant gives an empty map, so
        // that field adds nothing for this item.
        return TestRunActivityItemEnum.getByName(field.getFieldName())
                .<Map<String, Object>>map(traie -> {
                    final Object value;
                    switch (traie) {
                        case NEW_VALUE:
                            value = Optional.ofNullable(activityItem.getNewValue())
                                    .orElse("");
                            break;

                        case OLD_VALUE:
                            value = Optional.ofNullable(activityItem.getOldValue())
                                    .orElse("");
                            break;

                        case FIELD:
                            value = Optional.ofNullable(activityItem.getField())
                                    .orElse("");
                            break;

                        default:
                            return Collections.emptyMap();
                    }

                    return Collections.singletonMap(field.getFieldName(), value);
                })
                .orElse(Collections.emptyMap());
    }


}
