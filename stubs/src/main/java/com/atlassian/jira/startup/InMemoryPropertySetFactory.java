// Stand-in for the Jira host: in-memory property sets.
package com.atlassian.jira.startup;

import com.atlassian.jira.propertyset.JiraPropertySetFactory;
import com.opensymphony.module.propertyset.PropertySet;
import com.opensymphony.module.propertyset.PropertySetManager;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Keeps one memory property set per entity name and id for as long as the launcher runs.
 */
public class InMemoryPropertySetFactory implements JiraPropertySetFactory {

    private final Map<String, PropertySet> sets = new ConcurrentHashMap<>();

    @Override
    public PropertySet buildCachingPropertySet(String entityName, Long entityId, boolean bulkLoad) {
        return sets.computeIfAbsent(entityName + ":" + entityId, key -> PropertySetManager.getInstance("memory", new HashMap<>()));
    }
}
