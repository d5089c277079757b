// Stand-in for the Jira host API (com.atlassian.jira.propertyset).
package com.atlassian.jira.propertyset;

import com.opensymphony.module.propertyset.PropertySet;

/**
 * Builds property sets kept in the host's database.
 */
public interface JiraPropertySetFactory
{
    PropertySet buildCachingPropertySet(String entityName, Long entityId, boolean bulkLoad);
}
