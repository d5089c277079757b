/*
 * Produces a one-entry map holding how many activity-feed entries an issue has, keyed by the
 * activity-entries-count field name. The count is the size of the list that
 * ActivityFeedHelper.extractActivityFeed builds from the issue, the base URL given by the mapping
 * service and the context parameters passed at construction.
 */
package com.soldara.raven.document.generator.mapping.issuefield.simple;

import com.atlassian.jira.issue.Issue;
import com.soldara.raven.document.generator.mapping.FieldMapper;
import com.soldara.raven.document.generator.mapping.MultiFieldMapper;
import com.soldara.raven.document.generator.mapping.helper.ActivityFeedHelper;
import com.soldara.raven.document.generator.mapping.issuefield.IssueFieldEnum;
import com.soldara.raven.document.generator.mapping.service.MappingManagerService;

import java.util.HashMap;
import java.util.Map;

public class ActivityEntriesCountMapper extends MultiFieldMapper implements FieldMapper {

    private final Map<String, Object> contextParameters;

    public ActivityEntriesCountMapper(Issue issue, MappingManagerService mappingManagerService, Map<String, Object> contextParameters) {
        // No MappingField is passed, so the output key comes from IssueFieldEnum and not from a
        // field.
        super(issue, null, mappingManagerService);
        this.contextParameters = contextParameters;
    }

    @Override
    public Map<String, Object> getMapping() {
        Map<String, Object> map = new HashMap<>();
        map.put(IssueFieldEnum.ACTIVITY_ENTRIES_COUNT.getName(),
                ActivityFeedHelper.extractActivityFeed(issue, mappingManagerService.getBaseUrl(), contextParameters).size());
        return map;
    }
}
