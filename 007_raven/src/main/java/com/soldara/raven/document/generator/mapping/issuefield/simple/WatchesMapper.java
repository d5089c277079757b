/*
 * Maps an issue's watchers to a single count: it asks the watcher manager held by the shared
 * mapping service for the issue's watchers, using the JVM default locale, and emits one entry
 * keyed by the configured field name.
 */
package com.soldara.raven.document.generator.mapping.issuefield.simple;

import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.user.ApplicationUser;
import com.soldara.raven.document.generator.mapping.FieldMapper;
import com.soldara.raven.document.generator.mapping.MappingField;
import com.soldara.raven.document.generator.mapping.SimpleFieldMapper;
import com.soldara.raven.document.generator.mapping.service.MappingManagerService;

import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class WatchesMapper extends SimpleFieldMapper implements FieldMapper {

    public WatchesMapper(Issue issue, MappingField field, MappingManagerService mappingManagerService) {
        super(issue, field, mappingManagerService);
    }

    @Override
    public Map<String, Object> getMapping() {
        List<ApplicationUser> watches = mappingManagerService.getWatcherManager().getWatchers(issue, Locale.getDefault());

        // The value is the Integer size of the watcher list, so three watchers give {fieldName: 3}
        // and an empty list gives 0.
        return Collections.singletonMap(this.field.getFieldName(), watches.size());
    }
}
