/*
 * Maps a selected group to one entry, keyed by the given field name, whose value is the group's
 * name.
 */
package com.soldara.raven.document.generator.mapping.picker;

import com.atlassian.crowd.embedded.api.Group;
import com.soldara.raven.document.generator.mapping.FieldMapper;

import java.util.Collections;
import java.util.Map;

public class GroupPickerMapper implements FieldMapper {

    private final Group group;
    private final String field;

    public GroupPickerMapper(Group group, String field) {
        this.group = group;
        this.field = field;
    }

    @Override
    public Map<String, Object> getMapping() {
        // The group must be non-null here, because getName is called on it directly and there is
        // no fallback label.
        return Collections.singletonMap(this.field, this.group.getName());
    }
}
