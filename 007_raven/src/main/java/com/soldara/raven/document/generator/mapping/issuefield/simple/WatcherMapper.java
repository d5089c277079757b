/*
 * Maps the issue's watchers by running a UserPickerMapper for each watcher under the mapping
 * field's name and merging the resulting entries into one map. Watchers are fetched with the JVM's
 * default locale.
 */
package com.soldara.raven.document.generator.mapping.issuefield.simple;

import com.atlassian.jira.issue.Issue;
import com.soldara.raven.document.generator.mapping.FieldMapper;
import com.soldara.raven.document.generator.mapping.MappingField;
import com.soldara.raven.document.generator.mapping.SimpleFieldMapper;
import com.soldara.raven.document.generator.mapping.picker.UserPickerMapper;
import com.soldara.raven.document.generator.mapping.service.MappingManagerService;

import java.util.Locale;
import java.util.Map;
import java.util.stream.Collectors;

public class WatcherMapper extends SimpleFieldMapper implements FieldMapper {
    public WatcherMapper(final Issue issue, final MappingField field, final MappingManagerService mappingManagerService) {
        super(issue, field, mappingManagerService);
    }

    @Override
    public Map<String, Object> getMapping() {
        // When several watchers produce the same key, their values are concatenated with ", ", so
        // values a and b become "a, b"; no watchers give an empty map.
        return this.mappingManagerService.getWatcherManager()
                .getWatchers(issue, Locale.getDefault())
                .stream()
                .flatMap(applicationUser -> new UserPickerMapper(applicationUser, field.getFieldName(), mappingManagerService).getMapping().entrySet().stream())
                .collect(Collectors.toMap(Map.Entry::getKey, Map.Entry::getValue, (value1, value2) -> value1 + ", " + value2));
    }
}
